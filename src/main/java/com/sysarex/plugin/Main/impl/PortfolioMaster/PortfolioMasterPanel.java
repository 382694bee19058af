/*
 * Task panel for Portfolio Master whose only content is a PortfolioMasterTabPanel, added at the
 * center. Its lifecycle hooks (load, new result, settings, custom class reload) do nothing.
 */
package com.sysarex.plugin.Main.impl.PortfolioMaster;

import com.sysarex.core.gui.panels.TaskPanelEAA;

import java.awt.BorderLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortfolioMasterPanel extends TaskPanelEAA {

	public static final Logger Log = LoggerFactory.getLogger("PortfolioMasterPanel");

	private PortfolioMasterTabPanel tabPanel;

	public PortfolioMasterPanel(String taskName) {

		super(taskName);

		// An exception while building or adding the tab panel is logged and swallowed, which
		// leaves this panel empty rather than failing plugin creation.
		try {
			// Uses PortfolioMaster.TASK_NAME, not the taskName argument passed to this
			// constructor.
			tabPanel = new PortfolioMasterTabPanel(PortfolioMaster.TASK_NAME);
			initComponents();
		} catch (Exception ex) {
			Log.error("Exc.", ex);
		}
	}

	private void initComponents() {
		add(tabPanel, BorderLayout.CENTER);
	}

	public void load() {		
	}

	public void initForNewResult() {
	}

	public void applySettings() {
	}

	public void loadSettings() {
	}

	public void reloadCustomClasses() {
	}
}
