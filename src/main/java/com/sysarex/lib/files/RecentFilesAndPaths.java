package com.sysarex.lib.files;

import java.util.ArrayList;

import com.sysarex.lib.app.MainApp;

/**
 * Last used folders (per key) and recently loaded files, kept in the settings database.
 */
public class RecentFilesAndPaths {

	private static final int MAX_RECENT = 10;

	public static String getPath(String key) {
		return MainApp.getDb().getSetting("path_" + key, System.getProperty("user.home"));
	}

	public static void savePath(String key, String path) {
		MainApp.getDb().setSetting("path_" + key, path);
	}

	public static void addToRecentlyLoaded(String filePath) {
		ArrayList<String> list = new ArrayList<>();
		list.add(filePath);
		String old = MainApp.getDb().getSetting("recentlyLoaded", "");
		for (String s : old.split("\n")) {
			if (!s.isEmpty() && !s.equals(filePath) && list.size() < MAX_RECENT) list.add(s);
		}
		MainApp.getDb().setSetting("recentlyLoaded", String.join("\n", list));
	}
}
