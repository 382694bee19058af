package com.sysarex.plugin.MoneyManagement;

import com.sysarex.lib.plugin.SQPlugin;
import com.sysarex.lib.results.SQResultsGroup;
import com.sysarex.lib.snippets.MoneyManagementSim.MoneyManagementSimResults;
import com.sysarex.lib.utils.FlexibleSettings;

/**
 * One tab of the money management view. reload feeds it simulation results, and setResult feeds it
 * a preview result.
 */
public interface MoneyManagementTabPlugin extends SQPlugin {

	/** @return name of tab to be shown in tab bar */
	public String getTabName();
	
	/** @return panel to be shown in given tab */
	public MoneyManagementTabPanel getPanel(String product);
	
	/** Reload view with given money management simulation results */
	public void reload(MoneyManagementSimResults results);

	/** Load settings from settings object (defaults should be loaded if value not present). */
	public void loadSettings(FlexibleSettings settings);
	
	/** Apply settings to settings object.
	 * It's up to panel to check if settings need to be changed, reload, recalc() needed and such.
	 */
	public void applySettings(FlexibleSettings settings);
	
	/** Set result for preview */
	public void setResult(SQResultsGroup result);
}
