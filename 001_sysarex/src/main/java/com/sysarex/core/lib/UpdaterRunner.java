package com.sysarex.core.lib;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.sysarex.lib.app.MainApp;
import com.sysarex.lib.utils.SQUtils;

/**
 * Starts the vendor's updater program (updater.jar in the data folder), which installs the update and restarts the program.
 */
public class UpdaterRunner {

	static final Logger Log = LoggerFactory.getLogger("UpdaterRunner");

	public static void run(String product, String updateName) throws Exception {
		File updater = new File(MainApp.getDataPath() + "updater.jar");
		if (!updater.exists()) {
			throw new Exception("Updater " + updater.getAbsolutePath() + " not found, update " + updateName + " cannot be installed.");
		}
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		new ProcessBuilder(java, "-D" + SQUtils.VENDOR_SERVER_PROPERTY + "=" + System.getProperty(SQUtils.VENDOR_SERVER_PROPERTY, ""),
				"-jar", updater.getAbsolutePath(), product, updateName).directory(new File(MainApp.getDataPath())).inheritIO().start();
		Log.info("Updater started for " + product + ", update " + updateName);
	}
}
