// Stand-in for the host's AI library (com.sysarex.ailib, not in this repository): the SQAI settings,
// the JSON file internal/web/SQAI/sqai.config under the data path; all SQAI files live in that folder.
package com.sysarex.ailib.model;

import com.sysarex.lib.app.MainApp;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQAIConfig {

	static final Logger Log = LoggerFactory.getLogger("SQAIConfig");

	/** The folder internal/web/SQAI under the data path. */
	public static File dir() {
		return new File(MainApp.getDataPath(), "internal/web/SQAI");
	}

	/** A file (or folder) in internal/web/SQAI; its parent folder is made. */
	public static File file(String rel) {
		File f = new File(dir(), rel);
		f.getParentFile().mkdirs();
		return f;
	}

	public static synchronized JSONObject readConfigFile() {
		return readJSON(file("sqai.config"));
	}

	public static synchronized void writeConfigFile(JSONObject cfg) throws IOException {
		writeText(file("sqai.config"), cfg.toString(2));
	}

	/** testmode.txt next to the config turns the gateway's model list off. */
	public static boolean isTestMode() {
		return file("testmode.txt").exists();
	}

	public static JSONObject sqSection(JSONObject cfg) {
		JSONObject sq = cfg.optJSONObject("sq");
		return sq == null ? new JSONObject() : sq;
	}

	/** The JSON object in the file, an empty one when the file is missing or unreadable. */
	public static JSONObject readJSON(File f) {
		try {
			return f.exists() ? new JSONObject(readText(f)) : new JSONObject();
		} catch (Exception e) {
			Log.warn("Cannot read " + f + ": " + e.getMessage());
			return new JSONObject();
		}
	}

	public static JSONArray readArray(File f) {
		try {
			return f.exists() ? new JSONArray(readText(f)) : new JSONArray();
		} catch (Exception e) {
			Log.warn("Cannot read " + f + ": " + e.getMessage());
			return new JSONArray();
		}
	}

	public static String readText(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** Writes the JSON object to the file; a failure is an IllegalStateException. */
	public static void writeJSON(File f, JSONObject d) {
		try {
			writeText(f, d.toString(2));
		} catch (IOException e) {
			throw new IllegalStateException("Cannot write " + f.getName() + ": " + e.getMessage(), e);
		}
	}

	public static void writeText(File f, String text) throws IOException {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
