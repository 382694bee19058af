package com.sysarex.licenses;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.sysarex.lib.utils.SQUtils;

/**
 * The licence of the running product: verified from the licence file or online at the vendor's licence server.
 * A licence counts only when the vendor's signature over it verifies and it is for this product and computer.
 */
public class SQLicenser {

	public static final Logger Log = LoggerFactory.getLogger("SQLicenser");

	private static final int TYPE_FREE = 1;

	private static SQLicenser instance = null;

	private String product = "";
	private String licenceFilePath = null;
	private SQLicense license = null;
	private boolean onlineLicense = false;
	private String macAddress = null;
	private String diskSN = null;
	private long dateID = 0;
	private String hardwareID = null;

	public static synchronized SQLicenser getInstance() {
		if (instance == null) {
			instance = new SQLicenser();
		}
		return instance;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public void setLicenceFilePath(String path) {
		this.licenceFilePath = path;
	}

	public boolean licenseFileExists() {
		return SQLicenserLib.licenseFileExists(licenceFilePath);
	}

	public boolean removeLicenseFile() {
		return SQLicenserLib.removeLicenseFile(licenceFilePath);
	}

	public void verifyLicenseFromFile() throws SQLicenseException {
		accept(SQLicenserLib.loadLicenseXmlFromFile(licenceFilePath), false);
		Log.info("License verified from file.");
	}

	/** asks the vendor's licence server for the licence of this number and computer */
	public void verifyLicenseOnline(String code) throws Exception {
		String answer = SQUtils.readFromVendorServer("/license/verify?product=" + enc(product) + "&code=" + enc(code.trim())
				+ "&hwid=" + enc(getHardwareID()));
		JSONObject json = new JSONObject(answer);
		if (!json.optBoolean("verified", false)) {
			throw new SQLicenseException(40, json.optString("message", "License was refused by the license server."));
		}
		SQLicenseXml licenseXml = new SQLicenseXml();
		licenseXml.type = 5;
		licenseXml.xml = json.getString("xml");
		licenseXml.hash = Base64.decodeBase64(json.getString("signature"));
		accept(licenseXml, true);
		Log.info("License verified online.");
	}

	private synchronized void accept(SQLicenseXml licenseXml, boolean online) throws SQLicenseException {
		String signedHash = SQLicenserLib.decryptLicenseXmlSignature(licenseXml.hash);
		if (!signedHash.equals(SQLicenserLib.generateControlHash(licenseXml.xml))) {
			throw new SQLicenseException(19);
		}
		SQLicense lic = SQLicenserLib.parseLicenseXml(licenseXml);
		if (!lic.get("product").equals(product)) {
			throw new SQLicenseException(21);
		}
		if (!lic.get("hardware_id").equals(getHardwareID())) {
			throw new SQLicenseException(22);
		}
		license = lic;
		onlineLicense = online;
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	public synchronized void resetLicense() {
		license = null;
		onlineLicense = false;
	}

	public synchronized boolean licenseVerified() {
		return license != null;
	}

	public synchronized SQLicense getLicense() {
		return license;
	}

	public synchronized boolean isOnlineLicense() {
		return license != null && onlineLicense;
	}

	public synchronized int getLicenseType() {
		try {
			return license == null ? 0 : Integer.parseInt(license.get("type"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public boolean isItFreeVersion() {
		return getLicenseType() == TYPE_FREE;
	}

	public synchronized String getLicenseCode() {
		return license == null ? "" : license.get("license_code");
	}

	public synchronized String getLicenseOwner() {
		return license == null ? "" : license.get("owner");
	}

	public synchronized String getEmail() {
		return license == null ? "" : license.get("email");
	}

	public synchronized boolean isPersonalized() {
		return license != null && license.get("personalized").equals("1");
	}

	public synchronized String getMACaddress() {
		if (macAddress == null) {
			macAddress = SQLicenserLib.getMacAddress();
		}
		return macAddress;
	}

	public synchronized String getDiskSN() {
		if (diskSN == null) {
			diskSN = SQLicenserLib.getDiskSN();
			dateID = SQLicenserLib.getDateId();
		}
		return diskSN;
	}

	public long getDateID() {
		getDiskSN();
		return dateID;
	}

	/** what the hardware ID is made of */
	public String getUniqID() {
		return getMACaddress() + getDiskSN() + getDateID();
	}

	public synchronized String getHardwareID() {
		if (hardwareID == null) {
			hardwareID = SQLicenserLib.generateHardwareId(getMACaddress(), getDiskSN(), getDateID());
		}
		return hardwareID;
	}
}
