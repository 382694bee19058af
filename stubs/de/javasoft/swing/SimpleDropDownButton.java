// Stand-in for Synthetica Addons' de.javasoft.swing.SimpleDropDownButton (commercial, served by no registry):
// a button with a text (the Portfolio Master builder keeps it hidden).
package de.javasoft.swing;

import javax.swing.JButton;

public class SimpleDropDownButton extends JButton {

	public SimpleDropDownButton(String text) {
		super(text);
	}
}
