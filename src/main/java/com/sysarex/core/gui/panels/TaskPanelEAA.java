package com.sysarex.core.gui.panels;

/**
 * Task panel of Quant Analyzer: the global events its MainTabPlugin forwards are turned into calls
 */
public abstract class TaskPanelEAA extends TaskPanel {

	public TaskPanelEAA(String taskName) {
		super(taskName);
	}

	public abstract void load();

	public abstract void initForNewResult();

	public abstract void applySettings();

	public abstract void loadSettings();

	public abstract void reloadCustomClasses();

	public void changeEvent(String eventName, Object info) {
		if (eventName.equals("ApplicationStart")) {
			applySettings();
		} else if (eventName.equals("ApplicationQuit")) {
			loadSettings();
		} else if (eventName.equals("ReloadCustomClasses")) {
			reloadCustomClasses();
		} else if (eventName.equals("DatabankResultSelected")) {
			initForNewResult();
		} else {
			load();
		}
	}
}
