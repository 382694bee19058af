/*
 * Swing container that finds every PortfolioMasterTabPlugin through SQPluginManager and gives each
 * one a tab in a scrolled tabbed pane. It also subscribes each added plugin to global change
 * events. Plugins are loaded before the loop that adds them. A failure while setting up one plugin
 * is logged, and the loop goes on with the next.
 */
package com.sysarex.plugin.Main.impl.PortfolioMaster;

import com.sysarex.lib.plugin.SQPluginManager;
import com.sysarex.lib.plugins.SQGlobalEvents;
import com.sysarex.plugin.PortfolioMaster.PortfolioMasterTabPlugin;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortfolioMasterTabPanel extends JPanel {

	/**
	 * Shares its logger name with PortfolioMasterPanel, so log lines from both classes appear
	 * under one name.
	 */
	public static final Logger Log = LoggerFactory.getLogger("PortfolioMasterPanel");

	private JTabbedPane tabbedPane;
	/**
	 * This empty list is replaced wholesale by loadTabPlugins during construction.
	 */
	private ArrayList<PortfolioMasterTabPlugin> portfolioMasterTabs = new ArrayList<PortfolioMasterTabPlugin>();
	private String taskName;

	public PortfolioMasterTabPanel(String taskName) {

		this.taskName = taskName;

		setMinimumSize(new Dimension(10, 350));
		setBackground(Color.WHITE);

		tabbedPane = new JTabbedPane();
		tabbedPane.setPreferredSize(new Dimension(770, 620));
		tabbedPane.setMinimumSize(new Dimension(770, 150));
		tabbedPane.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));

		loadTabPlugins();

		for (PortfolioMasterTabPlugin plugin : portfolioMasterTabs) {
			try {
				// The tab is added before the listener is registered. If getPanel throws, the
				// plugin is neither shown nor subscribed. If registration throws, the tab stays
				// but receives no events.
				tabbedPane.addTab(plugin.getTabName(), plugin.getPanel(taskName));
				SQGlobalEvents.getInstance().addChangeListener(plugin);
				Log.debug("Found plugin '" + SQPluginManager.getPluginName(plugin) + "'");
			} catch (Error err) {                
				Log.error("Error occurred while initializing plugin '" + plugin.getTabName() + "'. Exc. ", err);
			} catch (Exception e) {
				
				Log.error("Error occurred while initializing plugin '" + plugin.getTabName() + "'. Exc. ", e);
			}
		}
		// The layout is set only after the tabs are built, and the scroll pane then fills the
		// center by the BorderLayout default.
		setLayout(new BorderLayout(0, 0));
		JScrollPane pane = new JScrollPane();
		pane.setViewportView(tabbedPane);
		add(pane);
	}

	@SuppressWarnings("unchecked")
	private void loadTabPlugins() {
		// The suppression covers the unchecked assignment of the plugin manager's result to the
		// typed list.
		portfolioMasterTabs = SQPluginManager.getPlugins(PortfolioMasterTabPlugin.class);
	}
}
