/*
 * Defines the key names for the genetic builder's settings, and builds the settings object either
 * empty or from a file passed on to the SQPluginSettings constructor.
 */
package com.sysarex.plugin.PortfolioMaster.impl.AutomaticBuilder.genetic;

import com.sysarex.lib.plugins.SQPluginSettings;

import java.io.File;

public class PMGeneticSettings extends SQPluginSettings {
	
	// static final: genetic settings keys
	public static final String KEY_POPULATIONS = "populations";
	public static final String KEY_GENERATIONS = "generations";
	public static final String KEY_RUN_CONTINUALLY = "runContinually";
	public static final String KEY_RESTART_AFTER_STAGNATION = "restartAfterStagnation";
	public static final String KEY_GENERATION_LIMIT = "generationLimit";
	public static final String KEY_NUMBER_OF_POSSIBLE_PORTFOLIOS = "numberOfPossiblePortfolios"; // this is used by GUI when recommended settings are loaded
	
	/**
	 * Adds nothing to the superclass no-argument constructor, so no key is set here.
	 */
	public PMGeneticSettings() {
		
	}
	
	/**
	 * Any exception the superclass raises for the file reaches the caller unchanged.
	 */
	public PMGeneticSettings(File settingsFile) throws Exception {
		super(settingsFile);
	}
	
}
