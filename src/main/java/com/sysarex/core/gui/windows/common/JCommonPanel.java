package com.sysarex.core.gui.windows.common;

import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Panel shown inside a JCommonDialog; it knows its dialog
 */
public class JCommonPanel extends JPanel {

	private JDialog dialog;

	public JDialog getDialog() {
		return dialog;
	}

	public void setDialog(JDialog dialog) {
		this.dialog = dialog;
	}
}
