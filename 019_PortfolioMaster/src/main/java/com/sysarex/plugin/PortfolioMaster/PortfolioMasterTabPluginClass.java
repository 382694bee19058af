/*
 * Base class for Portfolio Master tab plugins. It subscribes to databank, class-reload and
 * application lifecycle events and forwards each one to the shared panel field, which subclasses
 * create. A subclass must set the panel before any event arrives, because changeEvent calls the
 * panel directly.
 */
package com.sysarex.plugin.PortfolioMaster;

import com.sysarex.core.databanks.DatabankResults;
import com.sysarex.lib.app.MainApp;
import com.sysarex.lib.plugins.SQGlobalEventMsg;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PortfolioMasterTabPluginClass implements PortfolioMasterTabPlugin {

    public static final Logger Log = LoggerFactory.getLogger("PortfolioMasterTabPluginClass");
    
	protected PortfolioMasterTabPanel panel = null;
    protected MainApp mainApp = null;
    protected String taskName = null;
	
	public String registerForChangeEvents() {
		// The event names listed here must match the strings compared in changeEvent; an event
		// added only here would be received and then ignored.
		return SQGlobalEventMsg.getListOfEvents(new String[] { "DatabankSelectionChanged", "DatabankResultsDeleted", "ReloadCustomClasses", "ApplicationStart", "ApplicationQuit" });
	}


	public void changeEvent(String event, Object params) {
			
		if(event.equals("DatabankSelectionChanged")) {
            panel.databankSelectionChanged((String) params);
        } else if(event.equals("DatabankResultsDeleted")) {
        	// A deletion event refreshes the panel only when its payload is a DatabankResults; the
        	// panel then reloads using the databank name from the deleted results, and any other
        	// payload is dropped.
        	if(params instanceof DatabankResults) {
	            DatabankResults dbResults = (DatabankResults) params;
	            panel.databankSelectionChanged(dbResults.databankName);
        	}
        }
        else if(event.equals("ReloadCustomClasses"))
            panel.reloadCustomClasses();
		else if(event.equals("ApplicationStart"))
			panel.applySettings();
		else if(event.equals("ApplicationQuit"))
			panel.loadSettings();		
		
	}
	@Override
    public String getProduct(){
        return "EAA";
    }
	
	
}
