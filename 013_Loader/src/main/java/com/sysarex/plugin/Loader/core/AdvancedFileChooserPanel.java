/*
 * Embeds a multi-selection file chooser, with its own buttons hidden, in a panel with an "Advanced
 * options" checkbox. It hands the chosen files and the checkbox state to a FileSelectedListener.
 * The file filter is the union of the extensions declared by the registered loader plugins. The
 * starting directory and the checkbox state are restored from stored settings and written back
 * when the user changes them or accepts files. A cancel action from the chooser only disposes the
 * dialog; every other chooser action goes through okPressed.
 */
package com.sysarex.plugin.Loader.core;

import com.sysarex.core.gui.windows.common.JCommonPanel;
import com.sysarex.lib.app.MainApp;
import com.sysarex.lib.files.RecentFilesAndPaths;
import com.sysarex.plugin.Loader.EAALoaderPlugin;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

public class AdvancedFileChooserPanel extends JCommonPanel {

	/**
	 * Settings key whose stored value is "1" when the checkbox is ticked and "0" otherwise.
	 */
	private static final String SQL_LOAD_ADVANCED_OPTIONS = "loadAdvancedOptions";
	private JFileChooser chooser;
	private FileSelectedListener listener;
	private JCheckBox advancedCbx;

	public AdvancedFileChooserPanel(FileSelectedListener listener, ArrayList<EAALoaderPlugin> registeredLoaderPlugins) {
		this.listener = listener;

		chooser = new JFileChooser();
	
		FileNameExtensionFilter filter  = initializeFileExtensionsFilter(registeredLoaderPlugins);
		if (filter != null) {
			chooser.setFileFilter(filter);
		}
		// With multi-selection on, the listener receives the whole getSelectedFiles array and not
		// just one file.
		chooser.setMultiSelectionEnabled(true);
		
	    chooser.addActionListener(new ActionListener() {
	      public void actionPerformed(ActionEvent e){
	        // Cancel closes the dialog without calling the listener, so the listener only ever
	        // hears about accepted selections.
	        if (JFileChooser.CANCEL_SELECTION.equals(e.getActionCommand())) getDialog().dispose(); else okPressed();
	      }
	    });
		
		// The "dirReportsLoad" path key is the same one okPressed writes, so each chooser opens
		// where the last accepted selection was made.
		File dirFile = new File(RecentFilesAndPaths.getPath("dirReportsLoad"));
	    chooser.setCurrentDirectory(dirFile);

	    // With the Open/Cancel buttons hidden, acceptance comes either from a chooser action such
	    // as double-clicking a file or from an outside call to the public okPressed.
	    chooser.setControlButtonsAreShown(false);

	    advancedCbx = new JCheckBox("Advanced options");
	    advancedCbx.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				advancedCbxChanged();
			}
	    });
	    
	    setLayout(new BorderLayout());
	    add(chooser, BorderLayout.CENTER);
	    add(advancedCbx, BorderLayout.SOUTH);
	    
	    // set loadAdvancedOptions checkbox state
	    boolean advancedChecked = MainApp.getDb().getSetting(SQL_LOAD_ADVANCED_OPTIONS, "0").equals("1");
	    // setSelected fires no ActionEvent, so restoring the state here does not trigger
	    // advancedCbxChanged and write the setting back.
	    advancedCbx.setSelected(advancedChecked);
	}
	
	/**
	 * Runs on every click, so the stored flag always matches the checkbox and the next panel opens
	 * in the same state.
	 */
	private void advancedCbxChanged() {
		// save state
		MainApp.getDb().setSetting(SQL_LOAD_ADVANCED_OPTIONS, advancedCbx.isSelected() ? "1" : "0");
	}

	/**
	 * Saves the directory only when there is a selection array, disposes the dialog, and then
	 * notifies the listener; the listener is called even when selectedFiles is null.
	 */
	public void okPressed() {
		File[] selectedFiles = chooser.getSelectedFiles();
		if (selectedFiles != null) {
			RecentFilesAndPaths.savePath("dirReportsLoad", chooser.getCurrentDirectory().getAbsolutePath());	
		}
		
		getDialog().dispose();
		listener.fileSelected(selectedFiles, advancedCbx.isSelected());
	}
	
	
	/**
	 * A HashSet removes duplicates, so plugins declaring {"csv","htm"} and {"csv"} produce a
	 * two-entry filter. Plugins returning null are skipped. When no extensions are found the
	 * method returns null, no filter is set, and all files are shown.
	 */
	private FileNameExtensionFilter initializeFileExtensionsFilter(ArrayList<EAALoaderPlugin> registeredLoaderPlugins) {
		
		HashSet<String> extentions = new HashSet<>();
		for (EAALoaderPlugin loaderPlugin : registeredLoaderPlugins) {
			String[] pluginExtensions = loaderPlugin.getFileExtensions();
			
			// skip plugins without extensions
			if (pluginExtensions == null) {
				continue;
			}
			
			for (int i=0; i < pluginExtensions.length; i++) {
				extentions.add(pluginExtensions[i]);
			}
		}
		
		// if extentions is empty, do not set any filter!
		if (extentions.size() == 0) {
			return null;
		}
		
		// initiate extensions array
		String[] extArray = new String[extentions.size()];
		// The array order follows HashSet iteration, which is unspecified; the filter only tests
		// membership, so the order does not matter.
		int i = 0;
		for (String ext : extentions) {
			extArray[i++] = ext;
		}

		
		return new FileNameExtensionFilter("Supported file types", extArray);
	}
	
	

		
}
