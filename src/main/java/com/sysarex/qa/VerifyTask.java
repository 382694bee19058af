/*
 * Runs as a scheduled task that compares the license type, license code and hardware ID reported
 * by MainApp with those held by the given QAMainApp. On the first mismatch it logs which
 * comparison failed and exits the JVM.
 */
package com.sysarex.qa;

import com.sysarex.lib.app.MainApp;

import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VerifyTask extends TimerTask {
	
	public static final Logger Log = LoggerFactory.getLogger("MainApp");	
	private QAMainApp eaaMainApp;
	
	public VerifyTask(QAMainApp eaaMainApp) {
		this.eaaMainApp = eaaMainApp;
	}
	
	@Override
	public void run() {
		if ( MainApp.getLicenseType() != eaaMainApp._getLicenseType() ) {
			Log.info("Verify failed (1)");
			System.exit(0);
		}
		if ( !MainApp.getLicenseCode().equals(eaaMainApp._getLicenseCode()) ) { 
			Log.info("Verify failed (2)");
			System.exit(0);
		}
		if ( !MainApp.getHardwareID().equals(eaaMainApp._getHardwareID()) ) {
			Log.info("Verify failed (3)");
			System.exit(0);
		}
		
	}

}
