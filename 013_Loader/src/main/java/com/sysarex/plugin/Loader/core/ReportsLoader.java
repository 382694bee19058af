/*
 * A singleton that starts report imports. The no-argument importReports opens a modal chooser
 * panel with this object as its listener, and the chooser reports the picked files through
 * fileSelected. The other import methods skip the chooser and always ask for the advanced panel.
 * Every import creates a new modal loader dialog.
 */
package com.sysarex.plugin.Loader.core;

import com.sysarex.core.gui.windows.common.JCommonDialog;
import com.sysarex.lib.app.MainApp;
import com.sysarex.lib.plugin.SQPluginManager;
import com.sysarex.plugin.Loader.EAALoaderPlugin;

import java.io.File;

public class ReportsLoader implements FileSelectedListener {

	/**
	 * Replaced on each import and not read back here.
	 */
	private static ReportLoaderDialog loadDialog = null;
    
    private static final ReportsLoader instance = new ReportsLoader();
	
    public static ReportsLoader getInstance() {
    	return instance;
    }
    
    /**
     * Show dialog to select multiple report file(s) to load
     */
	public void importReports() {
		selectFiles();
    }

    /**
     * Import single file automatically
     */
    public void importReport(File file) {
    	
    	if (file == null)
    		return;

    	// Passing true means single-file imports always show the advanced panel.
    	_importReports(new File[] {file}, true);        
    }

    /**
     * Import multiple files automatically
     */
    public void importReports(File[] files) {
    
    	// Empty or null input returns without opening a dialog.
    	if (files == null || files.length == 0)
    		return;
    	
		_importReports(files, true);
    }
    
	@Override
	public void fileSelected(File[] files, boolean showAdvancedPanel) {
		
		if (files == null || files.length == 0)
			return;
		
		_importReports(files, showAdvancedPanel);
	}

    
	private void _importReports(File[] files, boolean showAdvanced) {
    	loadDialog = new ReportLoaderDialog(files, showAdvanced);
		// Blocks until the worker finishes and the dialog disposes itself.
		loadDialog.setVisible(true);
    }
	
	
	private void selectFiles() {

		// The chooser gets this listener and the loaded EAALoaderPlugin plugins, and calls
		// fileSelected with the chosen files.
		AdvancedFileChooserPanel panel = new AdvancedFileChooserPanel(this, SQPluginManager.getPlugins(EAALoaderPlugin.class));
		
		JCommonDialog dlg = new JCommonDialog(panel, MainApp.getFrame(), true, "Open", 720, 420);
		dlg.setVisible(true);					
		
	}
	
}
