package com.sysarex.core.gui.windows.common;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JDialog;

/**
 * Dialog holding one JCommonPanel
 */
public class JCommonDialog extends JDialog {

	public JCommonDialog(JCommonPanel panel, Frame parent, boolean modal, String title, int width, int height) {
		super(parent, title, modal);
		panel.setDialog(this);
		getContentPane().add(panel, BorderLayout.CENTER);
		setSize(width, height);
		setLocationRelativeTo(parent);
	}
}
