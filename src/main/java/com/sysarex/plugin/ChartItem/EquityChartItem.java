/*
 * Base for equity chart plugins: it keeps the task name used to prefix events, reacts to
 * application start and quit, and turns its own control changes into an analyzer property event.
 * That property carries the translated "Equity chart" tab name and a null value, so the analyzer
 * tab with that name reloads rather than copying a value.
 */
package com.sysarex.plugin.ChartItem;

import com.sysarex.gui.components.controls.SQComponentListener;
import com.sysarex.lib.language.L;
import com.sysarex.lib.plugins.SQGlobalEventMsg;
import com.sysarex.lib.plugins.SQGlobalEvents;
import com.sysarex.plugin.Analyzer.AnalyzerTabProperty;

import javax.swing.JMenuBar;
import javax.swing.JToolBar;

public abstract class EquityChartItem implements EquityChartItemPlugin, SQComponentListener {

	protected String taskName = null;
	
	@Override
	public void init() {
	}

	@Override
	public void setTaskName(String t) {
		taskName = t;
	}

	public void loadSettings() {
	}
	
	public void applySettings() {		
	}
	
	public String getProduct() {
		return "any";
	}
	
	@Override
	public void manageMenuToolbar(JMenuBar mainMenu, JToolBar toolbar) { 
	}

	/**
	 * Start calls applySettings and quit calls loadSettings; both are empty here so that
	 * subclasses can override them.
	 */
	public void changeEvent(String id, Object src) {
		if (id.equals("ApplicationStart")) {
			applySettings();
			
		} else if (id.equals("ApplicationQuit")) {
			loadSettings();
			
		}
	}

	public String registerForChangeEvents() {
		String[] events = { 
				"ApplicationStart",
				"ApplicationQuit",
		};

		return SQGlobalEventMsg.getListOfEvents(events);
	}
	
	public void componentChanged(String action) {
		AnalyzerTabProperty property = new AnalyzerTabProperty(L.t("Equity chart"), action, null);
		SQGlobalEvents.getInstance().callChangeEvent(SQGlobalEventMsg.addPrefix("AnalyzerTabPropertyChanged", taskName), property);
	}
	
}
