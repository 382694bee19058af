/*
 * Contract for paste-report plugins: a named panel, a parent component, and load(), which returns
 * a results group or throws.
 */
package com.sysarex.plugin.PasteReport;

import com.sysarex.lib.plugin.SQPlugin;
import com.sysarex.lib.results.SQResultsGroup;

import java.awt.Component;

public interface PasteReportPlugin extends SQPlugin {
	
	public String getName();
	
	public PasteReportPanel getPanel();
	
	public void setParentComponent(Component component);

	public SQResultsGroup load() throws Exception;
	
}
