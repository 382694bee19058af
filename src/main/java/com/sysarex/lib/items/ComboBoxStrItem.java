package com.sysarex.lib.items;

/**
 * Combo box item: a string value shown by its label
 */
public class ComboBoxStrItem {

	public String value;
	public String label;

	public ComboBoxStrItem(String value, String label) {
		this.value = value;
		this.label = label;
	}

	@Override
	public String toString() {
		return label;
	}
}
