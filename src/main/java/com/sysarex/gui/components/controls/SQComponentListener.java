package com.sysarex.gui.components.controls;

/**
 * Told when a control with the given action key changes
 */
public interface SQComponentListener {

	void componentChanged(String action);
}
