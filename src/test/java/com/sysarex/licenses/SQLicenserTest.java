package com.sysarex.licenses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import com.sysarex.lib.utils.SQUtils;
import com.sysarex.vendorserver.VendorServer;

public class SQLicenserTest {

	private final SQLicenser lic = SQLicenser.getInstance();

	@BeforeEach
	public void setUp() {
		lic.resetLicense();
		lic.setProduct("EAANALYZER");
	}

	@AfterEach
	public void tearDown() {
		System.clearProperty(SQUtils.VENDOR_SERVER_PROPERTY);
		lic.resetLicense();
	}

	@Test
	public void onlineVerificationRefusesEmptyAndRefusedNumbers(@TempDir Path tmp) throws Exception {
		HttpServer server = VendorServer.start(0, tmp.toFile());
		try {
			System.setProperty(SQUtils.VENDOR_SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
			assertEquals(30, assertThrows(SQLicenseException.class, () -> lic.verifyLicenseOnline("  ")).getCode());
			SQLicenseException e = assertThrows(SQLicenseException.class, () -> lic.verifyLicenseOnline("QA-1"));
			assertEquals("License number 'QA-1' is not valid. (40)", e.getMessage());
			assertFalse(lic.licenseVerified());
		} finally {
			server.stop(0);
		}
		// no server set: refused too
		System.clearProperty(SQUtils.VENDOR_SERVER_PROPERTY);
		assertThrows(Exception.class, () -> lic.verifyLicenseOnline("QA-1"));
		assertFalse(lic.licenseVerified());
	}

	@Test
	public void licencesNotSignedByTheVendorAreRefused(@TempDir Path tmp) throws Exception {
		String xml = "<license_verify><product>EAANALYZER</product><type>2</type><hardware_id>" + lic.getHardwareID()
				+ "</hardware_id><license_code>QA-1</license_code><owner>Me</owner></license_verify>";
		byte[] forged = forgedSignature(xml);

		// licence file that does not load
		Path file = tmp.resolve("licenceFile.lic");
		Files.writeString(file, "not a licence");
		lic.setLicenceFilePath(file.toString());
		assertTrue(lic.licenseFileExists());
		assertEquals(11, assertThrows(SQLicenseException.class, lic::verifyLicenseFromFile).getCode());

		// licence file signed with another key
		SQLicenseXml lx = new SQLicenseXml();
		lx.xml = xml;
		lx.hash = forged;
		SQLicenserLib.saveLicenseFile(lx, file.toString());
		assertEquals(19, assertThrows(SQLicenseException.class, lic::verifyLicenseFromFile).getCode());
		assertFalse(lic.licenseVerified());

		// a server that says "verified" with a forged signature
		HttpServer fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		fake.createContext("/", ex -> {
			byte[] b = new JSONObject().put("verified", true).put("xml", xml).put("signature", Base64.encodeBase64String(forged))
					.toString().getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		fake.start();
		try {
			System.setProperty(SQUtils.VENDOR_SERVER_PROPERTY, "http://127.0.0.1:" + fake.getAddress().getPort());
			assertEquals(19, assertThrows(SQLicenseException.class, () -> lic.verifyLicenseOnline("QA-1")).getCode());
			assertFalse(lic.licenseVerified());
			assertFalse(lic.isItFreeVersion());
			assertEquals("", lic.getLicenseCode());
		} finally {
			fake.stop(0);
		}
	}

	@Test
	public void hardwareIdIsMadeOffWindows() {
		assumeFalse(System.getProperty("os.name").startsWith("Windows"));
		assertEquals(-1, SQLicenserLib.getDateId());
		assertFalse(SQLicenserLib.getMacAddress().equals("N/A (0)"));
		assertTrue(lic.getHardwareID().matches("[0-9A-F]{12}"));
	}

	private static byte[] forgedSignature(String xml) throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
		cipher.init(Cipher.ENCRYPT_MODE, gen.generateKeyPair().getPrivate());
		return cipher.doFinal(SQLicenserLib.generateControlHash(xml).getBytes());
	}
}
