package com.sysarex.lib.loader;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Progress of one loader plugin reading one file: the label shows the loader and its current task,
 * the bar the part of the file read so far.
 */
public class LoaderProgress extends JProgressBar {

	public JLabel lblTask = null;

	private String loaderText = "";
	private long totalLength = 0;
	private long readLength = 0;

	public LoaderProgress() {
		super(0, 100);
	}

	public void reset() {
		totalLength = 0;
		readLength = 0;
		loaderText = "";
		setValue(0);
		showText("");
	}

	public void printLoader(String text) {
		loaderText = text;
		showText(text);
	}

	public void printTask(String task) {
		showText(loaderText.isEmpty() ? task : loaderText + " - " + task);
	}

	public void setTotalLength(long length) {
		totalLength = length;
		readLength = 0;
		setValue(0);
	}

	public void increaseReadLength(int length) {
		readLength += length;
		if (totalLength > 0)
			setValue((int) Math.min(100, readLength * 100 / totalLength));
	}

	private void showText(String text) {
		if (lblTask != null)
			SwingUtilities.invokeLater(() -> lblTask.setText(text));
	}
}
