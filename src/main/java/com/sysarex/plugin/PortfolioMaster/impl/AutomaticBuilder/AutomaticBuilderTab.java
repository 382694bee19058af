/*
 * Registers the Automatic Builder tab with the plugin framework through annotations and builds its
 * panel on demand. The first getPanel call creates the panel with that call's task name; later
 * calls return the same panel.
 */
package com.sysarex.plugin.PortfolioMaster.impl.AutomaticBuilder;

import com.sysarex.plugin.PortfolioMaster.PortfolioMasterTabPanel;
import com.sysarex.plugin.PortfolioMaster.PortfolioMasterTabPluginClass;
import com.sysarex.plugin.annotations.Category;
import com.sysarex.plugin.annotations.License;
import com.sysarex.plugin.annotations.Name;
import com.sysarex.plugin.annotations.ShortDesc;

import javax.swing.JMenuBar;
import javax.swing.JToolBar;

import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.annotations.meta.Author;

@Author(name = "Alex Carter")
@Name(name = "Portfolio Automatic Builder")
@Category(name = "Portfolio Master addon")
@License(text = "Pro")
@ShortDesc(text = "Portfolio Master module")
@PluginImplementation
public class AutomaticBuilderTab extends PortfolioMasterTabPluginClass {

	public static String TAB_NAME = "Automatic Builder";
	
	/**
	 * No setup is done here; the panel is built on demand in getPanel.
	 */
	@Override
	public void init() {
	}

	@Override
    public void manageMenuToolbar(JMenuBar menuBar, JToolBar toolBar) {
    }
	
	@Override
	public String getTabName() {
        return TAB_NAME;
	}

	@Override
	public PortfolioMasterTabPanel getPanel(String taskName) {   

        // This is stored even when the panel already exists, so taskName can differ from the task
        // name the panel was built with.
        this.taskName = taskName;
        
		if(panel == null)
			panel = new AutomaticBuilderPanel(taskName);

		return panel;		
	}

	@Override
	public int getPreferredPosition() {
		return 0;
	}
	
	
	
}
