// Stand-in for the web host's com.sysarex.pluginlib.program.Program: the registry of IProgram by name.
package com.sysarex.pluginlib.program;

import java.util.concurrent.ConcurrentHashMap;

public class Program {

	private static final ConcurrentHashMap<String, IProgram> programs = new ConcurrentHashMap<>();

	public static void register(String name, IProgram program) {
		programs.put(name, program);
	}

	/** @return the program registered under the name, or null */
	public static IProgram get(String name) {
		return programs.get(name);
	}
}
