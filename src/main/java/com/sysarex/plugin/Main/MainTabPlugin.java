package com.sysarex.plugin.Main;

import com.sysarex.core.gui.panels.TaskPanel;
import com.sysarex.lib.plugin.SQPlugin;

import javax.swing.ImageIcon;

/**
 * Plugin that supplies one main application tab with its panel, icon and tooltip.
 */
public interface MainTabPlugin extends SQPlugin {
	
	/** Return name of tab in language specific form (for menu display) */
	public String getTabLabel();
	
	/** 
	 * Return name of tab in internal (non-language specific form - to be used
	 * for settings, internal holding of tab names in default show/hide mechanism)
	 */
	public String getTabName();
	
	public TaskPanel getPanel();

	public ImageIcon getIcon();
	
	public String getTooltip();
	
	/**
	 * Product code such as "EAA" or "any", as the base classes return.
	 */
	public String getProduct();
}
