package com.sysarex.licenses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Random;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import com.sysarex.lib.utils.SQUtils;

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
	public void refusedWithoutVendorServer() {
		assertThrows(Exception.class, () -> lic.verifyLicenseOnline("QA-1"));
		assertFalse(lic.licenseVerified());
	}

	@Test
	public void licencesNotSignedByTheVendorAreRefused(@TempDir Path tmp) throws Exception {
		String xml = "<license_verify><product>EAANALYZER</product><type>2</type><hardware_id>" + lic.getHardwareID()
				+ "</hardware_id><license_code>QA-1</license_code><owner>Me</owner></license_verify>";
		// a signature that is not the vendor's
		byte[] forged = new byte[256];
		new Random(1).nextBytes(forged);

		// licence file with a forged signature
		Path file = tmp.resolve("licenceFile.lic");
		SQLicenseXml lx = new SQLicenseXml();
		lx.xml = xml;
		lx.hash = forged;
		SQLicenserLib.saveLicenseFile(lx, file.toString());
		lic.setLicenceFilePath(file.toString());
		assertEquals("License signature is not valid. (19)", assertThrows(SQLicenseException.class, lic::verifyLicenseFromFile).getMessage());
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
			assertEquals("License signature is not valid. (19)", assertThrows(SQLicenseException.class, () -> lic.verifyLicenseOnline("QA-1")).getMessage());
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
}
