/*
 * Plugin, registered through PluginImplementation, that adds the Portfolio Master main tab. It
 * supplies a localized label and tooltip, a fixed tab name, and an icon read from the classpath.
 * It creates its PortfolioMasterPanel on the first getPanel call and reuses it afterwards. The
 * panel is stored in the inherited field, so forwarded change events reach it only after getPanel
 * has run.
 */
package com.sysarex.plugin.Main.impl.PortfolioMaster;

import com.sysarex.core.gui.panels.TaskPanel;
import com.sysarex.lib.language.L;
import com.sysarex.plugin.Main.MainTabPluginClassEAA;
import com.sysarex.plugin.annotations.Category;
import com.sysarex.plugin.annotations.License;
import com.sysarex.plugin.annotations.Name;
import com.sysarex.plugin.annotations.ShortDesc;

import javax.swing.ImageIcon;

import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.annotations.meta.Author;

@Author(name = "Alex Example")
@Name(name = "Portfolio Master")
@Category(name = "Program modules")
@License(text = "Pro")
@ShortDesc(text = "Portfolio Master module")

@PluginImplementation
public class PortfolioMaster extends MainTabPluginClassEAA {

	/**
	 * Used as the tab name, as the task name given to the panel, and as the task name the panel
	 * gives its inner tab panel.
	 */
	public static final String TASK_NAME = "PortfolioMaster";

	@Override
	public String getTabLabel() {
		return L.t("Portfolio Master");
	}

	@Override
	public String getTabName() {
		return TASK_NAME;
	}

	@Override
	public TaskPanel getPanel() {

		// Lazy creation means every later call returns the same panel instance.
		if(panel == null) {
			panel = new PortfolioMasterPanel(TASK_NAME);
		}

		return panel;
	}

	public int getPreferredPosition() {
		return 65;
	}

	@Override
	public ImageIcon getIcon() {
		// A new icon is built on every call, from the gif stored beside this class.
		return new ImageIcon(PortfolioMaster.class.getResource("/com/sysarex/plugin/Main/impl/PortfolioMaster/portfolio.gif"));
	}

	@Override
	public String getTooltip() {
		return L.t("Portfolio Master");
	}

}
