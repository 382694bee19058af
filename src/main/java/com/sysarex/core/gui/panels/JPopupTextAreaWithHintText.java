package com.sysarex.core.gui.panels;

import com.sysarex.lib.language.L;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.text.DefaultEditorKit;

/**
 * Text area with a Cut/Copy/Paste popup menu that shows a grey hint while it is empty
 */
public class JPopupTextAreaWithHintText extends JTextArea {

	private final String hint;

	public JPopupTextAreaWithHintText(String hint) {
		this.hint = hint;
		JPopupMenu popup = new JPopupMenu();
		popup.add(new DefaultEditorKit.CutAction()).setText(L.t("Cut"));
		popup.add(new DefaultEditorKit.CopyAction()).setText(L.t("Copy"));
		popup.add(new DefaultEditorKit.PasteAction()).setText(L.t("Paste"));
		setComponentPopupMenu(popup);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (getText().isEmpty() && hint != null) {
			Insets in = getInsets();
			g.setColor(Color.gray);
			g.drawString(hint, in.left + 2, in.top + g.getFontMetrics().getAscent());
		}
	}
}
