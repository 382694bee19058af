/*
 * Contract for plugins that supply a named component for display.
 */
package com.sysarex.plugin.TDD;

import com.sysarex.lib.plugin.SQPlugin;

import java.awt.Component;

public interface TDDPlugin extends SQPlugin {
	
	public String getName();
	
	public Component getPanel();

}
