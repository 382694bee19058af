/*
 * Contract for chart-item plugins, which put their own controls on a toolbar and then draw result
 * groups onto an equity chart.
 */
package com.sysarex.plugin.MMChartItem;

import com.sysarex.gui.charts.equitychart.SQEquityChart;
import com.sysarex.lib.plugin.SQPlugin;
import com.sysarex.lib.results.SQResultsGroup;

import java.util.List;

import javax.swing.JToolBar;

public interface MMChartItemPlugin extends SQPlugin {

	public void addControlComponents(JToolBar toolbar);
	
	public void draw(List<SQResultsGroup> results, String symbol, String timeframe, String tPeriod, SQEquityChart chart);
	
}
