/*
 * Abstract main-tab base for the "EAA" product that declares a fixed list of global events and
 * passes each event it receives straight to its task panel. Subclasses create the panel and assign
 * it.
 */
package com.sysarex.plugin.Main;

import com.sysarex.core.gui.panels.TaskPanelEAA;
import com.sysarex.lib.plugins.SQGlobalEventMsg;

import javax.swing.JMenuBar;
import javax.swing.JToolBar;

/** 
 * This variant of MainTabPlugin will automatically call changeEvent() 
 * on its "panel" when passing changeEvent() commands from main GUI
 */
public abstract class MainTabPluginClassEAA implements
		MainTabPlugin {
	
	protected TaskPanelEAA panel = null;
	
	public void changeEvent(String eventName, Object info) {
		// Events that arrive before a subclass assigns panel are dropped rather than failing.
		if (panel != null) {
			panel.changeEvent(eventName, info);
		}
	}
	
	public String registerForChangeEvents() {
		String[] events = {
				"LoadFinished",
				"ResultTypeChange",
				"DatabankResultSelected",					
				"ReloadCustomClasses",					
				"TaskChanged",
				"DatabankResultsDeleted",
				"ApplicationStart",
				"ApplicationQuit"
			};
		
		// The eight names are joined into the single string that this method returns.
		return SQGlobalEventMsg.getListOfEvents(events);
	}

	@Override
	public void manageMenuToolbar(JMenuBar mainMenu, JToolBar toolBar) {
	}
	
	@Override
	public String getProduct() {
		return "EAA";
	}

	@Override
	public void init() {
	}
}
