package com.sysarex.lib.items;

/**
 * Combo box item: an int value shown by its label
 */
public class ComboBoxIntItem {

	public int value;
	public String label;

	public ComboBoxIntItem(int value, String label) {
		this.value = value;
		this.label = label;
	}

	@Override
	public String toString() {
		return label;
	}
}
