/*
 * Loads a report file by trying each registered EAALoaderPlugin whose declared extensions match
 * the file, keeping the first non-null result and the plugin that produced it. preloadFile picks
 * the plugin and result. finishLoad applies symbol edits and hands the result back to that plugin.
 * loadFile runs both steps and can pause between them while an advanced panel is shown in the
 * dialog. Fields carry the state between steps, and the volatile pause and cancel flags let
 * another thread resume or abort a waiting load.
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
	
	private boolean showAdvancedPanel = false;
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
		
		loaderPlugins = SQPluginManager.getPlugins(EAALoaderPlugin.class);
	}

	public SQResultsGroup loadFile(String filePath) throws Exception {
		
		if (loadDialog != null)
			loadDialog.displayContinueButton(false);
		
		preloadFile(filePath);
		
		// Collected plugin errors take precedence over the generic no-match message.
		if (loadedStrategyResult == null) {
			
			if (loadingErrorMessages != null)
				throw new Exception(loadingErrorMessages);
			
			throw new Exception("No plugin loader was able to recognize file '" + filePath + "'");
		}
		
		EAALoaderAdvancedPanel advancedPanel = null;
		editableSymbolsTable = null;
		// Local flag, separate from the field, that decides whether to block below; it is set only
		// when an advanced panel is actually shown.
		boolean pauseTask = false;
		
		if (showAdvancedPanel || loadedStrategyResult.getSymbolsTable().containsInfoRecognizedFromOrders()) {
			
			advancedPanel = pluginLoaderUsed.getAdvancedPanel(loadedStrategyResult);
			if (advancedPanel != null && loadDialog != null) {
			
				loadDialog.displayAdvancedPanel(advancedPanel);
				editableSymbolsTable = new EditableSymbolsTable(loadedStrategyResult.getSymbolsTable());
				loadDialog.displaySymbolsTable(editableSymbolsTable);
				
				pauseTask = true;
			}
		}
		
		// With false this returns at once. With true it blocks until another thread calls
		// pauseTask(false); cancelling alone does not release it.
		pauseTask(pauseTask);
		
		// Checked after resuming, so an abort chosen during the pause discards the preloaded
		// result.
		if (taskCancelled) {
			loadedStrategyResult = null;
			return null;
		}
		
		// Hands advancedLoadSettings to the panel only after the pause, once the user is done with
		// it.
		if (advancedPanel != null)
			advancedPanel.loadSettings(advancedLoadSettings);
		
		return finishLoad();
	}
	
	/**
	 * Repeats the null check because it can be called on its own after preloadFile. Symbol edits
	 * reach the SymbolInfo objects before the plugin's finishLoad sees the result, and the file
	 * joins the recent list only on success.
	 */
	public SQResultsGroup finishLoad() throws Exception  {
		
		if (loadedStrategyResult == null) {
			
			if (loadingErrorMessages != null)
				throw new Exception(loadingErrorMessages);
			
			throw new Exception("No plugin loader was able to recognize file '" + loadedFilePath + "'");
		}
		
		if (editableSymbolsTable != null)
			editableSymbolsTable.loadSettings();
		
		loadedStrategyResult = pluginLoaderUsed.finishLoad(loadedStrategyResult, advancedLoadSettings);
		
		RecentFilesAndPaths.addToRecentlyLoaded(loadedFilePath);		
		return loadedStrategyResult;
	}

	/**
	 * Resets the shared state, then walks plugins in registration order and compares their
	 * extensions case-insensitively. A cancel is noticed before each extension check, and all
	 * attempts share one LoadCache.
	 */
	public void preloadFile(String filePath) {
	
		loadedStrategyResult = null;
		loadingErrorMessages = null;
		pluginLoaderUsed = null;
		loadedFilePath = filePath;
		
		String extension = SQUtils.getExtension(filePath);
		int countLoadsTried = 0;
		
		LoadCache cache = new LoadCache();
		
		for (EAALoaderPlugin eaaLoaderPlugin : loaderPlugins) {
			
			Log.debug("Checking extensions for plugin: '" + SQPluginManager.getPluginName(eaaLoaderPlugin) + "'");
			
			String[] availablePluginExtensions = eaaLoaderPlugin.getFileExtensions();
			if (availablePluginExtensions == null || availablePluginExtensions.length <= 0)
				continue;
			
			for (int i = 0; i < availablePluginExtensions.length; i++) {
				
				if (taskCancelled)
					return;
				
				if (availablePluginExtensions[i].equalsIgnoreCase(extension)) {
					
					String pluginName = SQPluginManager.getPluginName(eaaLoaderPlugin);
					
					try {
						Log.debug("Trying to load report with: '" + pluginName + "'");
						countLoadsTried++;
						
						eaaLoaderPlugin.init();
						
						if (progressBar != null) {
							progressBar.reset();
							progressBar.printLoader("Trying to load using " + pluginName);
						}
						eaaLoaderPlugin.setProgressBar(progressBar);
						
						SQResultsGroup result = eaaLoaderPlugin.load(filePath, cache);
						
						// A null result means the plugin declined, so the loop moves on without
						// recording an error.
						if (result == null) {
							Log.debug(" - Load using '" + pluginName + "' failed.");
							continue;
						}
						
						Log.debug(" - Load using '" + pluginName + "' was successful.");
						if (progressBar != null)
							progressBar.setValue(100);
						
						loadedStrategyResult = result;
						// Success discards messages from earlier failed plugins.
						loadingErrorMessages = null;
						pluginLoaderUsed = eaaLoaderPlugin;
						
						result.set("PluginLoaderName", pluginName);
						
						advancedLoadSettings = pluginLoaderUsed.getAdvancedLoadSettings();
						double initialDeposit = loadedStrategyResult.getResult("Portfolio").getSettings().getDouble("InitialDeposit", 0);
						// A missing or non-positive deposit becomes 10,000 in both the portfolio
						// settings and the advanced settings: 0 gives 10,000, while 5,000 is kept.
						if (initialDeposit <= 0) {
							initialDeposit = 10_000;
							loadedStrategyResult.getResult("Portfolio").getSettings().set("InitialDeposit", 10_000);
						}
						advancedLoadSettings.set("InitialDeposit", initialDeposit);
						
						return;
						
					} catch (Exception e) {

						Log.debug(" - Load using '" + pluginName + "' failed with exception: " + e.getMessage(), e);
						
						// Each failure adds one line, so two failing plugins yield a two-line
						// message that loadFile or finishLoad later throws.
						if (loadingErrorMessages == null)
							loadingErrorMessages = "- error loading using " + pluginName + " - " + e.getMessage() + "\n";
						else
							loadingErrorMessages += "- error loading using " + pluginName + " - " + e.getMessage() + "\n";
					}
					
				}
        	}
		}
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

	public void setTaskCancelled(boolean cancelTask) {
		
		taskCancelled = cancelTask;
	}
	
	public boolean isTaskCanceled() {
		
		return taskCancelled;
	}
	
	/**
	 * Polls every 50 ms and ignores interrupts, so only clearing the flag ends the wait; it must
	 * run on a thread other than the one expected to clear it.
	 */
	public void pauseTask(boolean pause) {
		
		pauseTask = pause;
		
		while (pauseTask) {
			
			try { Thread.sleep(50); } 
			catch (InterruptedException e) { }
		}
	}

	public SymbolsTable getSymbolsTable() {
		
		if (loadedStrategyResult == null)
			return null;
		
		return loadedStrategyResult.getSymbolsTable();
	}
	
	/**
	 * Asks the plugin again rather than returning the advancedLoadSettings field.
	 */
	public AdvancedLoadSettings getAdvancedLoadSettings() {
		
		if (pluginLoaderUsed == null)
			return null;
		
		return pluginLoaderUsed.getAdvancedLoadSettings();
	}

	@Override
	public Object call(String methodName, Object parameters) throws Exception {
		
		// loadFile and preloadFile expect a String path as parameters; unknown names fall through
		// to the exception.
		switch(methodName) {
		case "loadFile":
			return loadFile((String)parameters);
		case "preloadFile": 
			preloadFile((String)parameters);
			return null;
		case "finishLoad": return finishLoad();
		case "getSymbolsTable": return getSymbolsTable();
		case "getAdvancedLoadSettings": return getAdvancedLoadSettings();
		}
		
		throw new ProgramMethodDoesntExistException(methodName);
	}

	public void setProgressBar(LoaderProgress progressBar) {
		this.progressBar = progressBar;
	}
	
}
