/*
 * Base plugin that routes global change events to a single AnalyzerTabPanel, which a subclass must
 * assign to panel before load, setResult or the other forwarding methods run. Among its registered
 * events is a property event prefixed with the task name; changeEvent strips that prefix and then
 * either reloads the panel or updates its toolbar.
 */
package com.sysarex.plugin.Analyzer;

import com.sysarex.lib.plugins.SQGlobalEventMsg;
import com.sysarex.lib.results.SQResultsGroup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AnalyzerTabPluginClass implements AnalyzerTabPlugin {

	public static final Logger Log = LoggerFactory.getLogger("AnalyzerTabPluginClass");

	// analyzer panel
	protected AnalyzerTabPanel panel = null;
	protected String taskName = null;

	@Override
	public void init() {

	}

	@Override
	public void load() {
		try {
			Log.info("Loading '" + getTabName() + "' analyzer-tab data");
			// Any exception from the panel's load is logged and swallowed, so it does not escape
			// the event handler.
			panel.load();
		} catch (Exception e) {
			Log.error("Exc.", e);
		}
	}

	@Override
	public void initForNewResult() {
		panel.initForNewResult();
	}
	
	public void changeEvent(String id, Object obj) {
		// The task prefix is removed so the comparisons below can use the bare event names.
		if (SQGlobalEventMsg.containsPrefix(id, taskName)) {
			id = SQGlobalEventMsg.removePrefix(id);
		}
		
		if (id.equals("ResultTypeChange")) {
			setResultPLType((String)obj);
			load();
		} else if (id.equals("AnalyzerTabPropertyChanged")) {
			if (!(obj instanceof AnalyzerTabProperty)) {
				return;
			}
			
			AnalyzerTabProperty property = (AnalyzerTabProperty)obj;
	
			// A change from this plugin's own tab reloads the panel; a change from another tab
			// only copies the new value into this toolbar's controls.
			if (getTabName().equals(property.tabName)) {
				load();
			} else {
				panel.toolbarPropertyChanged(property);
			}
		} else if (id.equals("ReloadCustomClasses")) {
			reloadCustomClasses();
		}
	}

	public String registerForChangeEvents() {
		String[] events = { 
				"ResultTypeChange",
				"ReloadCustomClasses",
				"ApplicationQuit"
		};

		String strEvents = SQGlobalEventMsg.getListOfEvents(events);
		strEvents = SQGlobalEventMsg.addNextEvent(SQGlobalEventMsg.addPrefix("AnalyzerTabPropertyChanged", taskName), strEvents);
		
		return strEvents;
	}

	public String getProduct() {
		return "any";
	}

	public abstract void reloadCustomClasses();

	@Override
	public void setResult(SQResultsGroup r) {
		panel.setResult(r);
	}

	@Override
	public void setResultPLType(String t) {
		panel.setResultPLType(t);
	}
	
}
