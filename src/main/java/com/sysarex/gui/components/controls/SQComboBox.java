package com.sysarex.gui.components.controls;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

/**
 * Combo box of strings that tells its SQComponentListener about user changes (the *NoEvent methods don't)
 */
public class SQComboBox extends JComboBox<String> {

	private boolean silent = false;

	public SQComboBox(final String actionKey, final SQComponentListener listener) {
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!silent) {
					listener.componentChanged(actionKey);
				}
			}
		});
	}

	public String getSelectedValue() {
		return (String) getSelectedItem();
	}

	public void setSelectedNoEvent(String value) {
		silent = true;
		setSelectedItem(value);
		silent = false;
	}

	public void removeAllItemsNoEvent() {
		silent = true;
		removeAllItems();
		silent = false;
	}

	public void addItemNoEvent(String value) {
		silent = true;
		addItem(value);
		silent = false;
	}
}
