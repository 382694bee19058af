package com.sysarex.core.lib;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.sysarex.lib.app.MainApp;
import com.sysarex.lib.utils.SQUtils;

/**
 * Starts the vendor's updater program (com.sysarex.vendorserver.VendorUpdater) in the data
 * folder, which installs the update and restarts the program.
 */
public class UpdaterRunner {

	public static final Logger Log = LoggerFactory.getLogger("UpdaterRunner");

	public static void run(String product, String updateName) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		new ProcessBuilder(java, "-D" + SQUtils.VENDOR_SERVER_PROPERTY + "=" + System.getProperty(SQUtils.VENDOR_SERVER_PROPERTY, ""),
				"-cp", System.getProperty("java.class.path"), "com.sysarex.vendorserver.VendorUpdater", product, updateName)
				.directory(new File(MainApp.getDataPath())).inheritIO().start();
		Log.info("Updater started for " + product + ", update " + updateName);
	}
}
