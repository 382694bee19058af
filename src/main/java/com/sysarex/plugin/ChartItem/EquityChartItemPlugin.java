/*
 * Contract for a chart item plugin that receives its task name, adds its controls to an analyzer
 * toolbar, and draws on an equity chart for a given result, orders, symbol, direction, exit list
 * and tab.
 */
package com.sysarex.plugin.ChartItem;

import com.sysarex.gui.charts.equitychart.SQEquityChart;
import com.sysarex.lib.plugin.SQPlugin;
import com.sysarex.lib.results.SQOrderList;
import com.sysarex.lib.results.SQResultsGroup;
import com.sysarex.plugin.Analyzer.AnalyzerToolbarPanel;

public interface EquityChartItemPlugin extends SQPlugin {

	public void setTaskName(String t);
	
	public void addControlComponents(AnalyzerToolbarPanel toolbar);

	public void draw(SQResultsGroup result, SQOrderList orderList, String symbol, String direction, String exitList, String tabName, SQEquityChart chart) throws Exception;	
	
}
