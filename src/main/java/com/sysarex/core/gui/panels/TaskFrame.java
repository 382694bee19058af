package com.sysarex.core.gui.panels;

/**
 * Main application frame holding the task tabs
 */
public interface TaskFrame {

	void printTitle();

	void selectTaskTab(String name);
}
