/*
 * Routes the action names of the marketplace web API to handlers. Each handler returns either a
 * JSON string with a success message or the result of apiErrorJSON. Install, upload and compile
 * requests are handed to MarketplaceManager's async methods, so their response only confirms that
 * the work started. Installed products and shared records are read from and written to
 * MarketplaceDb. One lazily created MarketplaceFileMap is shared by all requests for building the
 * export tree.
 */
package com.sysarex.plugin.App.impl.Marketplace;

import com.sysarex.lib.language.L;
import com.sysarex.lib.app.MainApp;
import com.sysarex.webguilib.servlet.HttpJSONServlet;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MarketplaceServlet extends HttpJSONServlet
{
  private static final Logger Log	= LoggerFactory.getLogger(MarketplaceServlet.class);
  private static MarketplaceFileMap fileMap = null;

  /**
   * The method argument is ignored, so any HTTP method reaches the same handler. An unknown action
   * throws an exception with a localized message instead of returning error JSON.
   */
  @Override
  protected String execute(String action, Map<String, String[]> params, String method) throws Exception
  {
    switch (action)
    {
    case "installed"     : return onInstalled(params);
    case "install"       : return onInstall(params);
    case "recordShare"   : return onRecordShare(params);
    case "uninstall"     : return onUninstall(params);
    case "listShareable" : return onListShareable(params);
    case "buildZip"      : return onBuildZip(params);
    case "upload"        : return onUpload(params);
    case "compile"       : return onCompile(params);
    case "cleanup"       : return onCleanup(params);
    default              : throw new Exception(L.t("Unknown command '%s'.", action));
    }
  }

  // ---------------------------------------------------------------- installed
  
  private String onInstalled(Map<String, String[]> params)
  {
    JSONObject response = new JSONObject();
    response.put("installed", MarketplaceDb.get().listInstalled());
    response.put("success", "Installed products listed.");
    return response.toString();
  }

  // ---------------------------------------------------------------- install

  private String onInstall(Map<String, String[]> params)
  {
    JSONObject response = new JSONObject();
    try {
      // Only the first value of each parameter is used.
      String slug        = tryGetParam(params, "productSlug")[0];
      String downloadUrl = tryGetParam(params, "downloadUrl")[0];
      String sha256      = tryGetParam(params, "sha256")[0];
      // Optional parameters have defaults built from the slug. For example, slug "abc" with no
      // title or fileName gives title "abc" and file name "abc.zip".
      String title       = getParam(params, "title", slug);
      String version     = getParam(params, "version", "");
      String fileName    = getParam(params, "fileName", slug + ".zip");
      // The package is installed in the background.
      MarketplaceManager.installAsync(slug, title, version, downloadUrl, fileName, sha256);
      response.put("slug", slug);
    } catch (Exception e) {
      return apiErrorJSON(L.t("Install failed."), e);
    }
    response.put("success", L.t("Install started."));
    return response.toString();
  }

  // Records a shared component's install.
  private String onRecordShare(Map<String, String[]> params)
  {
    JSONObject response = new JSONObject();
    try {
      String slug  = tryGetParam(params, "productSlug")[0];
      // A slug that is blank after trimming is rejected, but a non-blank slug is stored untrimmed.
      if (slug.trim().isEmpty())
        throw new Exception(L.t("Missing product slug."));
      String title = getParam(params, "title", slug);
      String version = getParam(params, "version", "");
      String fileName = getParam(params, "fileName", "");
      String sha256 = getParam(params, "sha256", "");
      MarketplaceDb.get().recordInstall(slug, title, version, fileName, sha256, null, null);
      response.put("slug", slug);
    } catch (Exception e) {
      return apiErrorJSON(L.t("Recording the shared product failed."), e);
    }
    response.put("success", L.t("Shared product recorded."));
    return response.toString();
  }

  // ---------------------------------------------------------------- uninstall

  private String onUninstall(Map<String, String[]> params)
  {
    JSONObject response;
    try {
      String slug = tryGetParam(params, "productSlug")[0];
      if (slug.trim().isEmpty())
        throw new Exception(L.t("Missing product id."));
      // MarketplaceManager builds the response object, and the success message is added on top of
      // whatever it contains.
      response = MarketplaceManager.uninstall(slug);
    } catch (Exception e) {
      return apiErrorJSON(L.t("Removing the product failed."), e);
    }
    response.put("success", L.t("Product removed."));
    return response.toString();
  }

  // ---------------------------------------------------------- listShareable

  private String onListShareable(Map<String, String[]> params)
  {
    JSONObject response = new JSONObject();
    try {
      String filter = getParam(params, "filter", "");
      Map<String, String> allDirs = new LinkedHashMap<String, String>();
      // The tree has one root, the data path's user folder, mapped to the label "user".
      allDirs.put(MainApp.getDataPath() + "user", "user");
      
      // id++ stores 0 as the root id and then passes 1 to generateTree, so the generated items are
      // numbered after the root.
      int id = 0;
      response.put("id", id++);
      response.put("item", getFileMapInstance().generateTree(allDirs, filter, id));
      
      // subfolders of data/user excluded from the export tree (see excludedTopDirs) --
      // only the ones that actually exist are reported
      java.io.File userDir = new java.io.File(MainApp.getDataPath() + "user");
      JSONArray excluded = new JSONArray();
      // Only excluded names that exist as directories under data/user are reported, so the list
      // can be shorter than excludedTopDirs().
      for (String name : MarketplaceFileMap.excludedTopDirs())
        if (new java.io.File(userDir, name).isDirectory())
          excluded.put(name);
      response.put("excluded", excluded);
      response.put("licenseOwner", MainApp.getLicenseInfo().getOwnerName());
    } catch (Exception e) {
      return apiErrorJSON(L.t("Listing shareable files failed."), e);
    }
    response.put("success", "Sources listed.");
    return response.toString();
  }

  /**
   * Synchronized so that parallel requests create only one MarketplaceFileMap and then share it.
   */
  private static synchronized MarketplaceFileMap getFileMapInstance()
  {
    if (fileMap == null)
      fileMap = new MarketplaceFileMap();

    return fileMap;
  }
  
  // -------------------------------------------------------------- buildZip

  private String onBuildZip(Map<String, String[]> params)
  {
    JSONObject response;
    try {
      // files is one comma-separated string. For example, "a.txt,b/c.txt" becomes two paths, and a
      // blank string is rejected below.
      String files    = tryGetParam(params, "files")[0];
      String fileName = tryGetParam(params, "fileName")[0];
      String meta     = getParam(params, "meta", "");

      if (files.trim().isEmpty())
        throw new Exception(L.t("There are no files to share."));

      // meta is passed unchanged and is an empty string when absent. The response object comes
      // from MarketplaceManager, and the success message is added to it.
      response = MarketplaceManager.buildZip(files.split(","), fileName, meta);
    } catch (Exception e) {
      return apiErrorJSON(L.t("Building the package failed."), e);
    }
    response.put("success", L.t("Package built."));
    return response.toString();
  }

  // ---------------------------------------------------------------- upload

  private String onUpload(Map<String, String[]> params)
  {
    JSONObject response = new JSONObject();
    try {
      String zipId     = tryGetParam(params, "zipId")[0];
      String uploadUrl = tryGetParam(params, "uploadUrl")[0];
      // The package is uploaded in the background.
      MarketplaceManager.uploadAsync(zipId, uploadUrl);
    } catch (Exception e) {
      return apiErrorJSON(L.t("Upload failed."), e);
    }
    response.put("success", L.t("Upload started."));
    return response.toString();
  }
  
  // --------------------------------------------------------------- compile

  private String onCompile(Map<String, String[]> params)
  {
    JSONObject response = new JSONObject();
    try {
      String slug = tryGetParam(params, "productSlug")[0];
      // A blank slug is rejected before any background work is queued.
      if (slug.trim().isEmpty())
        throw new Exception(L.t("Missing product slug."));
      // Compilation and reload run in the background, so compile errors do not reach this
      // response.
      MarketplaceManager.compileAndReloadAsync(slug);
      response.put("slug", slug);
    } catch (Exception e) {
      return apiErrorJSON(L.t("Compilation failed."), e);
    }
    response.put("success", L.t("Compilation started."));
    return response.toString();
  }

  // ---------------------------------------------------------------- cleanup

  private String onCleanup(Map<String, String[]> params)
  {
    JSONObject response = new JSONObject();
    try {
      String zipId = tryGetParam(params, "zipId")[0];
      // Any exception from cleanup becomes the localized "Cleanup failed." error JSON.
      MarketplaceManager.cleanup(zipId);
    } catch (Exception e) {
      return apiErrorJSON(L.t("Cleanup failed."), e);
    }
    response.put("success", L.t("Package removed."));
    return response.toString();
  }
}
