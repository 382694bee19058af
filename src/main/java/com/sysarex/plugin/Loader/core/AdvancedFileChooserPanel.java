/*
 * Embeds a file chooser without its own buttons in a panel with an "Advanced options" checkbox,
 * and passes the chosen files and the checkbox state to a FileSelectedListener. The extension
 * filter is the union of the extensions that the given loader plugins declare. The start directory
 * comes from the remembered "dirReportsLoad" path. The checkbox state is stored as a "0"/"1"
 * database setting. Approval closes the hosting dialog before the listener is called.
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

	// constants
	private static final String SQL_LOAD_ADVANCED_OPTIONS = "loadAdvancedOptions";

	private JFileChooser chooser;
	private FileSelectedListener listener;
	private JCheckBox advancedCbx;
	
	public AdvancedFileChooserPanel(FileSelectedListener listener, ArrayList<EAALoaderPlugin> eaaLoaders) {
		
		this.listener = listener;
		
		chooser = new JFileChooser();
		
		// set selectable extensions
		FileNameExtensionFilter filter = initializeFileExtensionsFilter(eaaLoaders);
		if (filter != null)
			chooser.setFileFilter(filter);
		
		chooser.setMultiSelectionEnabled(true);
		// Cancel only closes the dialog; every other action command from the chooser, such as
		// approving a file by double-click, goes through okPressed.
		chooser.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) { if (JFileChooser.CANCEL_SELECTION.equals(e.getActionCommand())) getDialog().dispose(); else okPressed(); }});
			
		File dir = new File(RecentFilesAndPaths.getPath("dirReportsLoad"));
		chooser.setCurrentDirectory(dir);
		// With the chooser's buttons hidden, approval comes only from the chooser's own action
		// events or an outside call to okPressed.
		chooser.setControlButtonsAreShown(false);
		
		
		advancedCbx = new JCheckBox("Advanced options");
		advancedCbx.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { advancedCbxChanged(); }});
		
		setLayout(new BorderLayout());
		add(chooser, BorderLayout.CENTER);
		add(advancedCbx, BorderLayout.SOUTH);
		
		// setSelected does not fire action events, so restoring the stored value here does not
		// write it back through advancedCbxChanged.
		advancedCbx.setSelected(MainApp.getDb().getSetting(SQL_LOAD_ADVANCED_OPTIONS, "0").equals("1"));
	}
	
	
	private void advancedCbxChanged() {

		MainApp.getDb().setSetting(SQL_LOAD_ADVANCED_OPTIONS, advancedCbx.isSelected() ? "1" : "0");
	}

	public void okPressed() {
		
		File[] files = chooser.getSelectedFiles();
		// The directory is remembered only when a selection array exists, but the listener is
		// notified either way.
		if (files != null)
			RecentFilesAndPaths.savePath("dirReportsLoad", chooser.getCurrentDirectory().getAbsolutePath());
		
		getDialog().dispose();
		
		listener.fileSelected(files, advancedCbx.isSelected());
	}


	/**
	 * Merges every plugin's extensions into a set, so duplicates collapse: {csv, htm} and {csv}
	 * give {csv, htm}, in set order. Returns null when no plugin lists any, because
	 * FileNameExtensionFilter rejects an empty array; the chooser then keeps its default filter.
	 */
	private FileNameExtensionFilter initializeFileExtensionsFilter(ArrayList<EAALoaderPlugin> eaaLoaders) {
		
		HashSet<String>allAvailableExtensions = new HashSet<String>();				
		for (EAALoaderPlugin eaaLoaderPlugin : eaaLoaders) {

			String[] availablePluginExtensions = eaaLoaderPlugin.getFileExtensions();
			if (availablePluginExtensions == null)
				continue;
			
			for (int i = 0; i < availablePluginExtensions.length; i++)
				allAvailableExtensions.add(availablePluginExtensions[i]);
		}
		
		if (allAvailableExtensions.size() == 0)
			return null;

		String[] extensionArray = new String[allAvailableExtensions.size()];
		int i = 0;
		for (String s : allAvailableExtensions)
			extensionArray[i++] = s;
		
		return new FileNameExtensionFilter("Supported file types", extensionArray);
	}
	

}
