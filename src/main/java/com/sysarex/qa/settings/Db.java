/*
 * Holds one shared database object. init must run before getInstance, which returns null until
 * then, and both overridden hooks do nothing.
 */
package com.sysarex.qa.settings;

import com.sysarex.core.db.BaseDb;

public class Db extends BaseDb {

	private static Db instance;

	public static Db getInstance() {
		return instance;
	}

	public static void init() {
		instance = new Db();
	}

	@Override
	protected void createInitialDb() {
	}

	@Override
	public void updateFromPreviousVersion() {
	}
}
