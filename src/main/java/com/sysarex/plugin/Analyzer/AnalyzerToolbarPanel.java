/*
 * Non-floating Swing toolbar with wrapping layout, holding a data (symbol) combo box and a
 * direction toggle, shared by the analyzer tabs of one task. A user change reaches
 * componentChanged, which packs the control's key and value into an AnalyzerTabProperty and sends
 * it as the task-prefixed property event. Incoming properties from other tabs are applied through
 * toolbarPropertyChanged using the NoEvent setters. initForNewResult rebuilds the symbol list from
 * each new result.
 */
package com.sysarex.plugin.Analyzer;

import com.sysarex.gui.components.controls.SQComboBox;
import com.sysarex.gui.components.controls.SQComponentListener;
import com.sysarex.gui.components.controls.SQToggleGroup;
import com.sysarex.lib.comparators.SymbolsComparator;
import com.sysarex.lib.language.L;
import com.sysarex.lib.plugins.SQGlobalEventMsg;
import com.sysarex.lib.plugins.SQGlobalEvents;
import com.sysarex.lib.results.SQResultsGroup;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.jdesktop.swingx.WrapLayout;

public abstract class AnalyzerToolbarPanel extends JToolBar implements SQComponentListener {

	protected SQResultsGroup strategyResult = null;

	//STD CONTROLS ======================
	protected SQComboBox dataCmb = null;
	protected SQToggleGroup directionSwitch = null;
	//===================================
	
	protected String tabName = null;
	protected String taskName = null;

	/**
	 * initComponents runs inside this constructor, so a subclass override runs before the
	 * subclass's own field initializers.
	 */
	public AnalyzerToolbarPanel(String task, String tab) {
		tabName = tab;
		taskName = task;
		initComponents();
	}

	protected void initComponents() {
		setRollover(true);
		setFloatable(false);
		setBorder(new EmptyBorder(0, 8, 0, 0));
		setLayout(new WrapLayout(WrapLayout.LEFT, 0, 0));
		putClientProperty("Synthetica.opaque", Boolean.FALSE);

		JLabel lblData = new JLabel(L.t("Data"));
		lblData.setBorder(new EmptyBorder(2, 0, 2, 6));
		lblData.setForeground(Color.BLACK);
		lblData.setHorizontalAlignment(SwingConstants.RIGHT);
		lblData.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		add(lblData);

		// Both controls are created with the action keys KEY_DATA and KEY_DIRECTION and this
		// toolbar as listener; getValueByActionKey maps those same keys back to current values.
		dataCmb = new SQComboBox(AnalyzerTabProperty.KEY_DATA, this);
		add(dataCmb);

		addSeparator();
		
		directionSwitch = new SQToggleGroup(AnalyzerTabProperty.KEY_DIRECTION, L.t("Direction"), this);
		// All, Long and Short are the values for the three direction choices; each icon is loaded
		// from the classpath by getResource.
		directionSwitch.add("All", L.t("Both sides"), new ImageIcon(getClass().getResource("/com/sysarex/plugin/Analyzer/direction_both.png")) );
		directionSwitch.add("Long", L.t("Long"), new ImageIcon(getClass().getResource("/com/sysarex/plugin/Analyzer/direction_long.png")) );
		directionSwitch.add("Short", L.t("Short"), new ImageIcon(getClass().getResource("/com/sysarex/plugin/Analyzer/direction_short.png")) );
		directionSwitch.render(this);
		
	}

	public void setResult(SQResultsGroup r) {
		strategyResult = r;
	}

	public String getSymbol() {
		return dataCmb.getSelectedValue();
	}
	
	public String getDirection() {
		return directionSwitch.getSelected();
	}

	/**
	 * Returns null for an unknown action key or for a control that has not been built.
	 */
	public Object getValueByActionKey(String action) {
		if (action.equals(AnalyzerTabProperty.KEY_DATA)) {
			if (dataCmb != null)
				return getSymbol();

		} else if (action.equals(AnalyzerTabProperty.KEY_DIRECTION)) {
			if (directionSwitch != null)
				return directionSwitch.getSelected();

		}
		
		return null;
	}

	public void toolbarPropertyChanged(AnalyzerTabProperty property) {
		// property.value must be non-null here, since toString is called on it.
		if (property.key.equals(AnalyzerTabProperty.KEY_DATA)) {
			if (dataCmb != null)
				dataCmb.setSelectedNoEvent(property.value.toString());

		} else if (property.key.equals(AnalyzerTabProperty.KEY_DIRECTION)) {
			if (directionSwitch != null)
				directionSwitch.setSelectedNoEvent(property.value.toString());

		}
	}

	public void initForNewResult(SQResultsGroup r) {
		// A null result only clears the symbol list and does not read or restore the previous
		// selection.
		if (r == null) {
			dataCmb.removeAllItemsNoEvent();
			return;
		}

		ArrayList<String> symbolList = r.getResultKeysList();
		Collections.sort(symbolList, new SymbolsComparator());

		// The selection is read before the list is cleared so it can be reselected afterwards; a
		// symbol chosen under the old result, if also in the new one, stays selected.
		String previousSymbol = dataCmb.getSelectedValue();

		dataCmb.removeAllItemsNoEvent();
		for (String s : symbolList) {
			dataCmb.addItemNoEvent(s);
		}

		if (previousSymbol != null) {
			dataCmb.setSelectedNoEvent(previousSymbol);
		}
	}

	public void componentChanged(String action) {
		Object value = getValueByActionKey(action);
		AnalyzerTabProperty property = new AnalyzerTabProperty(tabName, action, value);
		// The tab name lets receivers separate the tab that made the change, which reloads, from
		// other tabs, which only copy the value.
		SQGlobalEvents.getInstance().callChangeEvent(SQGlobalEventMsg.addPrefix("AnalyzerTabPropertyChanged", taskName), property);
	}

}
