package com.sysarex.core.gui.windows.common;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

/**
 * Borders used by the program's panels
 */
public class JTBorderFactory {

	public static Border createTitleBorder(String title) {
		return BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.lightGray), title);
	}
}
