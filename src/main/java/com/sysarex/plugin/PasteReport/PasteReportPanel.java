/*
 * Abstract Swing panel whose subclasses return their contents as PasteReportData.
 */
package com.sysarex.plugin.PasteReport;

import javax.swing.JPanel;

public abstract class PasteReportPanel extends JPanel {

	public abstract PasteReportData getPasteReportData();
	
}
