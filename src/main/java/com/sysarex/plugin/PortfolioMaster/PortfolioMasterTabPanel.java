package com.sysarex.plugin.PortfolioMaster;

import com.sysarex.lib.results.SQResultsGroup;

import javax.swing.JPanel;

/**
 * Base tab panel. The plugin's change events call databankSelectionChanged, reloadCustomClasses
 * and the settings methods.
 */
public abstract class PortfolioMasterTabPanel extends JPanel {

	protected SQResultsGroup strategyResult = null;
	protected String resultPLType = "$";	
	/**
	 * Set once in the constructor, so each panel belongs to one task.
	 */
	protected String taskName = null;
	
	public PortfolioMasterTabPanel(String taskName) {
		this.taskName = taskName;
	}

	//---- methods announced through the plugin's change events
	
	/** It's called when databank selection changes (resultsDatabank) */
	public abstract void databankSelectionChanged(String newDatabankName);

	/** Called from main GUI when custom classes are reloaded. */
	public abstract void reloadCustomClasses();	

	// --------------------------------------------------------------------------	

	/** Load settings from settings object (defaults should be loaded if value not present). */
	public abstract void loadSettings();
	
	/** Apply settings to settings object.
	 * It's up to panel to check if settings need to be changed, reload, recalc() needed and such.
	 */
	public abstract void applySettings();	
}
