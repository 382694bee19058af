package com.sysarex.lib.plugins;

/** Receives the global change events it registers for (see SQGlobalEvents). */
public interface SQGlobalEventListener {

	/** Called for each event named in registerForChangeEvents() */
	public void changeEvent(String eventName, Object info);

	/** Events to receive, as made by SQGlobalEventMsg.getListOfEvents(); null for none */
	public String registerForChangeEvents();
}
