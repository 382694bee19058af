/*
 * Installs, uninstalls and shares marketplace packages. An install runs on a background thread:
 * download, checksum check, unzip into the user or custom indicators folder, then record the
 * written entry names in MarketplaceDb so uninstall can later delete exactly those files. Sharing
 * takes two calls: buildZip writes a zip with a manifest into a temp folder named by a fresh UUID,
 * and uploadAsync later finds it by that id and PUTs it. Two atomic flags allow at most one
 * install and one upload at a time. Progress and results go out as websocket events, and the temp
 * folder is emptied once per process on first use.
 */
package com.sysarex.plugin.App.impl.Marketplace;

import com.sysarex.lib.L;
import com.sysarex.lib.SQUtils;
import com.sysarex.lib.app.MainApp;
import com.sysarex.lib.snippets.compile.SQStructure;
import com.sysarex.lib.utils.network.DataDownloader;
import com.sysarex.tradinglib.project.websocket.DataToSend;
import com.sysarex.tradinglib.project.websocket.SQWebSocketManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Marketplace install / uninstall / share logic:
 *  - download a product zip, verify its checksum and unzip it into the user or custom indicators folder
 *  - remember the installed files so an uninstall can remove them
 *  - build a shareable zip from local files and upload it to a given url
 */
public class MarketplaceManager {
	private static final Logger Log = LoggerFactory.getLogger(MarketplaceManager.class);

	/**
	 * Event names the websocket clients receive for install and upload progress.
	 */
	private static final String EVENT_INSTALL = "marketplaceInstall";
	private static final String EVENT_UPLOAD = "marketplaceUpload";

	// entries under this path need an application restart to take effect
	private static final String RESTART_REQUIRED_PREFIX = "extend/Plugins/";

	/**
	 * Entries starting with this prefix go to the data root's custom_indicators folder rather than
	 * the user folder, with the prefix removed.
	 */
	private static final String CUSTOM_INDICATORS_PREFIX = "custom_indicators/";

	// optional per-product metadata file included in shared zip and ignored during install
	private static final String MANIFEST_ENTRY = "manifest.json";

	/**
	 * Claimed with compareAndSet before a worker starts and released in that worker's finally
	 * block.
	 */
	private static final AtomicBoolean installRunning = new AtomicBoolean(false);
	private static final AtomicBoolean uploadRunning = new AtomicBoolean(false);

	// the tmp folder is cleaned once, on first use
	private static boolean tmpSwept = false;

	private MarketplaceManager() {

	}

