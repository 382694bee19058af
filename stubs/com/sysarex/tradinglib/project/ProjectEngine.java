// Stand-in for the web host's project engine: the registry of the loaded projects by name
// (a project is a folder SQPaths.projectsDirPath/<name> with its project.cfx). The stand-in host
// has no task runner, so no project of it ever runs.
package com.sysarex.tradinglib.project;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProjectEngine {
	private static final Map<String, Project> projects = new LinkedHashMap<>();

	public static synchronized boolean projectExists(String name) {
		return projects.containsKey(name);
	}

	public static synchronized void add(String name) {
		projects.put(name, new Project());
	}

	public static synchronized Project get(String name) {
		return projects.get(name);
	}

	public static synchronized void unregister(String name) {
		projects.remove(name);
	}

	public static class Project {
		/** the stand-in host has no task runner */
		public boolean isRunning() {
			return false;
		}
	}
}
