/*
 * Abstract PortfolioMaster tab base that declares five global events and passes each event it
 * receives to the matching method on its panel. A deletion of databank results is handled as a
 * selection change for the affected databank.
 */
package com.sysarex.plugin.PortfolioMaster;

import com.sysarex.core.databanks.DatabankResults;
import com.sysarex.lib.app.MainApp;
import com.sysarex.lib.plugins.SQGlobalEventMsg;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// implementation of PortfolioMasterTabPlugin that handles change events and implements few (common) methods

public abstract class PortfolioMasterTabPluginClass implements PortfolioMasterTabPlugin {

	public static final Logger Log = LoggerFactory.getLogger(PortfolioMasterTabPluginClass.class.getSimpleName());
	
	protected PortfolioMasterTabPanel panel = null;
	protected MainApp mainApp = null;
	protected String taskName = null;
	
	public String registerForChangeEvents() {
		String[] events = {
				"DatabankSelectionChanged",
				"DatabankResultsDeleted",				
				"ReloadCustomClasses",
				"ApplicationStart",
				"ApplicationQuit"
			};
		
		return SQGlobalEventMsg.getListOfEvents(events);
	}	
	
	public void changeEvent(String eventName, Object info) {
		// Every branch calls panel directly, so a subclass must assign panel before any event is
		// sent. For this event, info must be a String holding the databank name.
		if (eventName.equals("DatabankSelectionChanged")){
			panel.databankSelectionChanged((String)info);
		} 
		else if (eventName.equals("DatabankResultsDeleted")){
			// A DatabankResults payload refreshes the panel for that databank's name; any other
			// info type is ignored.
			if (info instanceof DatabankResults)
				panel.databankSelectionChanged(((DatabankResults)info).databankName);
		}
		else if (eventName.equals("ReloadCustomClasses"))			
			panel.reloadCustomClasses();
		else if (eventName.equals("ApplicationStart"))
			panel.applySettings();
		else if (eventName.equals("ApplicationQuit")){
			panel.loadSettings();
		}
	}
	
	public String getProduct() {
		return "EAA";
	}
	
}