	/**
	 * starts an install in the background and returns right away; the result comes over the websocket
	 * ('marketplaceInstall' events).
	 */
	public static void installAsync(String slug, String title, String version, String downloadUrl, String fileName, String expectedSha256) throws Exception {
		// compareAndSet sets and checks the flag in one step, so two callers at the same moment
		// cannot both start an install.
		if (!installRunning.compareAndSet(false, true)) {
			throw new Exception(L.t("Another installation is already in progress."));
		}
		// A random name keeps the download apart from any other temp file.
		final File tmpZip = new File(getTmpRoot(), "install-" + UUID.randomUUID() + ".zip");

		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					download(slug, downloadUrl, tmpZip);
					verifyChecksum(slug, tmpZip, expectedSha256);

					sendInstallEvent(slug, "installing", null);
					InstallResult result = unzipToUserDir(tmpZip);
					// Recording happens only after a complete unzip, so a failed install leaves no
					// row; the stored checksum is the expected one, which passed the
					// case-insensitive comparison.
					MarketplaceDb.get().recordInstall(slug, title, version, fileName, expectedSha256, result.installedFiles);

					JSONObject done = new JSONObject();
					done.put("installedFiles", result.installedFiles);
					done.put("skippedFiles", result.skippedFiles);
					done.put("restartRequired", result.restartRequired);
					done.put("installDir", new File(MainApp.getDataPath() + "user").getAbsolutePath());
					sendInstallEvent(slug, "done", done);
				} catch (Exception e) {
					Log.error("Marketplace install of '" + slug + "' failed", e);
					JSONObject error = new JSONObject();
					error.put("error", e.getMessage());
					sendInstallEvent(slug, "error", error);
				} finally {
					// The downloaded zip is removed on success and on failure, and the flag is
					// always cleared so the next install can start.
					FileUtils.deleteQuietly(tmpZip);
					installRunning.set(false);
				}
			}
		}, "MarketplaceInstall-" + slug);
		// As a daemon, the worker does not keep the JVM alive at exit.
		worker.setDaemon(true);
		worker.start();
	}

	/**
	 * removes the files recorded for the product and any folders left empty behind them,
	 * but never the root folder itself.
	 */
	public static JSONObject uninstall(String slug) throws Exception {
		// An unknown slug yields an empty list, so the result is empty while deleteInstall still
		// runs.
		JSONArray files = MarketplaceDb.get().getInstalledFiles(slug);
		File userRoot = new File(MainApp.getDataPath() + "user");
		File customIndicatorsRoot = getCustomIndicatorsRoot();
		JSONArray removedFiles = new JSONArray();
		JSONArray failedFiles = new JSONArray();
		boolean restartRequired = false;
		for (int i = 0; i < files.length(); i++) {
			String entryName = normalizeEntryName(files.getString(i));
			File root = entryRoot(entryName, userRoot, customIndicatorsRoot);
			// Stored names are normalized again and resolved with the same root rules used at
			// install time, so custom_indicators entries map back to their own folder.
			File file = new File(root, entryLocalPath(entryName));
			// never escape the root folder even if the stored path is corrupted in the db
			if (!file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
				continue;
			}
			// Files that are already gone are counted as neither removed nor failed.
			if (!file.exists()) {
				continue;
			}
			// A directory at a recorded path, or a file that cannot be deleted, lands in
			// failedFiles.
			if (file.isFile() && file.delete()) {
				removedFiles.put(entryName);
				deleteEmptyParents(file.getParentFile(), root);
			} else {
				failedFiles.put(entryName);
			}
			if (entryName.startsWith(RESTART_REQUIRED_PREFIX)) {
				restartRequired = true;
			}
		}
		// The row is deleted even when some files failed, so the product no longer shows as
		// installed.
		MarketplaceDb.get().deleteInstall(slug);

		JSONObject result = new JSONObject();
		result.put("slug", slug);
		result.put("removedFiles", removedFiles);
		result.put("failedFiles", failedFiles);
		result.put("restartRequired", restartRequired);
		return result;
	}

	/**
	 * Walks upward while dir is strictly inside root, deleting each empty folder and stopping at
	 * the first non-empty, unreadable or undeletable one. Example: after removing
	 * extend/Plugins/p/a.jar, it deletes p if empty, then Plugins if empty, and never deletes root
	 * itself.
	 */
	private static void deleteEmptyParents(File dir, File root) throws Exception {
		String rootCanonical = root.getCanonicalPath();
		while (dir != null && !dir.getCanonicalPath().equals(rootCanonical) && dir.getCanonicalPath().startsWith(rootCanonical + File.separator)) {
			String[] children = dir.list();
			if (children == null || children.length > 0) {
				break;
			}
			if (!dir.delete()) {
				break;
			}
			dir = dir.getParentFile();
		}
	}

	private static void download(final String slug, String downloadUrl, File tmpZip) throws Exception {
		sendInstallEvent(slug, "downloading", new JSONObject().put("progress", 0));
		// throttle progress events: send only when the percentage moves by 2 points or 500 ms have passed
		final long[] lastSent = new long[]{-1, 0};
		new DataDownloader().toFile(downloadUrl, tmpZip.getAbsolutePath(), (pct, totalBytesRead, total, bytesRead) -> {
			long now = System.currentTimeMillis();
			if (pct >= lastSent[0] + 2 || now - lastSent[1] >= 500) {
				lastSent[0] = pct;
				lastSent[1] = now;
				sendInstallEvent(slug, "downloading", new JSONObject().put("progress", pct));
			}
		});
	}

	private static void verifyChecksum(String slug, File tmpZip, String expectedSha256) throws Exception {
		sendInstallEvent(slug, "verifying", null);
		String actual = sha256(tmpZip);
		// A missing expected checksum also fails, so nothing unverified is unzipped.
		if (expectedSha256 == null || !actual.equalsIgnoreCase(expectedSha256)) {
			throw new Exception(L.t("Checksum mismatch - the downloaded file is corrupted or tampered with."));
		}
	}

	private static class InstallResult {
		final JSONArray installedFiles = new JSONArray();
		final JSONArray skippedFiles = new JSONArray();
		boolean restartRequired = false;
	}

	/**
	 * Target folder per entry:
	 * - default content goes to {@code user/...}
	 * - {@code custom_indicators/...} goes to {@code custom_indicators/...} in data root
	 * Files of the user folder that already exist in the builtin folder are skipped.
	 */
	private static InstallResult unzipToUserDir(File zipFile) throws Exception {
		InstallResult result = new InstallResult();
		File userRoot = new File(MainApp.getDataPath() + "user");
		File customIndicatorsRoot = getCustomIndicatorsRoot();
		ZipInputStream zipInputStream = null;
		try {
			zipInputStream = new ZipInputStream(new FileInputStream(zipFile));
			ZipEntry zipEntry = null;
			while ((zipEntry = zipInputStream.getNextEntry()) != null) {
				if (zipEntry.isDirectory()) {
					continue;
				}
				// The same normalized name decides the target folder here, is stored in the
				// database, and is used again by uninstall.
				String entryName = normalizeEntryName(zipEntry.getName());
				// the manifest only describes the package and is never installed
				if (entryName.equals(MANIFEST_ENTRY)) {
					continue;
				}
				File root = entryRoot(entryName, userRoot, customIndicatorsRoot);
				File file = new File(root, entryLocalPath(entryName));
				// Rejects entries such as '../x' that would resolve outside their root; anything
				// written earlier is removed by the catch block below.
				if (!file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
					throw new Exception(L.t("Invalid package - entry '%s' points outside the user folder.", entryName));
				}

				// skip files that already exist in the builtin folder
				File internalFile = new File(SQStructure.INTERNAL_DIR_PATH + entryName);
				// The builtin check applies only to user-folder entries, never to custom
				// indicators.
				if (root == userRoot && internalFile.exists()) {
					result.skippedFiles.put(new JSONObject().put("name", entryName).put("reason", L.t("already exists in Builtin")));
					continue;
				}

				// The name is added before writing, so a file left half written by a failed write
				// is also removed by the rollback.
				result.installedFiles.put(entryName);
				writeToFile(file, zipInputStream);

				if (entryName.startsWith(RESTART_REQUIRED_PREFIX)) {
					result.restartRequired = true;
				}
			}
		} catch (Exception e) {
			// a failed install is not recorded: remove what it has written so far
			for (int i = 0; i < result.installedFiles.length(); i++) {
				String entryName = result.installedFiles.getString(i);
				File root = entryRoot(entryName, userRoot, customIndicatorsRoot);
				File file = new File(root, entryLocalPath(entryName));
				file.delete();
				deleteEmptyParents(file.getParentFile(), root);
			}
			throw e;
		} finally {
			if (zipInputStream != null) {
				zipInputStream.close();
			}
		}
		return result;
	}

	private static void writeToFile(File file, ZipInputStream zipIS) throws Exception {
		// Creates missing parent folders, which a zip's file entries need when it has no separate
		// directory entries.
		if (!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
			throw new Exception(L.t("Cannot create dir %s", file.getParentFile().getAbsolutePath()));
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			byte[] data = new byte[4096];
			int length = 0;
			// Copies only the current entry; read returns -1 at the end of the entry.
			while ((length = zipIS.read(data)) > 0) {
				fos.write(data, 0, length);
			}
		} finally {
			// closeEntry runs even after a failed write, leaving the stream ready for
			// getNextEntry.
			zipIS.closeEntry();
			if (fos != null) {
				fos.close();
			}
		}
	}

	/**
	 * Backslashes become slashes and one leading 'user/' is removed. Example: 'user\extend\A.java'
	 * becomes 'extend/A.java'.
	 */
	private static String normalizeEntryName(String name) {
		String entryName = name.replace('\\', '/');
		if (entryName.startsWith("user/")) {
			entryName = entryName.substring("user/".length());
		}
		return entryName;
	}

	private static boolean isCustomIndicatorsEntry(String entryName) {
		return entryName.startsWith(CUSTOM_INDICATORS_PREFIX);
	}

	private static File getCustomIndicatorsRoot() {
		return new File(MainApp.getDataPath() + "custom_indicators");
	}

	private static File entryRoot(String entryName, File userRoot, File customIndicatorsRoot) {
		return isCustomIndicatorsEntry(entryName) ? customIndicatorsRoot : userRoot;
	}

	/**
	 * Example: 'custom_indicators/foo/bar.mq4' becomes 'foo/bar.mq4' under the custom indicators
	 * root; other names are kept unchanged under the user root.
	 */
	private static String entryLocalPath(String entryName) {
		if (isCustomIndicatorsEntry(entryName)) {
			return entryName.substring(CUSTOM_INDICATORS_PREFIX.length());
		}
		return entryName;
	}

	/**
	 * bundles the given absolute paths (files or folders, all under the user folder) into a temp zip and
	 * returns its id + size - nothing is uploaded yet, that is done by {@link #uploadAsync}.
	 */
	public static JSONObject buildZip(String[] absolutePaths, String fileName, String meta) throws Exception {
		// The endsWith test is case-insensitive, so 'Pack.ZIP' is accepted.
		if (fileName == null || !fileName.toLowerCase().endsWith(".zip")) {
			throw new Exception(L.t("File name must end with .zip"));
		}
		// A name with a path part, such as 'a/b.zip', differs from its own getName() and is
		// rejected.
		if (!fileName.equals(new File(fileName).getName())) {
			throw new Exception(L.t("Invalid file name."));
		}

		ArrayList<String> files = new ArrayList<>();
		// Paths must lie under the parent folder of SQStructure.USER_EXTEND, or be that folder
		// itself.
		String userRoot = new File(SQStructure.USER_EXTEND).getParentFile().getCanonicalPath();
		for (String path : absolutePaths) {
			if (path.trim().isEmpty()) {
				continue;
			}
			File f = new File(path.trim());
			String canonical = f.getCanonicalPath();
			if (!canonical.startsWith(userRoot + File.separator) && !canonical.equals(userRoot)) {
				throw new Exception(L.t("File '%s' is not inside the user folder.", path));
			}
			// An excluded path named directly is an error, while excluded children found while
			// walking a folder are skipped without error in collectFiles.
			if (MarketplaceFileMap.isExcludedFromShare(f)) {
				throw new Exception(L.t("File '%s' is in a folder that cannot be shared.", path));
			}
			if (!f.exists()) {
				throw new Exception(L.t("File '%s' does not exist.", path));
			}
			collectFiles(f, files);
		}
		if (files.isEmpty()) {
			throw new Exception(L.t("There are no files to share."));
		}

		// Each build gets its own UUID folder holding a single zip, which findZip later locates.
		String zipId = UUID.randomUUID().toString();
		File zipDir = new File(getTmpRoot(), zipId);
		if (!zipDir.mkdirs()) {
			throw new Exception(L.t("Cannot create dir %s", zipDir.getAbsolutePath()));
		}
		String[] filePaths = files.toArray(new String[0]);
		String manifestJson = buildManifest(meta, filePaths);
		File zipFile = new File(zipDir, fileName);
		exportZip(filePaths, manifestJson, zipFile.getAbsolutePath());

		JSONObject result = new JSONObject();
		result.put("zipId", zipId);
		result.put("fileName", fileName);
		result.put("size", zipFile.length());
		result.put("build", MainApp.getAppVersion());
		return result;
	}

	private static void exportZip(String[] filePaths, String manifestJson, String targetPath) throws Exception {
		File outputFile = new File(targetPath);
		ZipOutputStream out = null;
		try {
			out = new ZipOutputStream(new FileOutputStream(outputFile));

			// The manifest is written as the first entry; installs skip it by name.
			if (manifestJson != null) {
				out.putNextEntry(new ZipEntry(MANIFEST_ENTRY));
				byte[] manifestBytes = manifestJson.getBytes("UTF-8");
				out.write(manifestBytes, 0, manifestBytes.length);
				out.closeEntry();
			}

			for (int i = 0; i < filePaths.length; i++) {
				String fullPath = MainApp.getDataPath() + SQUtils.trimFilePath(filePaths[i], MainApp.getDataPath());
				// Entry names match what normalizeEntryName produces at install time, so shared
				// packages install back to the same relative places.
				ZipEntry e = new ZipEntry(toEntryName(filePaths[i]));
				out.putNextEntry(e);
				byte[] data = SQUtils.fileToBytes(new File(fullPath));

				out.write(data, 0, data.length);
				out.closeEntry();
			}
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	private static String toEntryName(String filePath) {
		String relativePath = SQUtils.trimFilePath(filePath, MainApp.getDataPath());
		if (relativePath.startsWith("user/")) {
			// replaceFirst acts on the first occurrence, which the startsWith check guarantees is
			// the prefix; 'user/' contains no regex special characters.
			relativePath = relativePath.replaceFirst("user/", "");
		}
		return relativePath;
	}

	private static String buildManifest(String meta, String[] filePaths) {
		// A blank meta gives an empty object, while non-JSON text makes org.json throw, which
		// fails buildZip.
		JSONObject src = meta != null && !meta.trim().isEmpty() ? new JSONObject(meta) : new JSONObject();
		JSONObject manifest = new JSONObject();
		manifest.put("schema", "sqx-marketplace/1");

		String title = src.optString("title", "").trim();
		if (!title.isEmpty()) manifest.put("title", title);

		String description = src.optString("description", "").trim();
		if (!description.isEmpty()) manifest.put("description", description);

		String version = src.optString("version", "").trim();
		if (!version.isEmpty()) manifest.put("version", version);

		String author = src.optString("author", "").trim();
		if (!author.isEmpty()) manifest.put("author", author);

		String categoryId = src.optString("categoryId", "").trim();
		String categoryLabel = src.optString("categoryLabel", "").trim();
		// The category object is added only when an id or a label is present, and holds just the
		// non-empty ones.
		if (!categoryId.isEmpty() || !categoryLabel.isEmpty()) {
			JSONObject category = new JSONObject();
			if (!categoryId.isEmpty()) category.put("id", categoryId);
			if (!categoryLabel.isEmpty()) category.put("label", categoryLabel);
			manifest.put("category", category);
		}

		JSONArray fileList = new JSONArray();
		for (String path : filePaths) {
			fileList.put(toEntryName(path));
		}
		manifest.put("files", fileList);
		manifest.put("generatedBy", MainApp.printFullAppVersion());
		manifest.put("generatedAt", Instant.now().toString());

		// Printed with a two-space indent so the manifest stays readable inside the zip.
		return manifest.toString(2);
	}

	private static void collectFiles(File f, ArrayList<String> files) throws Exception {
		if (f.isDirectory()) {
			// listFiles returns null for an unreadable folder, which is then skipped.
			File[] children = f.listFiles();
			if (children == null) {
				return;
			}
			for (File child : children) {
				if (!MarketplaceFileMap.isExcludedFromShare(child)) {
					collectFiles(child, files);
				}
			}
		} else {
			files.add(f.getAbsolutePath());
		}
	}

	/**
	 * uploads a previously built zip to the given url in the background; the temp zip is removed
	 * after a successful upload.
	 */
	public static void uploadAsync(final String zipId, final String uploadUrl) throws Exception {
		// The zip is looked up before the flag is claimed, so a bad or unknown id fails at once
		// and leaves the flag untouched.
		final File zipFile = findZip(zipId);
		if (!uploadRunning.compareAndSet(false, true)) {
			throw new Exception(L.t("Another upload is already in progress."));
		}

		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
					sendUploadEvent(zipId, "uploading", null);
					HttpPut put = new HttpPut(uploadUrl);
					put.setEntity(new FileEntity(zipFile, ContentType.create("application/zip")));
					HttpResponse response = client.execute(put);
					int status = response.getStatusLine().getStatusCode();
					// Consuming the body releases the connection before the status is checked.
					EntityUtils.consumeQuietly(response.getEntity());
					if (status < 200 || status >= 300) {
						throw new Exception(L.t("Upload failed with HTTP status %s.", "" + status));
					}
					// The hash is computed from the zip that was sent and returned to the client
					// in the 'done' event.
					String sha256 = sha256(zipFile);

					JSONObject done = new JSONObject();
					done.put("sha256", sha256);
					sendUploadEvent(zipId, "done", done);
					// Cleanup runs only after success, so after an error the zip stays and
					// uploadAsync can be called again with the same id.
					cleanup(zipId);
				} catch (Exception e) {
					Log.error("Marketplace upload of '" + zipId + "' failed", e);
					JSONObject error = new JSONObject();
					error.put("error", e.getMessage());
					sendUploadEvent(zipId, "error", error);
				} finally {
					uploadRunning.set(false);
				}
			}
		}, "MarketplaceUpload-" + zipId);
		worker.setDaemon(true);
		worker.start();
	}

	public static void cleanup(String zipId) throws Exception {
		File zipDir = new File(getTmpRoot(), validateZipId(zipId));
		FileUtils.deleteQuietly(zipDir);
	}

	// zipId is used in a filesystem path, so only ids shaped like the generated UUIDs are accepted
	private static File findZip(String zipId) throws Exception {
		File zipDir = new File(getTmpRoot(), validateZipId(zipId));
		File[] files = zipDir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isFile() && f.getName().toLowerCase().endsWith(".zip")) {
					return f;
				}
			}
		}
		throw new Exception(L.t("Package '%s' was not found. Submit the share form again.", zipId));
	}

	private static String validateZipId(String zipId) throws Exception {
		// A UUID string is 36 characters of hex digits and hyphens, so names containing '.' or '/'
		// cannot form a path outside the temp folder.
		if (zipId == null || !zipId.matches("[0-9a-fA-F-]{36}")) {
			throw new Exception(L.t("Invalid package id."));
		}
		return zipId;
	}

	private static String sha256(File file) throws Exception {
		InputStream is = null;
		try {
			is = new FileInputStream(file);
			return DigestUtils.sha256Hex(is);
		} finally {
			if (is != null) {
				is.close();
			}
		}
	}

	/**
	 * synchronized keeps concurrent first callers from sweeping twice. Because the flag is static,
	 * leftovers from earlier runs are removed once per process.
	 */
	private static synchronized File getTmpRoot() {
		File tmpRoot = new File(MainApp.getDataPath() + "internal/tmp/marketplace");
		if (!tmpSwept) {
			tmpSwept = true;
			if (tmpRoot.exists()) {
				try {
					FileUtils.cleanDirectory(tmpRoot);
				} catch (Exception e) {
					Log.warn("Cannot clean marketplace tmp dir", e);
				}
			}
		}
		// A failure to create the folder is only logged, and later file operations report the
		// error.
		if (!tmpRoot.exists() && !tmpRoot.mkdirs()) {
			Log.error("Cannot create folder '" + tmpRoot.getAbsolutePath() + "'");
		}
		return tmpRoot;
	}

	private static void sendInstallEvent(String slug, String status, JSONObject extra) {
		// The given extra object is modified in place by adding the id and status; every event is
		// queued for the 'MARKETPLACE' channel.
		JSONObject data = extra != null ? extra : new JSONObject();
		data.put("slug", slug);
		data.put("status", status);
		SQWebSocketManager.addToDataQueue(new DataToSend(EVENT_INSTALL, data), new String[]{"MARKETPLACE"});
	}

	private static void sendUploadEvent(String zipId, String status, JSONObject extra) {
		JSONObject data = extra != null ? extra : new JSONObject();
		data.put("zipId", zipId);
		data.put("status", status);
		SQWebSocketManager.addToDataQueue(new DataToSend(EVENT_UPLOAD, data), new String[]{"MARKETPLACE"});
	}
}
