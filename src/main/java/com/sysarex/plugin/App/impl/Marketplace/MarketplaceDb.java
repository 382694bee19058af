/*
 * Keeps a SQLite record of installed marketplace products, one row per slug, with the files,
 * created folders and imported blocks of each install. Callers reach it only through the
 * synchronized singleton from get(), and the table is set up once, in the constructor. Writes
 * throw their errors to the caller. Reads log errors and fall back to empty results, so a missing
 * or unreadable row looks the same as an install with nothing recorded.
 */
package com.sysarex.plugin.App.impl.Marketplace;

import com.sysarex.lib.constants.SQPaths;
import com.sysarex.lib.db.DbBase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MarketplaceDb extends DbBase {
    private static MarketplaceDb instance = null;

    /**
     * Synchronized so that concurrent first calls build only one instance, which means
     * initDatabase runs once per process.
     */
    public static synchronized MarketplaceDb get() {
        if (instance == null) {
            instance = new MarketplaceDb(SQPaths.settingsDirPath);
        }
        return instance;
    }

    private MarketplaceDb(String directoryPath) {
        super("MarketplaceDb", "marketplace.db", directoryPath);
        initDatabase();
    }

    @Override
    protected void initDatabase() {
        // The JDBC driver class has to be loaded before any statement runs, because every later
        // call gets its connection through getConnection.
        isDbExist();
        try {
            Class.forName("org.sqlite.JDBC");
            // CREATE TABLE IF NOT EXISTS leaves an existing table unchanged, so an
            // INSTALLED_PRODUCTS table that lacks CREATED_DIRS or IMPORTED_BLOCKS only gets them
            // from the ALTER steps below.
            String query = "CREATE TABLE IF NOT EXISTS INSTALLED_PRODUCTS ("
                    + "SLUG VARCHAR(255) PRIMARY KEY NOT NULL, TITLE VARCHAR(512), VERSION VARCHAR(64), "
                    + "FILE_NAME VARCHAR(512), SHA256 VARCHAR(64), INSTALLED_AT INTEGER NOT NULL, FILES TEXT, CREATED_DIRS TEXT, IMPORTED_BLOCKS TEXT)";
            sqlCommand(query);
            if (!columnExists("INSTALLED_PRODUCTS", "CREATED_DIRS")) {
                sqlCommand("ALTER TABLE INSTALLED_PRODUCTS ADD CREATED_DIRS TEXT");
            }
            if (!columnExists("INSTALLED_PRODUCTS", "IMPORTED_BLOCKS")) {
                sqlCommand("ALTER TABLE INSTALLED_PRODUCTS ADD IMPORTED_BLOCKS TEXT");
            }
            Log.debug("Marketplace database created successfully");
        } catch (Exception e) {
            Log.error("DB error:", e);
        }
    }
    
    /**
     * SLUG is the primary key, so installing the same slug again replaces the whole row. SQLite's
     * REPLACE deletes the old row first, so IMPORTED_BLOCKS, which is not in the column list,
     * comes back as NULL. INSTALLED_AT is the current time in epoch milliseconds. Null arrays are
     * stored as SQL NULL.
     */
    public void recordInstall(String slug, String title, String version, String fileName, String sha256,
    		JSONArray installedFiles, JSONArray createdDirs) throws Exception {
		Connection conn = null;
		PreparedStatement stat = null;
		try {
			conn = getConnection();
			stat = conn.prepareStatement("INSERT OR REPLACE INTO INSTALLED_PRODUCTS "
					+ "(SLUG, TITLE, VERSION, FILE_NAME, SHA256, INSTALLED_AT, FILES, CREATED_DIRS) VALUES (?,?,?,?,?,?,?,?)");
			stat.setString(1, slug);
			stat.setString(2, title);
			stat.setString(3, version);
			stat.setString(4, fileName);
			stat.setString(5, sha256);
			stat.setLong(6, System.currentTimeMillis());
			stat.setString(7, installedFiles != null ? installedFiles.toString() : null);
			stat.setString(8, createdDirs != null ? createdDirs.toString() : null);
			stat.executeUpdate();
		} finally {
			close(stat);
			close(conn);
		}
	}

    // returns the files recorded for the product, or an empty array if none
    public JSONArray getInstalledFiles(String slug) {
        Connection conn = null;
        PreparedStatement stat = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            stat = conn.prepareStatement("SELECT FILES FROM INSTALLED_PRODUCTS WHERE SLUG=?");
            stat.setString(1, slug);
            rs = stat.executeQuery();
            if (rs.next()) {
                String files = rs.getString("FILES");
                if (files != null && !files.trim().isEmpty())
                    return new JSONArray(files);
            }
        } catch (Exception e) {
            Log.error("DB Exception", e);
        } finally {
            close(rs);
            close(stat);
            close(conn);
        }
        return new JSONArray();
    }
    
    // returns the folders recorded as created during installation, or an empty array if none
    public JSONArray getCreatedDirs(String slug) {
        Connection conn = null;
        PreparedStatement stat = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            stat = conn.prepareStatement("SELECT CREATED_DIRS FROM INSTALLED_PRODUCTS WHERE SLUG=?");
            stat.setString(1, slug);
            rs = stat.executeQuery();
            if (rs.next()) {
                String dirs = rs.getString("CREATED_DIRS");
                if (dirs != null && !dirs.trim().isEmpty())
                    return new JSONArray(dirs);
            }
        } catch (Exception e) {
            Log.error("DB Exception", e);
        } finally {
            close(rs);
            close(stat);
            close(conn);
        }
        return new JSONArray();
    }

    /**
     * Updates only an existing row: with no row for the slug nothing is written and no error is
     * raised. A null array throws before any database work.
     */
    public void setCreatedDirs(String slug, JSONArray createdDirs) throws Exception {
        updateColumn(slug, "CREATED_DIRS", createdDirs.toString());
    }

    // returns {customBlocks:[name], blockGroups:[{id,name}]} imported into AlgoWizard by the product
    public JSONObject getImportedBlocks(String slug) {
        JSONObject result = new JSONObject();
        Connection conn = null;
        PreparedStatement stat = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            stat = conn.prepareStatement("SELECT IMPORTED_BLOCKS FROM INSTALLED_PRODUCTS WHERE SLUG=?");
            stat.setString(1, slug);
            rs = stat.executeQuery();
            if (rs.next()) {
                String blocks = rs.getString("IMPORTED_BLOCKS");
                if (blocks != null && !blocks.trim().isEmpty())
                    result = new JSONObject(blocks);
            }
        } catch (Exception e) {
            Log.error("DB Exception", e);
        } finally {
            close(rs);
            close(stat);
            close(conn);
        }
        if (!result.has("customBlocks"))
            result.put("customBlocks", new JSONArray());
        if (!result.has("blockGroups"))
            result.put("blockGroups", new JSONArray());
        return result;
    }

    public void setImportedBlocks(String slug, JSONObject importedBlocks) throws Exception {
        updateColumn(slug, "IMPORTED_BLOCKS", importedBlocks.toString());
    }

    /**
     * The column name is put straight into the SQL text and cannot be bound as a parameter. It
     * only ever receives the fixed names CREATED_DIRS and IMPORTED_BLOCKS from the two setters
     * above.
     */
    private void updateColumn(String slug, String column, String value) throws Exception {
        Connection conn = null;
        PreparedStatement stat = null;
        try {
            conn = getConnection();
            stat = conn.prepareStatement("UPDATE INSTALLED_PRODUCTS SET " + column + "=? WHERE SLUG=?");
            stat.setString(1, value);
            stat.setString(2, slug);
            stat.executeUpdate();
        } finally {
            close(stat);
            close(conn);
        }
    }

    // returns the recorded files of every installed product, by slug
    public Map<String, JSONArray> listInstalledFiles() {
        Map<String, JSONArray> result = new LinkedHashMap<String, JSONArray>();
        Connection conn = null;
        PreparedStatement stat = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            stat = conn.prepareStatement("SELECT SLUG, FILES FROM INSTALLED_PRODUCTS ORDER BY SLUG");
            rs = stat.executeQuery();
            while (rs.next()) {
                String files = rs.getString("FILES");
                result.put(rs.getString("SLUG"), files != null && !files.trim().isEmpty() ? new JSONArray(files) : new JSONArray());
            }
        } catch (Exception e) {
            Log.error("DB Exception", e);
        } finally {
            close(rs);
            close(stat);
            close(conn);
        }
        return result;
    }

	/**
	 * Deleting a slug that has no row is a no-op, and database errors are passed to the caller.
	 */
	public void deleteInstall(String slug) throws Exception {
		Connection conn = null;
		PreparedStatement stat = null;
		try {
			conn = getConnection();
			stat = conn.prepareStatement("DELETE FROM INSTALLED_PRODUCTS WHERE SLUG=?");
			stat.setString(1, slug);
			stat.executeUpdate();
		} finally {
			close(stat);
			close(conn);
		}
	}

	/**
	 * The version key is left out when VERSION is NULL or empty. For example, a row written by
	 * onRecordShare with no version parameter gives {"slug":"x"} only.
	 */
	public JSONArray listInstalled() {
		JSONArray result = new JSONArray();
		Connection conn = null;
		PreparedStatement stat = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			stat = conn.prepareStatement("SELECT SLUG, VERSION FROM INSTALLED_PRODUCTS ORDER BY SLUG");
			rs = stat.executeQuery();
			while (rs.next()) {
				JSONObject item = new JSONObject();
				item.put("slug", rs.getString("SLUG"));
				String version = rs.getString("VERSION");
				if (version != null && !version.isEmpty())
					item.put("version", version);
				result.put(item);
			}
		} catch (Exception e) {
			Log.error("DB Exception", e);
		} finally {
			close(rs);
			close(stat);
			close(conn);
		}
		return result;
	}
}
