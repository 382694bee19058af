package com.sysarex.lib.plugins;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Global change events: listeners register for event names, callChangeEvent() reaches them */
public class SQGlobalEvents {

	public static final Logger Log = LoggerFactory.getLogger("SQGlobalEvents");

	private static final SQGlobalEvents instance = new SQGlobalEvents();

	private final HashMap<String, List<SQGlobalEventListener>> listeners = new HashMap<>();

	public static SQGlobalEvents getInstance() {
		return instance;
	}

	public synchronized void addChangeListener(SQGlobalEventListener listener) {
		for (String event : SQGlobalEventMsg.parseListOfEvents(listener.registerForChangeEvents())) {
			listeners.computeIfAbsent(event, k -> new ArrayList<>()).add(listener);
		}
	}

	public void callChangeEvent(String eventName) {
		callChangeEvent(eventName, null);
	}

	public void callChangeEvent(String eventName, Object info) {
		List<SQGlobalEventListener> list;
		synchronized (this) {
			list = new ArrayList<>(listeners.getOrDefault(eventName, List.of()));
		}
		Log.debug("Event '" + eventName + "' to " + list.size() + " listeners");
		for (SQGlobalEventListener listener : list) {
			listener.changeEvent(eventName, info);
		}
	}
}
