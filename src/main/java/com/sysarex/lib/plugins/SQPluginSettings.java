package com.sysarex.lib.plugins;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/** Settings of a plugin kept as key=value lines in an ini file. */
public class SQPluginSettings {

	private final LinkedHashMap<String, String> values = new LinkedHashMap<>();

	public SQPluginSettings() {
	}

	public SQPluginSettings(File settingsFile) throws Exception {
		loadFromFile(settingsFile);
	}

	public synchronized void set(String key, Object value) {
		values.put(key, String.valueOf(value));
	}

	public synchronized boolean contains(String key) {
		return values.containsKey(key);
	}

	public synchronized String getString(String key) {
		return values.get(key);
	}

	public synchronized long getLong(String key, long defaultValue) {
		String v = values.get(key);
		return v == null ? defaultValue : Long.parseLong(v.trim());
	}

	public synchronized void saveToFile(File file) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : values.entrySet()) {
			sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
		}
		if (file.getParentFile() != null) file.getParentFile().mkdirs();
		Files.write(file.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	public synchronized void loadFromFile(File file) throws Exception {
		values.clear();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			int eq = line.indexOf('=');
			if (eq <= 0 || line.startsWith("#") || line.startsWith(";")) continue;
			values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
		}
	}
}
