/*
 * Contract for option-page plugins that supply a named component and load or apply its settings.
 */
package com.sysarex.plugin.OptionItem;

import com.sysarex.lib.plugin.SQPlugin;

import java.awt.Component;

public interface OptionItemPlugin extends SQPlugin {
	
	public String getName();
	
	public Component getComponent();
	
	public void loadSettings();
	
	public void applySettings();
}
