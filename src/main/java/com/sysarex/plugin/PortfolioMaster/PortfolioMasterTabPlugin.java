package com.sysarex.plugin.PortfolioMaster;

import com.sysarex.lib.plugin.SQPlugin;

/**
 * Plugin for a Portfolio Master tab; getPanel receives the task name.
 */
public interface PortfolioMasterTabPlugin extends SQPlugin {
	
	public final static String TAB_ALL = "AnalyzerTabAll";
	
	/**
	 * @return name of tab (for easy generic settings)
	 */
	public String getTabName();

	/**
	 * @return panel for given tab
	 */
	public PortfolioMasterTabPanel getPanel(String taskName);
}
