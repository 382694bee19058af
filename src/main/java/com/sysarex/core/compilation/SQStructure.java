package com.sysarex.core.compilation;

import java.io.File;

import com.sysarex.lib.app.MainApp;

/**
 * Layout of the data folder (the running app's data path, else the working folder).
 */
public class SQStructure {

	public static String DATA_PATH = dataPath();
	public static String INTERNAL_DIR_PATH = DATA_PATH + "internal/";
	public static String LAST_UPDATE_PATH = INTERNAL_DIR_PATH + "last_update.txt";
	public static String USER_EXTEND = DATA_PATH + "user/extend/";
	public static String SNIPPETS_DIR_PATH = USER_EXTEND + "Snippets/";
	public static String SNIPPETS_JAR_PATH = INTERNAL_DIR_PATH + "snippets.jar";
	/** built-in snippet sources that SynchronizeSources copies to the user folder */
	public static String INTERNAL_SNIPPETS_PATH = INTERNAL_DIR_PATH + "snippets/";

	private static String dataPath() {
		try {
			return MainApp.getDataPath();
		} catch (NullPointerException e) {
			// no app added (a web plugin or a test): the working folder
			return new File("").getAbsolutePath() + File.separator;
		}
	}
}
