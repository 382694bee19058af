/*
 * Abstract base for chart-item plugins. It gives empty defaults for init, menu and toolbar setup
 * and change-event handling, and sends each component change out as a global "MMChartItemChanged"
 * event with the component id as its info.
 */
package com.sysarex.plugin.MMChartItem;

import com.sysarex.gui.components.controls.SQComponentListener;
import com.sysarex.lib.plugins.SQGlobalEvents;

import javax.swing.JMenuBar;
import javax.swing.JToolBar;

public abstract class MMChartItem implements MMChartItemPlugin, SQComponentListener {

	public String getProduct() {
		return "any"; // available in all packages
	}
	
	@Override
	public void manageMenuToolbar(JMenuBar mainMenu, JToolBar toolBar) {
	}
	
	public void changeEvent(String eventName, Object info) {
		
	}
	
	/**
	 * Returns null instead of an event list, so this base asks for no change events. A subclass
	 * that needs them overrides both this method and changeEvent.
	 */
	public String registerForChangeEvents() {
		return null;
	}
	
	@Override
	public void init() {
	}

	// ----------------------------------------------------------------------	
	
	public void componentChanged(String id) {
		// when component changed, broadcast it as a global change event
		
		SQGlobalEvents.getInstance().callChangeEvent("MMChartItemChanged", id);
	}	
}
