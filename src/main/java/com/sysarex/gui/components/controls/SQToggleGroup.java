package com.sysarex.gui.components.controls;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashMap;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JToggleButton;

/**
 * Group of toggle buttons of which one is selected; tells its SQComponentListener about user changes
 */
public class SQToggleGroup {

	private final String key;
	private final String label;
	private final SQComponentListener listener;
	private final ButtonGroup group = new ButtonGroup();
	private final LinkedHashMap<String, JToggleButton> buttons = new LinkedHashMap<String, JToggleButton>();

	public SQToggleGroup(String key, String label, SQComponentListener listener) {
		this.key = key;
		this.label = label;
		this.listener = listener;
	}

	public void add(String value, String tooltip, ImageIcon icon) {
		JToggleButton btn = new JToggleButton(icon);
		btn.setToolTipText(tooltip);
		btn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				listener.componentChanged(key);
			}
		});
		group.add(btn);
		if (buttons.isEmpty()) {
			btn.setSelected(true);
		}
		buttons.put(value, btn);
	}

	public void render(Container container) {
		container.add(new JLabel(label + " "));
		for (JToggleButton btn : buttons.values()) {
			container.add(btn);
		}
	}

	public String getSelected() {
		for (String value : buttons.keySet()) {
			if (buttons.get(value).isSelected()) {
				return value;
			}
		}
		return null;
	}

	public void setSelectedNoEvent(String value) {
		JToggleButton btn = buttons.get(value);
		if (btn != null) {
			btn.setSelected(true);
		}
	}
}
