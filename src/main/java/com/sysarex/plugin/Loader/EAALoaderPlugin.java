package com.sysarex.plugin.Loader;

import com.sysarex.lib.loader.AdvancedLoadSettings;
import com.sysarex.lib.loader.LoadCache;
import com.sysarex.lib.loader.LoaderProgress;
import com.sysarex.lib.plugin.SQPlugin;
import com.sysarex.lib.results.SQResultsGroup;

/**
 * load returns the SQResultsGroup that getAdvancedPanel and finishLoad then take, so load comes
 * first. Both load and finishLoad declare throws Exception, so callers must handle any checked
 * exception; processException is the hook for those.
 */
public interface EAALoaderPlugin extends SQPlugin
{
	/**
	 * Return list of file extensions you can load..
	 */
	public String[] getFileExtensions();

	/**
	 * Load directory or file here. load() should create
	 * orders list, and add settings and this orders list 
	 * into results.
	 */
	public SQResultsGroup load(String importPath, LoadCache loadCache) throws Exception;
	
	/**
	 * Should return the advanced panel which will be shown on 
	 * load.
	 */
	public EAALoaderAdvancedPanel getAdvancedPanel(SQResultsGroup result);
	
	/**
	 * This method must compute all the statistic data, depending on the params
	 * chosen in the advanced panel, and finish all needed settings and stats
	 * into SQResultsGroup object.
	 *
	 */
	public SQResultsGroup finishLoad(SQResultsGroup strategyResults, AdvancedLoadSettings advancedLoadSettings) throws Exception;
	
	/** 
	 * Handles an exception that occurred during loading. */
	public boolean processException(Exception e);
	
	/**
	 * Returns the advanced load settings of this loader.
	 * */
	public AdvancedLoadSettings getAdvancedLoadSettings();
	
	/**
	 * In order to update loading progress, loader should have this to report it's progress
	 */
	public void setProgressBar(LoaderProgress loaderProgress);
}
