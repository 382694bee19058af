package com.sysarex.lib.scripter;

import java.util.concurrent.ConcurrentHashMap;

/** Registry of the programs (ProgramInterface) by name */
public class Program {

	private static final ConcurrentHashMap<String, ProgramInterface> programs = new ConcurrentHashMap<>();

	public static void register(String name, ProgramInterface program) {
		programs.put(name, program);
	}

	/** @return the program registered under the name, or null */
	public static ProgramInterface get(String name) {
		return programs.get(name);
	}
}
