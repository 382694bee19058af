package com.sysarex.lib.utils;

import java.util.LinkedHashMap;

/**
 * Named values of any type; numbers and booleans are also read from their text form.
 */
public class FlexibleSettings {

	protected LinkedHashMap<String, Object> values = new LinkedHashMap<>();

	public void set(String key, Object value) {
		values.put(key, value);
	}

	public String getString(String key) {
		return getString(key, null);
	}

	public String getString(String key, String defaultValue) {
		Object v = values.get(key);
		return v == null ? defaultValue : v.toString();
	}

	public int getInt(String key) {
		return getInt(key, 0);
	}

	public int getInt(String key, int defaultValue) {
		Object v = values.get(key);
		if (v instanceof Number)
			return ((Number) v).intValue();
		return v == null ? defaultValue : (int) Double.parseDouble(v.toString().trim());
	}

	public double getDouble(String key) {
		return getDouble(key, 0);
	}

	public double getDouble(String key, double defaultValue) {
		Object v = values.get(key);
		if (v instanceof Number)
			return ((Number) v).doubleValue();
		return v == null ? defaultValue : Double.parseDouble(v.toString().trim());
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		Object v = values.get(key);
		return v == null ? defaultValue : Boolean.parseBoolean(v.toString());
	}
}
