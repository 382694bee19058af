/*
 * Loads a trade or report file by trying every registered loader plugin whose extensions match the
 * file, keeping the first result that is not null. It can then pause so the user can adjust
 * advanced settings and symbol values in a dialog before the chosen plugin finishes the load.
 * preloadFile fills the shared fields (result, plugin used, advanced settings, error text),
 * finishLoad depends on them, and loadFile runs both with the optional pause in between. The pause
 * and cancel flags are volatile so that a change made by another thread is seen by the polling
 * loop. The same operations are also available by name through call.
 */
package com.sysarex.plugin.Loader.core;

import com.sysarex.futurelib.backtester.SymbolsTable;
import com.sysarex.lib.files.RecentFilesAndPaths;
import com.sysarex.lib.loader.AdvancedLoadSettings;
import com.sysarex.lib.loader.LoadCache;
import com.sysarex.lib.loader.LoaderProgress;
import com.sysarex.lib.plugin.SQPluginManager;
import com.sysarex.lib.results.SQResultsGroup;
import com.sysarex.lib.scripter.ProgramInterface;
import com.sysarex.lib.scripter.ProgramMethodDoesntExistException;
import com.sysarex.lib.utils.SQUtils;
import com.sysarex.plugin.Loader.EAALoaderAdvancedPanel;
import com.sysarex.plugin.Loader.EAALoaderPlugin;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportLoader implements ProgramInterface {

	public static final Logger Log = LoggerFactory.getLogger("ReportLoader");

	private ArrayList<EAALoaderPlugin> loaderPlugins;
	
	/**
	 * When true, the advanced panel is offered even if no symbol info was recognized from orders.
	 */
	private boolean showAdvancedPanel = false;
	
	/**
	 * Optional; while null, no panel is shown and loadFile does not pause.
	 */
	private ReportLoaderDialog loadDialog = null;
	private volatile boolean pauseTask = false;
	private volatile boolean taskCancelled = false;
	
	private EAALoaderPlugin pluginLoaderUsed = null;
	private SQResultsGroup loadedStrategyResult;
	private String loadingErrorMessages = null;
	private EditableSymbolsTable editableSymbolsTable;
	private String loadedFilePath;
	private AdvancedLoadSettings advancedLoadSettings;
	private LoaderProgress progressBar = null;

	public ReportLoader() {
	    // Plugins are fetched once here and reused by every load, and are also exposed through
	    // getRegisteredLoaderPlugins.
	    loaderPlugins = SQPluginManager.getPlugins(EAALoaderPlugin.class);			
	}

	/**
	 * Method for loading the file selected by user.
	 * @param filePath  path to trade or report file
	 * @return loaded strategy result
	 * @throws Exception 
	 */
	public SQResultsGroup loadFile(String filePath) throws Exception {
		if (loadDialog != null) {
			loadDialog.displayContinueButton(false);
		}
		
		preloadFile(filePath);
		
		// Reports the messages collected from failed plugins, or a generic message when no plugin
		// threw.
		if(loadedStrategyResult == null) {
			if(loadingErrorMessages != null) {
				throw new Exception(loadingErrorMessages);
			}
			else {
				throw new Exception("No plugin loader was able to recognize file '"+filePath+"'");
			}
		}

		EAALoaderAdvancedPanel advancedPanel;
		editableSymbolsTable = null;
		boolean isAdvancedWindowShown = false;
		
		// The panel needs an advanced panel from the plugin and a dialog; if either is missing,
		// nothing is shown and the pause below returns at once.
		if (showAdvancedPanel || loadedStrategyResult.getSymbolsTable().containsInfoRecognizedFromOrders()) {
			advancedPanel = pluginLoaderUsed.getAdvancedPanel(loadedStrategyResult);
			if (advancedPanel != null && loadDialog != null) {
				loadDialog.displayAdvancedPanel(advancedPanel);				
				// Built over the loaded result's own SymbolsTable, so its loadSettings edits that
				// result's SymbolInfo objects directly.
				editableSymbolsTable = new EditableSymbolsTable(loadedStrategyResult.getSymbolsTable());				
				loadDialog.displaySymbolsTable(editableSymbolsTable);
				isAdvancedWindowShown = true;
			}
		}
		else {
			advancedPanel = null;
		}
		
		// Blocks only when the window was shown, until some other thread calls pauseTask(false).
		pauseTask(isAdvancedWindowShown);
		// Cancellation is checked after the pause and discards the preloaded result.
		if(taskCancelled) {
			loadedStrategyResult = null;
			return null;
		}
		
		// The panel writes the user's choices into advancedLoadSettings before finishLoad passes
		// them to the plugin.
		if (advancedPanel != null) {
			advancedPanel.loadSettings(advancedLoadSettings);
		}
			
		return finishLoad();
	}
	
	
	/**
	 * Applies any edited symbol values, lets the plugin that produced the result finish it with
	 * the advanced settings, and records the path as recently loaded only after that succeeds.
	 */
	public SQResultsGroup finishLoad() throws Exception {
		if(loadedStrategyResult == null) {
			if(loadingErrorMessages != null) {
				throw new Exception(loadingErrorMessages);
			}
			else {
				throw new Exception("No plugin loader was able to recognize file '"+loadedFilePath+"'");
			}
		}

		if (editableSymbolsTable != null) {
			editableSymbolsTable.loadSettings();
		}
		
		loadedStrategyResult = pluginLoaderUsed.finishLoad(loadedStrategyResult, advancedLoadSettings);
		
		RecentFilesAndPaths.addToRecentlyLoaded(loadedFilePath);
		
		return loadedStrategyResult;
	}
	
	
	
	/**
	 * Resets the shared state, then walks the plugins in list order and compares each declared
	 * extension with the file's extension, ignoring case, so "htm" matches "report.HTM". The first
	 * plugin whose load returns a result that is not null wins and ends the method. Plugins that
	 * throw add a line to loadingErrorMessages; plugins that return null add nothing.
	 */
	public void preloadFile(String filePath) {
		
		loadedStrategyResult = null;
		loadingErrorMessages = null;
		pluginLoaderUsed = null;
		loadedFilePath = filePath;
		
		String extension = SQUtils.getExtension(filePath);
		
		int loadersCount = 0;
		// One cache is shared by every plugin attempt for this file.
		LoadCache loadCache = new LoadCache();

		for (EAALoaderPlugin loaderPlugin : loaderPlugins) {
			Log.debug("Checking extensions for plugin: '"+SQPluginManager.getPluginName(loaderPlugin)+"'");
			String[] pluginExtensions = loaderPlugin.getFileExtensions();
			if (pluginExtensions == null || pluginExtensions.length <= 0) {
				continue;
			}	

			for (int i = 0; i < pluginExtensions.length; i++) {
				
				// Cancellation is checked before each extension comparison, so the current load
				// attempt always runs to its end.
				if (taskCancelled) {
					return;
				}
				
				if (pluginExtensions[i].equalsIgnoreCase(extension)) {
					
					SQResultsGroup strategyResult;
					String pluginName = SQPluginManager.getPluginName(loaderPlugin);

					try {
						Log.debug("Trying to load report with: '"+pluginName+"'");
						
						loadersCount++;
						
						loaderPlugin.init();
						
						if (progressBar != null) {
							progressBar.reset();
							progressBar.printLoader("Trying to load using "+pluginName);
						}
						
						loaderPlugin.setProgressBar(progressBar);
						strategyResult = loaderPlugin.load(filePath, loadCache);
						if (strategyResult == null) {
							Log.debug(" - Load using '"+pluginName+"' failed.");
						}
						else {
							Log.debug(" - Load using '"+pluginName+"' was successful.");
							if (progressBar != null) {
								progressBar.setValue(100);
							}							
							loadedStrategyResult = strategyResult;
							// Clears error lines from earlier failed plugins, since a later plugin
							// succeeded.
							loadingErrorMessages = null;
							pluginLoaderUsed = loaderPlugin;
							loadedStrategyResult.set("PluginLoaderName", pluginName);
							
							advancedLoadSettings = pluginLoaderUsed.getAdvancedLoadSettings();
							
							// A missing or non-positive deposit becomes 10000 in both the
							// Portfolio settings and the advanced settings; for example, a report
							// with a deposit of 0 ends up with 10000 in each.
							double initialDeposit = loadedStrategyResult.getResult("Portfolio").getSettings().getDouble("InitialDeposit", 0);
							if (initialDeposit <= 0) {
								initialDeposit = 10000;
								loadedStrategyResult.getResult("Portfolio").getSettings().set("InitialDeposit", 10000);
							}
							
							advancedLoadSettings.set("InitialDeposit", initialDeposit);
							
							return;
						}
						
					} catch (Exception e) {
						Log.debug(" - Load using '"+pluginName+"' failed with exception: "+e.getMessage());
						
						if (loadingErrorMessages==null) {
							// Each failure adds one line of the form "- error loading using
							// <plugin> - <message>".
							loadingErrorMessages = "- error loading using "+pluginName+" - "+e.getMessage()+"\n";
						}
						else {
							loadingErrorMessages += "- error loading using "+pluginName+" - "+e.getMessage()+"\n";
						}
					}
					
				}
				
			} // for each extension
			
		} // foreach plugin

	}
	
	

	public void setShowAdvancedPanel(boolean showAdvancedPanel) {
		this.showAdvancedPanel = showAdvancedPanel;
	}
	
	public void setLoadDialog(ReportLoaderDialog loadDialog) {
		this.loadDialog = loadDialog;
	}

	public ArrayList<EAALoaderPlugin> getRegisteredLoaderPlugins() {
		return loaderPlugins;
	}
	
	public void setTaskCancelled(boolean cancelled) {
		this.taskCancelled = cancelled;
	}
	
	public boolean isTaskCanceled(){
		return this.taskCancelled;
	}

	/**
	 * Polls every 50 ms while the flag is set and ignores interrupts. setTaskCancelled alone does
	 * not end the wait; another thread has to call pauseTask(false).
	 */
	public void pauseTask(boolean pause){
		this.pauseTask = pause;
		while (pauseTask) {
	        try { 
	        	Thread.sleep(50); 
			} catch (InterruptedException e) {}
		}
	}

	
	/**
	 * Returns null until a preload has succeeded.
	 */
	public SymbolsTable getSymbolsTable() {
		if (loadedStrategyResult == null) {
			return null;
		}
		return loadedStrategyResult.getSymbolsTable();
	}

	public AdvancedLoadSettings getAdvancedLoadSettings() {
		if (pluginLoaderUsed == null) {
			return null;
		}
		return pluginLoaderUsed.getAdvancedLoadSettings();
	}

	
	/**
	 * Dispatches by method name, casting arg to String for the two load methods; any other name
	 * throws ProgramMethodDoesntExistException.
	 */
	@Override
	public Object call(String method, Object arg) throws Exception {
		switch (method) {
		case "loadFile":
			return loadFile((String)arg);
		case "preloadFile":
			preloadFile((String)arg);
			return null;
		case "getAdvancedLoadSettings":
			return getAdvancedLoadSettings();
		case "finishLoad":
			return finishLoad();
		case "getSymbolsTable":
			return getSymbolsTable();
		}

		throw new ProgramMethodDoesntExistException(method);
	}


	/**
	 * Optional; a null bar is still handed to each plugin, and preloadFile skips its own reset and
	 * print calls.
	 */
	public void setProgressBar(LoaderProgress progressBar) {
		this.progressBar  = progressBar;
	}
	
	
}
