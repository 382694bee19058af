package com.sysarex.gui.panels;

import com.sysarex.core.databanks.DatabankResults;
import com.sysarex.core.gui.panels.TaskFrame;
import com.sysarex.core.gui.panels.TaskPanel;
import com.sysarex.lib.databank.DatabanksRegistry;
import com.sysarex.lib.plugins.SQGlobalEventMsg;
import com.sysarex.lib.plugins.SQGlobalEventListener;
import com.sysarex.lib.plugins.SQGlobalEvents;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Graphics;
import java.util.LinkedHashMap;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

/**
 * Main frame of Quant Analyzer: menu bar, tool bar, side bar of task tabs, the task panels above the
 * databank tabs, and the status bar. Subclasses fill them in the init hooks, called in this order:
 * initMenu, initTopToolbar, initSideToolbar, initMenuToolbarPlugins, initStatusBar.
 */
public abstract class TaskFrameEAA extends JFrame implements TaskFrame, SQGlobalEventListener {

	protected JMenuBar menuBar = new JMenuBar();
	protected JToolBar toolBar = new JToolBar();

	private final CardLayout taskCards = new CardLayout();
	private final JPanel taskPanels = new JPanel(taskCards);
	private final JPanel sideBar;
	private final ButtonGroup taskButtons = new ButtonGroup();
	private final LinkedHashMap<String, JToggleButton> taskTabs = new LinkedHashMap<String, JToggleButton>();
	private final JTabbedPane databankTabs = new JTabbedPane();
	private final LinkedHashMap<String, DatabankResults> databanks = new LinkedHashMap<String, DatabankResults>();

	public TaskFrameEAA(ImageIcon appIcon, final ImageIcon background) {
		setIconImage(appIcon.getImage());
		setJMenuBar(menuBar);
		toolBar.setFloatable(false);
		add(toolBar, BorderLayout.NORTH);

		sideBar = new JPanel() {
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				int w = background.getIconWidth(), h = background.getIconHeight();
				for (int x = 0; w > 0 && x < getWidth(); x += w) {
					for (int y = 0; h > 0 && y < getHeight(); y += h) {
						background.paintIcon(this, g, x, y);
					}
				}
			}
		};
		sideBar.setLayout(new BoxLayout(sideBar, BoxLayout.Y_AXIS));
		add(sideBar, BorderLayout.WEST);

		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, taskPanels, databankTabs);
		split.setResizeWeight(0.7);
		add(split, BorderLayout.CENTER);

		initMenu();
		initTopToolbar();
		initSideToolbar();
		initMenuToolbarPlugins();
		initStatusBar();
	}

	protected abstract void initMenu();

	protected abstract void initTopToolbar();

	protected abstract void initSideToolbar();

	protected abstract void initMenuToolbarPlugins();

	protected abstract void initStatusBar();

	/** Adds a databank tab with the table of the databank's results */
	public void addDatabank(String label, String name) {
		DatabankResults panel = new DatabankResults(DatabanksRegistry.get(name));
		databanks.put(name, panel);
		databankTabs.addTab(label, panel);
	}

	/** Adds a task tab to the side bar; the first one is selected */
	public void addTaskTab(String label, ImageIcon icon, String tooltip, final String name, TaskPanel panel) {
		JToggleButton btn = new JToggleButton(label, icon);
		btn.setToolTipText(tooltip);
		btn.setVerticalTextPosition(SwingConstants.BOTTOM);
		btn.setHorizontalTextPosition(SwingConstants.CENTER);
		btn.addActionListener(e -> selectTaskTab(name));
		taskButtons.add(btn);
		taskTabs.put(name, btn);
		sideBar.add(btn);
		taskPanels.add(panel, name);
		if (taskTabs.size() == 1) {
			btn.setSelected(true);
		}
	}

	@Override
	public void selectTaskTab(String name) {
		JToggleButton btn = taskTabs.get(name);
		if (btn == null) {
			return;
		}
		btn.setSelected(true);
		taskCards.show(taskPanels, name);
		SQGlobalEvents.getInstance().callChangeEvent("TaskChanged", name);
	}

	private void selectDatabank(String name) {
		DatabankResults panel = databanks.get(name);
		if (panel != null) {
			databankTabs.setSelectedComponent(panel);
		}
	}

	@Override
	public String registerForChangeEvents() {
		return SQGlobalEventMsg.getListOfEvents(new String[] { "SelectDatabank" });
	}

	@Override
	public void changeEvent(String eventName, Object info) {
		if (eventName.equals("SelectDatabank")) {
			selectDatabank((String) info);
		}
	}
}
