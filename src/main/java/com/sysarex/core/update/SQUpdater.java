package com.sysarex.core.update;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.sysarex.lib.app.MainApp;
import com.sysarex.lib.utils.SQUtils;

/**
 * Reads the update feed /update/updates.json of the vendor's server:
 * {"builds":[{"build":40100,"name":"...","notes":"...","files":["path in the data folder"]}], "special":[{"name":"...","files":["path in the data folder"]}]}.
 * A regular update is a build newer than the running one; a special update is a set of files not installed yet
 * (the names of the installed ones are kept in the setting "special_update", one a line).
 */
public class SQUpdater {

	public static final Logger Log = LoggerFactory.getLogger("SQUpdater");

	public static boolean manualUpdateRequired = false;

	private JSONObject newestBuild = null;
	private JSONObject specialUpdate = null;

	public void checkForUpdates() throws Exception {
		JSONObject feed = new JSONObject(SQUtils.readFromVendorServer("/update/updates.json"));
		int current = MainApp.getAppVersion();
		JSONArray builds = feed.optJSONArray("builds");
		for (int i = 0; builds != null && i < builds.length(); i++) {
			JSONObject b = builds.getJSONObject(i);
			if (b.getInt("build") > current && (newestBuild == null || b.getInt("build") > newestBuild.getInt("build"))) {
				newestBuild = b;
			}
		}
		List<String> installed = Arrays.asList(MainApp.getDb().getSetting("special_update", "").split("\n"));
		JSONArray special = feed.optJSONArray("special");
		for (int i = 0; special != null && i < special.length(); i++) {
			if (!installed.contains(special.getJSONObject(i).getString("name"))) {
				specialUpdate = special.getJSONObject(i);
			}
		}
	}

	/** the feed's entry of the running build (name, notes), or null */
	public JSONObject getInstalledBuild() throws Exception {
		JSONArray builds = new JSONObject(SQUtils.readFromVendorServer("/update/updates.json")).optJSONArray("builds");
		for (int i = 0; builds != null && i < builds.length(); i++) {
			if (builds.getJSONObject(i).getInt("build") == MainApp.getAppVersion()) {
				return builds.getJSONObject(i);
			}
		}
		return null;
	}

	public boolean newUpdateExists() {
		return newestBuild != null;
	}

	public String getUpdateName() {
		return newestBuild == null ? null : newestBuild.getString("name");
	}

	public boolean specialUpdateExists() {
		return specialUpdate != null;
	}

	/** downloads the special update's files into the data folder */
	public void installSpecialUpdate() throws Exception {
		installFiles(specialUpdate.getJSONArray("files"), MainApp.getDataPath());
		MainApp.getDb().setSetting("special_update", (MainApp.getDb().getSetting("special_update", "") + "\n" + specialUpdate.getString("name")).trim());
		specialUpdate = null;
	}

	/** downloads the update's files (paths in the data folder) into the data folder dataPath */
	public static void installFiles(JSONArray files, String dataPath) throws Exception {
		for (int i = 0; i < files.length(); i++) {
			String path = SQUtils.trimFilePath(files.getString(i), "");
			File target = new File(dataPath + path);
			target.getAbsoluteFile().getParentFile().mkdirs();
			Files.write(target.toPath(), SQUtils.readBytesFromVendorServer("/update/files/" + path));
			Log.info("Update file installed: " + target);
		}
	}
}
