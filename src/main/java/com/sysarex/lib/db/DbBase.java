package com.sysarex.lib.db;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An SQLite database file (sqlite-jdbc); subclasses create their tables in initDatabase().
 */
public abstract class DbBase {

	protected static final Logger Log = LoggerFactory.getLogger("DbBase");

	protected final File dbFile;

	public DbBase(String name, String fileName, String directoryPath) {
		this.dbFile = new File(directoryPath, fileName);
	}

	protected abstract void initDatabase();

	/** true if the database file exists; otherwise makes its folder so it can be created */
	public boolean isDbExist() {
		if (dbFile.exists()) {
			return true;
		}
		dbFile.getAbsoluteFile().getParentFile().mkdirs();
		return false;
	}

	public Connection getConnection() throws SQLException {
		return DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
	}

	public void sqlCommand(String sql) throws SQLException {
		try (Connection conn = getConnection(); Statement stat = conn.createStatement()) {
			stat.executeUpdate(sql);
		}
	}

	public boolean columnExists(String table, String column) throws SQLException {
		try (Connection conn = getConnection(); ResultSet rs = conn.getMetaData().getColumns(null, null, table, column)) {
			return rs.next();
		}
	}

	public static void close(AutoCloseable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {
				Log.error("DB close error", e);
			}
		}
	}
}
