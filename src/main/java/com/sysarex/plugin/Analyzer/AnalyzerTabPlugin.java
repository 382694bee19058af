/*
 * Contract for a plugin that supplies a named analyzer tab panel and passes that panel results,
 * their type string, and load and reset requests.
 */
package com.sysarex.plugin.Analyzer;

import com.sysarex.lib.plugin.SQPlugin;
import com.sysarex.lib.results.SQResultsGroup;

public interface AnalyzerTabPlugin extends SQPlugin {

	public static final String TAB_ALL = "AnalyzerTabAll";

	public String getTabName();

	public AnalyzerTabPanel getPanel(String panelTitle);

	public void setResult(SQResultsGroup r);

	public void setResultPLType(String t);

	public void load();

	public void initForNewResult();

	public boolean useInPanelName(String name);
	
}
