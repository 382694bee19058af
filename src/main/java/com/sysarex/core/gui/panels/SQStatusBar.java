package com.sysarex.core.gui.panels;

/**
 * Application status bar: a status text and named values
 */
public interface SQStatusBar {

	void printStatus(String text);

	void printValue(String key, String value);
}
