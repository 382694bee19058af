package com.sysarex.core.gui.panels;

/**
 * Position, size and state of a frame
 */
public class FrameDef {

	public int x;
	public int y;
	public int width;
	public int height;
	public int state;
}
