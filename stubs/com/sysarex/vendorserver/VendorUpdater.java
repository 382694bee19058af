// Stand-in for the vendor's updater program, which UpdaterRunner starts in the data folder when the update feed
// lists a newer build: installs the build named on its command line as the vendor server's update feed lists it
// (its number into internal/EAA.dat, the files it lists from /update/files/), then starts Quant Analyzer again
// with "-r updater" and the same vendor-server setting.
package com.sysarex.vendorserver;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sysarex.core.update.SQUpdater;
import com.sysarex.lib.utils.SQUtils;

public class VendorUpdater {

	/** args: product updateName */
	public static void main(String[] args) throws Exception {
		JSONArray builds = new JSONObject(SQUtils.readFromVendorServer("/update/updates.json")).getJSONArray("builds");
		JSONObject build = null;
		for (int i = 0; i < builds.length(); i++) {
			if (builds.getJSONObject(i).getString("name").equals(args[1])) {
				build = builds.getJSONObject(i);
			}
		}
		if (build == null) {
			throw new Exception("Update " + args[1] + " is not in the update feed.");
		}
		SQUpdater.installFiles(build.optJSONArray("files", new JSONArray()), "");
		SQUtils.stringToFile(new File("internal/EAA.dat"), String.valueOf(build.getInt("build")));
		System.out.println("Updater: " + args[0] + " update " + args[1] + " installed, starting it again.");

		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		new ProcessBuilder(java, "-D" + SQUtils.VENDOR_SERVER_PROPERTY + "=" + System.getProperty(SQUtils.VENDOR_SERVER_PROPERTY),
				"-cp", System.getProperty("java.class.path"), "com.sysarex.qa.QAMainApp", "-r", "updater").inheritIO().start();
	}
}
