package com.sysarex.core.gui.panels;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * Panel of one task tab of the main frame
 */
public abstract class TaskPanel extends JPanel {

	public TaskPanel(String taskName) {
		super(new BorderLayout());
		setName(taskName);
	}
}
