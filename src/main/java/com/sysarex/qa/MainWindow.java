/*
 * Creates the MainFrame, subscribes it to global change events and places it at (100,100) with a
 * size of 1172x800; init then makes it visible.
 */
package com.sysarex.qa;

import com.sysarex.core.gui.panels.FrameDef;
import com.sysarex.lib.plugins.SQGlobalEvents;

import java.awt.Dimension;
import java.awt.Point;

import javax.swing.JFrame;

public class MainWindow {
	
	public MainFrame frame;

	public MainWindow() {
		initialize();
	}

	private void initialize() {
		
		frame = new MainFrame();
		
		SQGlobalEvents.getInstance().addChangeListener(frame);
		
		frame.setBounds(100, 100, 1172, 800);
		
		// Closing is left to the frame's windowClosing listener, so the exit confirmation in
		// exitProgram decides whether the application ends.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    }
	
	public void init() {
		frame.setVisible(true);
	}

	public MainFrame getFrame() {
		return frame;
	}

	/**
	 * Captures the frame's location, size and extended state into a new FrameDef.
	 */
	public void onWindowClosing() {

		FrameDef frameDef = new FrameDef();

		Point p = frame.getLocation();
		frameDef.x = p.x;
		frameDef.y = p.y;

		Dimension d = frame.getSize();
		frameDef.width = d.width;
		frameDef.height = d.height;

		frameDef.state = frame.getExtendedState();
	}	
}
