package com.sysarex.core.gui.panels;

import com.sysarex.lib.app.MainApp;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Splash window shown while the application starts. The progress bar's maximum is the number of
 * steps the previous start drew (stored in the settings DB by setMaxValueToDB).
 */
public class SQSplashScreen extends JWindow {

	public static final Logger Log = LoggerFactory.getLogger("SQSplashScreen");

	private static final String SQL_MAX_VALUE = "splashMaxValue";
	private static SQSplashScreen instance;

	private final JLabel lblProgress = new JLabel(" ");
	private final JProgressBar progressBar = new JProgressBar();
	private int steps = 0;

	public SQSplashScreen() {
		instance = this;
		JPanel panel = new JPanel(new BorderLayout(0, 10));
		panel.setBackground(Color.white);
		panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.gray), BorderFactory.createEmptyBorder(30, 20, 15, 20)));
		JLabel lblTitle = new JLabel("Quant Analyzer", SwingConstants.CENTER);
		lblTitle.setFont(lblTitle.getFont().deriveFont(Font.BOLD, 26f));
		panel.add(lblTitle, BorderLayout.NORTH);
		panel.add(lblProgress, BorderLayout.CENTER);
		progressBar.setMaximum(readMaxValue());
		panel.add(progressBar, BorderLayout.SOUTH);
		setContentPane(panel);
		setSize(420, 160);
		setLocationRelativeTo(null);
		setVisible(true);
	}

	private int readMaxValue() {
		try {
			return Integer.parseInt(MainApp.getDb().getSetting(SQL_MAX_VALUE, "10"));
		} catch (Exception e) {
			Log.error("Exc.", e);
			return 10;
		}
	}

	public void drawProgress(final String text) {
		Log.info("Splash: " + text);
		final int value = ++steps;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				lblProgress.setText(text);
				if (value > progressBar.getMaximum()) {
					progressBar.setMaximum(value);
				}
				progressBar.setValue(value);
			}
		});
	}

	/**
	 * The start is over: stores the number of steps drawn for the next start and closes the splash
	 */
	public static void setMaxValueToDB() {
		if (instance == null) {
			return;
		}
		MainApp.getDb().setSetting(SQL_MAX_VALUE, String.valueOf(instance.steps));
		instance.dispose();
		instance = null;
	}
}
