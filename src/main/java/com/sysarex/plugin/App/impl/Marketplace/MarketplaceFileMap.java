package com.sysarex.plugin.App.impl.Marketplace;

import com.sysarex.lib.app.MainApp;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user folder's files as a tree for the share dialog: {id, text, path[, item]} nodes,
 * without the top folders of the user folder that are never shared.
 */
public class MarketplaceFileMap {

    /** Top folders of data/user that are never shared (personal settings, logs, temporary and market data). */
    private static final String[] EXCLUDED_TOP_DIRS = {"settings", "log", "tmp", "data"};

    private int nextId;

    public static String[] excludedTopDirs() {
        return EXCLUDED_TOP_DIRS;
    }

    /** True when the file lies in (or is) one of the excluded top folders of data/user. */
    public static boolean isExcludedFromShare(File f) throws Exception {
        String path = f.getCanonicalPath();
        File userRoot = new File(MainApp.getDataPath() + "user");
        for (String name : EXCLUDED_TOP_DIRS) {
            String dir = new File(userRoot, name).getCanonicalPath();
            if (path.equals(dir) || path.startsWith(dir + File.separator)) {
                return true;
            }
        }
        return false;
    }

    /**
     * One node per folder of dirs (path -> label) with its files below it. A non-empty filter keeps
     * only the files whose name contains it (any case) and the folders leading to them.
     */
    public synchronized JSONArray generateTree(Map<String, String> dirs, String filter, int startId) throws Exception {
        nextId = startId;
        String f = filter == null ? "" : filter.trim().toLowerCase();
        JSONArray items = new JSONArray();
        for (Map.Entry<String, String> dir : dirs.entrySet()) {
            JSONObject node = node(new File(dir.getKey()), dir.getValue(), f);
            if (node != null) {
                items.put(node);
            }
        }
        return items;
    }

    private JSONObject node(File file, String text, String filter) throws Exception {
        JSONObject node = new JSONObject();
        node.put("id", nextId++);
        node.put("text", text);
        node.put("path", file.getAbsolutePath());
        if (!file.isDirectory()) {
            return filter.isEmpty() || text.toLowerCase().contains(filter) ? node : null;
        }
        File[] children = file.listFiles();
        JSONArray items = new JSONArray();
        if (children != null) {
            Arrays.sort(children, Comparator.comparing((File c) -> !c.isDirectory()).thenComparing(File::getName));
            for (File c : children) {
                if (isExcludedFromShare(c)) {
                    continue;
                }
                JSONObject child = node(c, c.getName(), filter);
                if (child != null) {
                    items.put(child);
                }
            }
        }
        if (!filter.isEmpty() && items.length() == 0) {
            return null;
        }
        node.put("item", items);
        return node;
    }
}
