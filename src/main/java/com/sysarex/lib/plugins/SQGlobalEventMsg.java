package com.sysarex.lib.plugins;

/** Builds and reads the event lists and prefixed event names of SQGlobalEvents */
public class SQGlobalEventMsg {

	private static final String SEPARATOR = ";";
	private static final String PREFIX_SEPARATOR = "#";

	public static String getListOfEvents(String[] events) {
		return String.join(SEPARATOR, events);
	}

	public static String addNextEvent(String event, String list) {
		return list == null || list.isEmpty() ? event : list + SEPARATOR + event;
	}

	public static String[] parseListOfEvents(String list) {
		return list == null || list.isEmpty() ? new String[0] : list.split(SEPARATOR);
	}

	public static String addPrefix(String event, String prefix) {
		return prefix + PREFIX_SEPARATOR + event;
	}

	public static boolean containsPrefix(String id, String prefix) {
		return id.startsWith(prefix + PREFIX_SEPARATOR);
	}

	public static String removePrefix(String id) {
		return id.substring(id.indexOf(PREFIX_SEPARATOR) + 1);
	}
}
