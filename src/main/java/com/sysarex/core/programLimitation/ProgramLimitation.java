package com.sysarex.core.programLimitation;

import com.sysarex.lib.app.MainApp;
import com.sysarex.lib.language.L;

import javax.swing.JOptionPane;

/** Tells the user that the free version does not allow an action. */
public class ProgramLimitation {

	public static void displayLimitationDialog(String html) {
		JOptionPane.showMessageDialog(MainApp.getFrame(), html, L.t("Free version limitation"), JOptionPane.WARNING_MESSAGE);
	}
}
