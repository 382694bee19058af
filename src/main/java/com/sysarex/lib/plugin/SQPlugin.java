package com.sysarex.lib.plugin;

import com.sysarex.lib.plugins.SQGlobalEventListener;

import javax.swing.JMenuBar;
import javax.swing.JToolBar;

/** Base of the desktop plugin types; found by SQPluginManager */
public interface SQPlugin extends SQGlobalEventListener {

	public void init();

	public void manageMenuToolbar(JMenuBar mainMenu, JToolBar toolBar);

	/** Product code the plugin belongs to, or "any" */
	public String getProduct();

	public int getPreferredPosition();
}
