/*
 * Abstract Swing panel for one analyzer tab: it holds the current result group and its type
 * string, and forwards result and toolbar-property changes to a toolbar if one is set.
 */
package com.sysarex.plugin.Analyzer;

import com.sysarex.lib.results.SQResultsGroup;

import javax.swing.JPanel;

public abstract class AnalyzerTabPanel extends JPanel {

	protected SQResultsGroup strategyResult = null;
	protected String resultPLType = "$";
	protected String taskName = null;

	/**
	 * Stays null unless a subclass sets it; each forwarding method below checks it first and does
	 * nothing without it.
	 */
	protected AnalyzerToolbarPanel toolbar = null;

	public AnalyzerTabPanel(String task) {
		taskName = task;
	}
	
	public abstract void load();

	public void toolbarPropertyChanged(AnalyzerTabProperty property) {
		if (toolbar == null) {
			return;
		}

		toolbar.toolbarPropertyChanged(property);
	}

	public void initForNewResult() {
		if (toolbar == null) {
			return;
		}

		toolbar.initForNewResult(strategyResult);
	}

	/**
	 * The result is stored even when there is no toolbar, so getResult returns it either way.
	 */
	public void setResult(SQResultsGroup r) {
		strategyResult = r;
		
		if (toolbar != null)
			toolbar.setResult(strategyResult);
	}

	public void setResultPLType(String t) {
		resultPLType = t;
	}

	public SQResultsGroup getResult() {
		return strategyResult;
	}

	public String getResultPLType() {
		return resultPLType;
	}

	public abstract void refresh();
	
}
