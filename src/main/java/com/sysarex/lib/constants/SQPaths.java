package com.sysarex.lib.constants;

import com.sysarex.core.compilation.SQStructure;

/**
 * Folders of the data folder used by the web plugins.
 */
public class SQPaths {

	public static String settingsDirPath = SQStructure.DATA_PATH + "settings/";
	public static String projectsDirPath = SQStructure.DATA_PATH + "user/projects/";
}
