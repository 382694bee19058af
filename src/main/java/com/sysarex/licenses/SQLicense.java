package com.sysarex.licenses;

import java.util.HashMap;

/**
 * The values of a verified licence (the child elements of its XML).
 */
public class SQLicense {

	private final HashMap<String, String> values = new HashMap<>();

	public void set(String name, String value) {
		values.put(name, value);
	}

	public String get(String name) {
		return values.getOrDefault(name, "");
	}

	public String getOwnerName() {
		return get("owner");
	}
}
