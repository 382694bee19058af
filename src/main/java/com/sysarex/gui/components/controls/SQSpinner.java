package com.sysarex.gui.components.controls;

import javax.swing.JSpinner;
import javax.swing.event.ChangeListener;

/**
 * Spinner that reports its changes to the given listener
 */
public class SQSpinner extends JSpinner {

	public SQSpinner(ChangeListener listener) {
		addChangeListener(listener);
	}
}
