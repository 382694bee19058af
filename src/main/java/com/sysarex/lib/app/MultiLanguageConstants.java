package com.sysarex.lib.app;

import com.sysarex.lib.settings.SQSettings;

/**
 * Reads a report setting by its English name; the report's own name of the setting may differ in
 * case and surrounding spaces.
 */
public class MultiLanguageConstants {

	private static final MultiLanguageConstants instance = new MultiLanguageConstants();

	public static MultiLanguageConstants getInstance() {
		return instance;
	}

	public String getSettingValue(String name, SQSettings settings, String defaultValue) {
		for (String key : settings.getAll().keySet()) {
			if (key.trim().equalsIgnoreCase(name))
				return settings.getString(key, defaultValue);
		}
		return defaultValue;
	}
}
