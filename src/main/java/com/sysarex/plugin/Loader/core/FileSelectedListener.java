/*
 * Callback receiving the chosen files and whether advanced options were ticked.
 */
package com.sysarex.plugin.Loader.core;

import java.io.File;

public interface FileSelectedListener {
	
	public void fileSelected(File[] files, boolean showAdvancedPanel);
}
