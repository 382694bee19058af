// Stand-in for JIDE Software's com.jidesoft.utils.Lm (commercial JIDE licence manager, served by no registry):
// logs the licence the program announces for its JIDE components.
package com.jidesoft.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Lm {

	static final Logger Log = LoggerFactory.getLogger("Lm");

	public static void verifyLicense(String companyName, String projectName, String licenseKey) {
		Log.debug("JIDE components licensed to " + companyName + " / " + projectName);
	}
}
