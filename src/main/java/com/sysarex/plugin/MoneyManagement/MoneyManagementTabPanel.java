package com.sysarex.plugin.MoneyManagement;

import com.sysarex.lib.results.SQResultsGroup;
import com.sysarex.lib.snippets.MoneyManagementSim.MoneyManagementSimResults;
import com.sysarex.lib.utils.FlexibleSettings;

import javax.swing.JPanel;

/**
 * Base for money management tabs. Subclasses implement printing and settings; the setters below
 * hold shared state.
 */
public abstract class MoneyManagementTabPanel extends JPanel {
	/**
	 * Null until setResults is called, so getResults can return null.
	 */
	private MoneyManagementSimResults moneyManagementResults = null;
	/**
	 * Defaults to "$" until setResultPLType changes it.
	 */
	private String resultPLType = "$";
	
	/**
	 * Protected so subclasses read the preview result directly; null until setResult.
	 */
	protected SQResultsGroup strategyResult = null;
	
	/** Prints the panel. */
	public abstract void print();

	/** Load settings from settings object (defaults should be loaded if value not present). */
	public abstract void loadSettings(FlexibleSettings settings);
	
	/** Apply settings to settings object.
	 * It's up to panel to check if settings need to be changed, reload, recalc() needed and such.
	 */
	public abstract void applySettings(FlexibleSettings settings);
	
	// ----------------------------------------------------------------------	
	// -- system methods (no need to implement)
	// ----------------------------------------------------------------------	
	
	public void setResultPLType(String plType) {
		this.resultPLType = plType;
	}
	
	public String getResultPLType() {
		return this.resultPLType;
	}
	
	public void setResults(MoneyManagementSimResults results) {
		this.moneyManagementResults = results;
	}
	
	public MoneyManagementSimResults getResults() {
		return moneyManagementResults;
	}

	/** Set result for preview */
	public void setResult(SQResultsGroup result) {
		this.strategyResult = result;
	}
}
