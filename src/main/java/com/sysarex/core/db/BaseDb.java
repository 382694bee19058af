package com.sysarex.core.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import com.sysarex.lib.constants.SQPaths;
import com.sysarex.lib.db.DbBase;

/**
 * The program's settings (name/value) in the SQLite file settings.db of the settings folder.
 * _openDB/_closeDB keep one connection open across several calls; without it each call opens its own.
 */
public abstract class BaseDb extends DbBase {

	public static int totalOpened = 0;

	private Connection conn = null;

	public BaseDb() {
		super("Settings", "settings.db", SQPaths.settingsDirPath);
		initDatabase();
	}

	@Override
	protected void initDatabase() {
		boolean existed = isDbExist();
		try {
			sqlCommand("CREATE TABLE IF NOT EXISTS SETTINGS (NAME VARCHAR(255) PRIMARY KEY NOT NULL, VALUE TEXT)");
			if (!existed) {
				createInitialDb();
			}
			updateFromPreviousVersion();
		} catch (Exception e) {
			Log.error("DB error:", e);
		}
	}

	protected abstract void createInitialDb();

	public abstract void updateFromPreviousVersion();

	/** opens the connection; true if this call opened it (the caller then closes it) */
	public synchronized boolean _openDB() {
		if (conn != null) {
			return false;
		}
		try {
			conn = getConnection();
			totalOpened++;
			return true;
		} catch (SQLException e) {
			Log.error("Cannot open settings DB", e);
			return false;
		}
	}

	public synchronized void _closeDB() {
		close(conn);
		conn = null;
	}

	public String getSetting(String name) {
		return getSetting(name, null);
	}

	public synchronized String getSetting(String name, String defaultValue) {
		boolean opened = _openDB();
		try (PreparedStatement stat = conn.prepareStatement("SELECT VALUE FROM SETTINGS WHERE NAME=?")) {
			stat.setString(1, name);
			try (ResultSet rs = stat.executeQuery()) {
				return rs.next() ? rs.getString(1) : defaultValue;
			}
		} catch (Exception e) {
			Log.error("DB error:", e);
			return defaultValue;
		} finally {
			if (opened) _closeDB();
		}
	}

	public void setSetting(String name, String value) {
		execute("INSERT OR REPLACE INTO SETTINGS (NAME, VALUE) VALUES (?,?)", name, value);
	}

	public void deleteSetting(String name) {
		execute("DELETE FROM SETTINGS WHERE NAME=?", name);
	}

	private synchronized void execute(String sql, String... params) {
		boolean opened = _openDB();
		try (PreparedStatement stat = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				stat.setString(i + 1, params[i]);
			}
			stat.executeUpdate();
		} catch (Exception e) {
			Log.error("DB error:", e);
		} finally {
			if (opened) _closeDB();
		}
	}
}
