package com.sysarex.gui.charts.equitychart;

import javax.swing.JPanel;

/**
 * Equity chart panel the chart item plugins draw into (only named by the plugin interfaces)
 */
public class SQEquityChart extends JPanel {
}
