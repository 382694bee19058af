package com.sysarex.lib.databank;

import java.util.HashMap;

/**
 * The program's databanks by name; a databank is made the first time it is asked for
 */
public class DatabanksRegistry {

	private static final HashMap<String, Databank> databanks = new HashMap<String, Databank>();

	public static synchronized Databank get(String name) {
		return databanks.computeIfAbsent(name, Databank::new);
	}
}
