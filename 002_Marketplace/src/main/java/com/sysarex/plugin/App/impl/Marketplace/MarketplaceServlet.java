/*
 * Serves JSON commands for marketplace products: listing, installing, recording and removing
 * installed products, plus a share flow that lists shareable files under the user data directory,
 * builds a package, uploads it and removes it. Each handler reads request parameters, hands the
 * work to MarketplaceManager or MarketplaceDb, and returns a JSON string. On success that string
 * has a "success" message; if anything throws, the handler returns the output of apiErrorJSON
 * instead. Install and upload only start the work, so their success message means the work has
 * begun, not that it has finished. One MarketplaceFileMap is created lazily and shared by all
 * requests.
 */
package com.sysarex.plugin.App.impl.Marketplace;

import com.sysarex.lib.L;
import com.sysarex.lib.app.MainApp;
import com.sysarex.webguilib.servlet.HttpJSONServlet;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MarketplaceServlet extends HttpJSONServlet {
	
	private static final Logger Log = LoggerFactory.getLogger(MarketplaceServlet.class);
	/**
	 * Stays null until the first listShareable request and is read only through
	 * getFileMapInstance.
	 */
	private static MarketplaceFileMap fileMap = null;
	
	@Override
	protected String execute(String command, Map<String, String[]> args, String method) throws Exception {
		// Any command not listed here throws, and the exception leaves execute without a
		// handler-specific error message.
		switch (command) {
			case "installed" :
				return onInstalled(args);
			case "install" :
				return onInstall(args);
			case "recordShare" :
				return onRecordShare(args);
			case "uninstall" :
				return onUninstall(args);
			case "listShareable" :
				return onListShareable(args);
			case "buildZip" :
				return onBuildZip(args);
			case "upload" :
				return onUpload(args);
			case "cleanup" :
				return onCleanup(args);
			default :
				throw new Exception(L.t("Unknown command '%s'.", command));
		}
	}
	
	private String onInstalled(Map<String, String[]> args) {
		JSONObject response = new JSONObject();
		response.put("installed", MarketplaceDb.get().listInstalled());
		response.put("success", "Installed products listed.");
		return response.toString();
	}
	
	private String onInstall(Map<String, String[]> args) {
		JSONObject response = new JSONObject();
		try {
			// Only the first value of each required parameter is used. Optional ones fall back to
			// defaults: slug "abc" with no fileName gives "abc.zip", and a missing title reuses
			// the slug.
			String slug = tryGetParam(args, "productSlug")[0];
			String downloadUrl = tryGetParam(args, "downloadUrl")[0];
			String sha256 = tryGetParam(args, "sha256")[0];
			String title = getParam(args, "title", slug);
			String version = getParam(args, "version", "");
			String fileName = getParam(args, "fileName", slug + ".zip");
			
			MarketplaceManager.installAsync(slug, title, version, downloadUrl, fileName, sha256);
			response.put("slug", slug);
		} catch (Exception e) {
			// Returning here skips the "success" key, so a response carries either an error or a
			// success message, never both.
			return apiErrorJSON(L.t("Install failed."), e);
		}
		response.put("success", L.t("Install started."));
		return response.toString();
	}
	
	private String onRecordShare(Map<String, String[]> args) {
		JSONObject response = new JSONObject();
		try {
			String slug = tryGetParam(args, "productSlug")[0];
			// A slug of only spaces is rejected here. onInstall has no such check.
			if (slug.trim().isEmpty())
				throw new Exception(L.t("Missing product slug."));
			
			String title = getParam(args, "title", slug);
			String version = getParam(args, "version", "");
			String fileName = getParam(args, "fileName", "");
			String sha256 = getParam(args, "sha256", "");
			
			MarketplaceDb.get().recordInstall(
					slug, title, version, fileName, sha256, null);
			response.put("slug", slug);
		} catch (Exception e) {
			return apiErrorJSON(L.t("Recording the shared product failed."), e);
		}
		response.put("success", L.t("Shared product recorded."));
		return response.toString();
	}
	
	private String onUninstall(Map<String, String[]> args) {
		JSONObject response;
		try {
			String slug = tryGetParam(args, "productSlug")[0];
			if (slug.trim().isEmpty())
				throw new Exception(L.t("Missing product id."));
			
			// The manager's own JSON result becomes the response, and the success message is added
			// to it.
			response = MarketplaceManager.uninstall(slug);
		} catch (Exception e) {
			return apiErrorJSON(L.t("Removing the product failed."), e);
		}
		response.put("success", L.t("Product removed."));
		return response.toString();
	}
	
	
	private String onListShareable(Map<String, String[]> args) {
		JSONObject response = new JSONObject();
		try {
			String filter = getParam(args, "filter", "");
			Map<String, String> sourceDirs = new LinkedHashMap<>();
			sourceDirs.put(MainApp.getDataPath() + "user", "user");
			// The root entry takes id 0. The post-increment then passes 1 to generateTree as its
			// next id.
			int index = 0;
			response.put("id", index++);
			response.put("item", getFileMapInstance().generateTree(sourceDirs, filter, index));
			
			File userDir = new File(MainApp.getDataPath() + "user");
			JSONArray excluded = new JSONArray();
			// Only excluded names that exist as directories directly under the user data directory
			// are reported.
			for (String name : MarketplaceFileMap.excludedTopDirs()) {
				if (new File(userDir, name).isDirectory())
					excluded.put(name);
			}
			response.put("excluded", excluded);
			response.put("licenseOwner", MainApp.getLicenseInfo().getOwnerName());
		} catch (Exception e) {
			return apiErrorJSON(L.t("Listing shareable files failed."), e);
		}
		response.put("success", "Sources listed.");
		return response.toString();
	}
	
	/**
	 * Synchronized so that concurrent first requests cannot each create their own instance.
	 */
	private static synchronized MarketplaceFileMap getFileMapInstance() {
		if (fileMap == null)
			fileMap = new MarketplaceFileMap();
		return fileMap;
	}
	
	private String onBuildZip(Map<String, String[]> args) {
		JSONObject response;
		try {
			String files = tryGetParam(args, "files")[0];
			String fileName = tryGetParam(args, "fileName")[0];
			String meta = getParam(args, "meta", "");
			
			// This check is needed because splitting an empty string would still yield one empty
			// entry.
			if (files.trim().isEmpty())
				throw new Exception(L.t("There are no files to share."));
			
			// The comma-separated list is split into paths, so "a.txt,b/c.txt" becomes two
			// entries.
			response = MarketplaceManager.buildZip(files.split(","), fileName, meta);
		} catch (Exception e) {
			return apiErrorJSON(L.t("Building the package failed."), e);
		}
		response.put("success", L.t("Package built."));
		return response.toString();
	}
	
	private String onUpload(Map<String, String[]> args) {
		JSONObject response = new JSONObject();
		try {
			String zipId = tryGetParam(args, "zipId")[0];
			String uploadUrl = tryGetParam(args, "uploadUrl")[0];
			
			// Returns once the upload is scheduled, so failures reported later do not reach this
			// response.
			MarketplaceManager.uploadAsync(zipId, uploadUrl);
		} catch (Exception e) {
			return apiErrorJSON(L.t("Upload failed."), e);
		}
		response.put("success", L.t("Upload started."));
		return response.toString();
	}
	
	private String onCleanup(Map<String, String[]> args) {
		JSONObject response = new JSONObject();
		try {
			String zipId = tryGetParam(args, "zipId")[0];
			// Removes the package named by zipId. Only an exception here changes the response to
			// an error.
			MarketplaceManager.cleanup(zipId);
		} catch (Exception e) {
			return apiErrorJSON(L.t("Cleanup failed."), e);
		}
		response.put("success", L.t("Package removed."));
		return response.toString();
	}
}
