package com.sysarex.plugin.App.impl.Marketplace;

import com.sysarex.lib.language.L;
import com.sysarex.lib.utils.SQUtils;
import com.sysarex.lib.XMLUtil;
import com.sysarex.lib.app.MainApp;
import com.sysarex.lib.constants.SQPaths;
import com.sysarex.lib.snippets.CustomClassesReg;
import com.sysarex.lib.snippets.SnippetsCompiler;
import com.sysarex.lib.snippets.compile.CompilationResult;
import com.sysarex.core.compilation.SQStructure;
import com.sysarex.lib.snippets.compile.indicators.IndicatorsBuilder;
import com.sysarex.lib.utils.network.DataDownloader;
import com.sysarex.tradinglib.blocks.CustomBlocks;
import com.sysarex.tradinglib.project.ProjectEngine;
import com.sysarex.tradinglib.project.RandomGroups;
import com.sysarex.tradinglib.project.websocket.DataToSend;
import com.sysarex.tradinglib.project.websocket.SQWebSocketManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import org.jdom2.Element;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Installs marketplace packages and builds/uploads packages to share.
 * A package is a zip whose entries mirror the install paths (custom_indicators/...,
 * extend/Plugins/X.jar, strategies/..., projects/..., optional manifest.json).
 * It is downloaded with DataDownloader and unpacked into MainApp.getDataPath() + "user/"
 * (custom_indicators/ entries go to MainApp.getDataPath() + "custom_indicators/").
 *
 * The installed file list is recorded in MarketplaceDb so that an extension can be
 * uninstalled cleanly.
 *
 * All install/upload/compile work runs in background threads and reports progress to the
 * UI through the WebSocket data queue (PageID "MARKETPLACE").
 */
public class MarketplaceManager {

	private static final Logger Log = LoggerFactory.getLogger(MarketplaceManager.class);

	private static final String EVENT_INSTALL = "marketplaceInstall";
	private static final String EVENT_UPLOAD = "marketplaceUpload";
	private static final String EVENT_COMPILE = "marketplaceCompile";

	/** Entries below this root need a restart to take effect (JVM jars). */
	private static final String RESTART_REQUIRED_PREFIX = "extend/Plugins/";

	/** Java sources below this root must be compiled before use. */
	private static final String COMPILE_REQUIRED_PREFIX = "extend/Snippets/";

	/** This path is mapped OUTSIDE <DataDir>/user, into <DataDir>/custom_indicators. */
	private static final String CUSTOM_INDICATORS_PREFIX = "custom_indicators/";

	/** The manifest entry is metadata, not a content file - never written to disk. */
	private static final String MANIFEST_ENTRY = "manifest.json";

	// "Load" buttons - offered when the product ships a saved project / strategy.
	private static final String STRATEGIES_PREFIX = "strategies/";
	private static final String PROJECTS_PREFIX = "projects/";
	private static final String[] STRATEGY_EXTENSIONS = {".sqx", ".sqw", ".str", ".sq4"};

	// "Import blocks" button - offered when the product ships an AlgoWizard
	// export. The root element name distinguishes the two kinds: custom blocks
	// or random block groups.
	private static final String BLOCKS_ROOT_CUSTOM_BLOCKS = "CustomBlocks";
	private static final String BLOCKS_ROOT_GROUPS = "Groups";
	private static final String BLOCKS_ROOT_GROUPS_LEGACY = "RandomGroups";

	/** Don't try to parse enormous files as XML. */
	private static final long BLOCKS_XML_MAX_BYTES = 20L * 1024 * 1024;

	/** XML files below these roots are never treated as blocks exports. */
	private static final String[] BLOCKS_EXCLUDED_PREFIXES = {"extend/AIPlugins/", "extend/ResultsPlugins/"};

	private static final AtomicBoolean installRunning = new AtomicBoolean(false);
	private static final AtomicBoolean uploadRunning = new AtomicBoolean(false);
	private static final AtomicBoolean compileRunning = new AtomicBoolean(false);

	private static boolean tmpSwept = false;

	private MarketplaceManager() {
	}

	/**
	 * Download, verify and unzip the package on a background thread. Records the
	 * installed file list into MarketplaceDb and pushes marketplaceInstall events.
	 */
	public static void installAsync(final String slug, final String title, final String version, final String downloadUrl, final String fileName, final String expectedSha256) throws Exception {
		if (!installRunning.compareAndSet(false, true)) {
			throw new Exception(L.t("Cannot install %s - another installation is already in progress.", title));
		}

		final File tmpZip = new File(getTmpRoot(), "install-" + UUID.randomUUID() + ".zip");

		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					download(slug, downloadUrl, tmpZip);
					verifyChecksum(slug, tmpZip, expectedSha256);

					sendInstallEvent(slug, "installing", null);

					InstallResult result = unzipToUserDir(tmpZip);

					// Union the previously recorded dirs with the ones this install created,
					// so uninstall later removes every dir this extension created across
					// re-installs, not just the last one.
					Set<String> merged = new LinkedHashSet<>();
					JSONArray prev = MarketplaceDb.get().getCreatedDirs(slug);
					for (int i = 0; i < prev.length(); i++) {
						merged.add(prev.getString(i));
					}
					merged.addAll(result.createdDirs);
					JSONArray mergedArr = new JSONArray();
					for (String dir : merged) {
						mergedArr.put(dir);
					}

					MarketplaceDb.get().recordInstall(slug, title, version, fileName, expectedSha256, result.installedFiles, mergedArr);

					JSONObject done = new JSONObject();
					done.put("installedFiles", result.installedFiles);
					done.put("skippedFiles", result.skippedFiles);
					done.put("restartRequired", result.restartRequired);
					done.put("compileRequired", result.compileRequired);
					// The absolute user root the zip paths were extracted under - lets the
					// client turn an installed file's package-relative path into a real folder.
					done.put("installDir", new File(MainApp.getDataPath() + "user").getAbsolutePath());
					done.put("actions", installActions(result.installedFiles));
					sendInstallEvent(slug, "done", done);
				} catch (Exception e) {
					Log.error("Marketplace install of '" + slug + "' failed", e);
					JSONObject error = new JSONObject();
					error.put("error", e.getMessage());
					sendInstallEvent(slug, "error", error);
				} finally {
					FileUtils.deleteQuietly(tmpZip);
					installRunning.set(false);
				}
			}
		}, "MarketplaceInstall-" + slug);
		t.setDaemon(true);
		t.start();
	}

	/**
	 * The subset of an installed extension's files that must be compiled (extend/Snippets/**.java),
	 * resolved to absolute paths under <DataDir>/user. Empty when the extension ships no sources.
	 */
	static ArrayList<File> compileFiles(String slug) throws Exception {
		JSONArray files = MarketplaceDb.get().getInstalledFiles(slug);
		File base = new File(MainApp.getDataPath() + "user");
		ArrayList<File> result = new ArrayList<>();

		for (int i = 0; i < files.length(); i++) {
			String entry = normalizeEntryName(files.getString(i));
			if (isCompileRequiredEntry(entry)) {
				File f = new File(base, entry);
				if (f.isFile()) {
					result.add(f);
				}
			}
		}
		return result;
	}

	/**
	 * The compile sources of this extension followed by those of every other installed
	 * extension, deduplicated by absolute path.
	 */
	static ArrayList<File> compileFilesAllInstalled(String slug) throws Exception {
		Set<String> seen = new LinkedHashSet<>();
		ArrayList<File> result = new ArrayList<>();

		for (File f : compileFiles(slug)) {
			if (seen.add(f.getAbsolutePath())) {
				result.add(f);
			}
		}

		JSONArray installed = MarketplaceDb.get().listInstalled();
		for (int i = 0; i < installed.length(); i++) {
			String other = installed.getJSONObject(i).getString("slug");
			if (other.equals(slug)) {
				continue;
			}
			for (File f : compileFiles(other)) {
				if (seen.add(f.getAbsolutePath())) {
					result.add(f);
				}
			}
		}
		return result;
	}

	/**
	 * Compiles the snippet sources of all installed marketplace extensions asynchronously,
	 * reporting progress via marketplaceCompile events. On success deletes the autocomplete
	 * cache and reloads custom classes (CustomClassesReg.reloadAll).
	 */
	public static void compileAndReloadAsync(final String slug) throws Exception {
		if (compileFiles(slug).isEmpty()) {// validate before backgrounding so the error surfaces sync
			throw new Exception(L.t("This extension has nothing to compile."));
		}

		final ArrayList<File> files = compileFilesAllInstalled(slug);

		if (!compileRunning.compareAndSet(false, true)) {
			throw new Exception(L.t("Another compilation is already in progress."));
		}

		Log.info("Compiling " + files.size() + " installed marketplace snippet source(s)");

		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					sendCompileEvent(slug, "compiling", null);

					// Regenerate Indicators.java when a source defines an indicator and
					// compile it together with the sources.
					if (containsIndicator(files)) {
						try {
							Log.info("Generating Indicators.java");
							new IndicatorsBuilder().run(files);
						} catch (Exception e) {
							Log.error("Generating Indicators.java failed. Exc.", e);
						}
						files.add(new File(SQStructure.SNIPPETS_DIR_PATH + "Internal/Indicators.java"));
					}

					// With an existing snippets jar only the given files are compiled;
					// without it a full build is run.
					CompilationResult result;
					if (new File(SQStructure.SNIPPETS_JAR_PATH).exists()) {
						result = SnippetsCompiler.getInstance().run(files, true);
					} else {
						result = SnippetsCompiler.getInstance().run(true);// full compile - first time
					}

					if (result.success) {
						FileUtils.deleteQuietly(new File(MainApp.getDataPath() + "internal/autocomplete", "cache.json"));
						sendCompileEvent(slug, "done", null);

						Log.info("Reloading registered custom classes...");
						CustomClassesReg.reloadAll();
					} else {
						JSONObject error = new JSONObject();
						error.put("error", L.t("Compilation failed."));
						error.put("messages", result.getAsSimpleString().trim());
						sendCompileEvent(slug, "error", error);
					}
				} catch (Exception e) {
					Log.error("Marketplace compile of '" + slug + "' failed", e);
					JSONObject error = new JSONObject();
					error.put("error", e.getMessage());
					sendCompileEvent(slug, "error", error);
				} finally {
					compileRunning.set(false);
				}
			}
		}, "MarketplaceCompile-" + slug);
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Client-side hooks the post-install screen should expose: the folder to
	 * reveal, the first strategy path to open in AlgoWizard, the project names
	 * to load and whether a blocks import is offered.
	 */
	static JSONObject installActions(JSONArray installedFiles) {
		JSONObject actions = new JSONObject();
		File userRoot = new File(MainApp.getDataPath() + "user");
		File indicatorsRoot = getCustomIndicatorsRoot();
		JSONArray projects = new JSONArray();
		Set<String> seenProjects = new LinkedHashSet<>();

		for (int i = 0; i < installedFiles.length(); i++) {
			String entry = normalizeEntryName(installedFiles.getString(i));
			File root = entryRoot(entry, userRoot, indicatorsRoot);
			File f = new File(root, entryLocalPath(entry));

			if (!actions.has("openFolder")) {
				// The parent dir of the first installed file.
				actions.put("openFolder", f.getAbsoluteFile().getParent());
			}
			if (!actions.has("openInAlgoWizard") && isStrategyEntry(entry)) {
				actions.put("openInAlgoWizard", f.getAbsolutePath());
			}

			String projectName = projectNameOf(entry);
			if (projectName != null && seenProjects.add(projectName)) {
				projects.put(projectName);
			}

			if (!actions.has("importBlocks") && blocksRoot(entry, f) != null) {
				actions.put("importBlocks", true);
			}
		}

		if (projects.length() > 0) {
			actions.put("loadProject", projects);
		}
		return actions;
	}

	/** True when this extension ships a custom blocks or random groups XML export. */
	static boolean offersBlocksImport(String slug) {
		return installActions(MarketplaceDb.get().getInstalledFiles(slug)).has("importBlocks");
	}

	static boolean isStrategyEntry(String entryName) {
		if (!entryName.startsWith(STRATEGIES_PREFIX)) {
			return false;
		}
		String lower = entryName.toLowerCase();
		for (String ext : STRATEGY_EXTENSIONS) {
			if (lower.endsWith(ext)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The project folder name for a packaged project config file
	 * (projects/&lt;name&gt;/project.cfx), or null when the entry is anything else.
	 */
	static String projectNameOf(String entryName) {
		if (!entryName.startsWith(PROJECTS_PREFIX)) {
			return null;
		}
		String[] parts = entryName.split("/");
		if (parts.length != 3 || parts[1].trim().isEmpty()) {
			return null;
		}
		// Only the project config file marks a project.
		if (!parts[2].equals("project.cfx")) {
			return null;
		}
		return parts[1];
	}

	/**
	 * Whether an installed file holds an AlgoWizard export worth offering as an
	 * import, and which kind it is. The root element name is the discriminator:
	 * CustomBlocks vs Groups / RandomGroups. Non-matching or unparsable XML is
	 * skipped.
	 *
	 * @return the XML root name, or null when this file is not a blocks export.
	 */
	static String blocksRoot(String entryName, File f) {
		// Custom indicator files and plugin descriptors are never blocks exports.
		if (isCustomIndicatorsEntry(entryName)) {
			return null;
		}
		if (isBlocksExcludedEntry(entryName)) {
			return null;
		}
		if (!entryName.toLowerCase().endsWith(".xml")) {
			return null;
		}
		if (!f.isFile() || f.length() > BLOCKS_XML_MAX_BYTES) {
			return null;
		}
		try {
			Element root = XMLUtil.fileToXmlElement(f);
			if (root == null) {
				return null;
			}
			String name = root.getName();
			if (BLOCKS_ROOT_CUSTOM_BLOCKS.equals(name) || BLOCKS_ROOT_GROUPS.equals(name) || BLOCKS_ROOT_GROUPS_LEGACY.equals(name)) {
				return name;
			}
		} catch (Exception e) {
			Log.debug("Installed file '" + entryName + "' is not an AlgoWizard export: " + e.getMessage());
		}
		return null;
	}

	/**
	 * Registers the extension's projects in ProjectEngine. Projects already
	 * registered are skipped, so repeated calls never add them twice.
	 */
	public static JSONObject loadProjects(String slug) throws Exception {
		JSONArray files = MarketplaceDb.get().getInstalledFiles(slug);
		List<String> projectNames = new ArrayList<>();
		for (int i = 0; i < files.length(); i++) {
			String entry = normalizeEntryName(files.getString(i));
			String name = projectNameOf(entry);
			if (name != null && !projectNames.contains(name)) {
				projectNames.add(name);
			}
		}
		if (projectNames.isEmpty()) {
			throw new Exception(L.t("This product contains no project."));
		}

		JSONArray loaded = new JSONArray();
		JSONArray alreadyLoaded = new JSONArray();
		for (String projectName : projectNames) {
			if (ProjectEngine.projectExists(projectName)) {
				alreadyLoaded.put(projectName);
				continue;
			}

			// Confirm the config file is actually on disk before registering.
			File configFile = new File(new File(SQPaths.projectsDirPath, projectName), "project.cfx");
			if (!configFile.isFile()) {
				throw new Exception(L.t("Project file '%s' was not found.", configFile.getAbsolutePath()));
			}

			ProjectEngine.add(projectName);
			loaded.put(projectName);
		}

		JSONObject result = new JSONObject();
		// The first packaged project, by bundle position.
		result.put("projectName", projectNames.get(0));
		result.put("loaded", loaded);
		result.put("alreadyLoaded", alreadyLoaded);
		return result;
	}

	/**
	 * Merges the extension's blocks exports into the live custom blocks and
	 * random groups trees. Additive and non-destructive: a block or group whose
	 * name already exists is never overwritten or renamed. Afterwards the updated
	 * data is saved and pushed to all connected AlgoWizard clients.
	 *
	 * @return counts of blocks/groups added and skipped (name already present)
	 */
	public static JSONObject importBlocks(String slug) throws Exception {
		JSONArray files = MarketplaceDb.get().getInstalledFiles(slug);
		File userRoot = new File(MainApp.getDataPath() + "user");
		File indicatorsRoot = getCustomIndicatorsRoot();

		int[] blocksTotals = {0, 0};
		int[] groupsTotals = {0, 0};
		boolean found = false;
		Element blocks = null;
		Element groups = null;
		// Accumulates this extension's contribution across re-imports so uninstall
		// can remove exactly these blocks/groups again.
		JSONObject record = MarketplaceDb.get().getImportedBlocks(slug);

		for (int i = 0; i < files.length(); i++) {
			String entry = normalizeEntryName(files.getString(i));
			File root = entryRoot(entry, userRoot, indicatorsRoot);
			File f = new File(root, entryLocalPath(entry));
			String kind = blocksRoot(entry, f);
			if (kind == null) {
				continue;
			}
			found = true;
			Element source = XMLUtil.fileToXmlElement(f);

			if (BLOCKS_ROOT_CUSTOM_BLOCKS.equals(kind)) {
				if (blocks == null) {
					// load on first use
					if (CustomBlocks.get() == null) {
						CustomBlocks.load();
					}
					blocks = CustomBlocks.get();
				}
				int[] r = mergeCustomBlocks(blocks, source, record.getJSONArray("customBlocks"));
				blocksTotals[0] += r[0];
				blocksTotals[1] += r[1];
			} else {
				if (groups == null) {
					groups = RandomGroups.getXml();
				}
				int[] r = mergeBlockGroups(groups, source, record.getJSONArray("blockGroups"));
				groupsTotals[0] += r[0];
				groupsTotals[1] += r[1];
			}
		}

		if (!found) {
			throw new Exception(L.t("This product contains no custom blocks or random groups."));
		}

		if (blocksTotals[0] > 0) {
			CustomBlocks.save(blocks);
			pushCustomBlocks();
		}

		if (groupsTotals[0] > 0) {
			RandomGroups.save(groups);
			pushBlockGroups();
		}

		if (blocksTotals[0] > 0 || groupsTotals[0] > 0) {
			MarketplaceDb.get().setImportedBlocks(slug, record);
		}

		JSONObject result = new JSONObject();
		result.put("customBlocksAdded", blocksTotals[0]);
		result.put("customBlocksSkipped", blocksTotals[1]);
		result.put("blockGroupsAdded", groupsTotals[0]);
		result.put("blockGroupsSkipped", groupsTotals[1]);
		return result;
	}

	/** Announce the custom-blocks tree to all AlgoWizard clients. */
	private static void pushCustomBlocks() {
		SQWebSocketManager.addToDataQueue(new DataToSend("customBlocks", new JSONObject().put("customBlocksXML", XMLUtil.elementToString(CustomBlocks.get()))), new String[]{"SQUANT", "AlgoWizard"});
	}

	private static void pushBlockGroups() {
		SQWebSocketManager.addToDataQueue(new DataToSend("randomGroups", new JSONObject().put("blockGroupsXML", XMLUtil.elementToString(RandomGroups.getXml()))), new String[]{"SQUANT", "AlgoWizard"});
	}

	/**
	 * Copies unseen blocks of an export into the live tree. Identity is the block
	 * name. A clashing block is skipped, never overwritten nor renamed. Newly
	 * added names are appended to {@code addedNames} (when non-null) so the
	 * install can record exactly what it brought.
	 *
	 * @return {added, skipped} counts
	 */
	static int[] mergeCustomBlocks(Element live, Element source, JSONArray addedNames) {
		int added = 0;
		int skipped = 0;
		for (Element block : source.getChildren("Item")) {
			String name = block.getAttributeValue("name");
			if (name == null || name.trim().isEmpty()) {
				continue;
			}
			if (CustomBlocks.findByName(name, live) != null) {
				skipped++;
				continue;
			}
			// clone(): `block` belongs to the XML parsed from the installed file - attach a copy
			live.addContent(block.clone());
			added++;
			if (addedNames != null) {
				addedNames.put(name);
			}
		}
		return new int[]{added, skipped};
	}

	/**
	 * Copies unseen groups of an export into the live random-groups tree. Identity
	 * is the group name. The imported group's id is regenerated when it is missing
	 * or collides with an existing one. Newly added groups ({id,name}) are
	 * appended to {@code addedGroups} (when non-null) for the install record.
	 *
	 * @return {added, skipped} counts
	 */
	static int[] mergeBlockGroups(Element live, Element source, JSONArray addedGroups) {
		int added = 0;
		int skipped = 0;
		for (Element group : source.getChildren("Group")) {
			String name = group.getAttributeValue("name");
			if (name == null || name.trim().isEmpty()) {
				continue;
			}
			if (RandomGroups.findByName(name, live) != null) {
				skipped++;
				continue;
			}
			Element copy = group.clone();// `group` belongs to the XML parsed from the installed file
			String id = copy.getAttributeValue("id");
			if (id == null || id.trim().isEmpty() || RandomGroups.findByID(id, live.getChildren("Group")) != null) {
				copy.setAttribute("id", UUID.randomUUID().toString());
			}
			live.addContent(copy);
			added++;
			if (addedGroups != null) {
				// Record the final id of the copy.
				addedGroups.put(new JSONObject().put("id", copy.getAttributeValue("id")).put("name", name));
			}
		}
		return new int[]{added, skipped};
	}

	/**
	 * Resolves the recorded import back to live tree items: {customBlocks:
	 * [name], blockGroups: [name]}. Entries no longer in the live tree are dropped.
	 */
	public static JSONObject importedBlocks(String slug) {
		JSONObject record = MarketplaceDb.get().getImportedBlocks(slug);

		JSONArray customBlocks = new JSONArray();
		JSONArray names = record.getJSONArray("customBlocks");
		if (names.length() > 0) {
			if (CustomBlocks.get() == null) {
				CustomBlocks.load();
			}
			for (int i = 0; i < names.length(); i++) {
				String name = names.getString(i);
				if (CustomBlocks.findByName(name, CustomBlocks.get()) != null) {
					customBlocks.put(name);
				}
			}
		}

		// Recorded groups are resolved against the live tree by id; the current
		// name is reported (or the id when the group has no name).
		JSONArray groups = new JSONArray();
		JSONArray recordedGroups = record.getJSONArray("blockGroups");
		if (recordedGroups.length() > 0) {
			List<Element> live = RandomGroups.getXml().getChildren("Group");
			for (int i = 0; i < recordedGroups.length(); i++) {
				String id = recordedGroups.getJSONObject(i).optString("id", "");
				Element found = id.isEmpty() ? null : RandomGroups.findByID(id, live);
				if (found == null) {
					continue;
				}
				String name = found.getAttributeValue("name");
				groups.put(name != null ? name : id);
			}
		}

		JSONObject result = new JSONObject();
		result.put("customBlocks", customBlocks);
		result.put("blockGroups", groups);
		return result;
	}

	/**
	 * Removes the recorded import from the live trees: custom blocks by name,
	 * groups by id. Mutates in memory; the caller saves.
	 *
	 * @return the counts removed: {customBlocks, blockGroups}
	 */
	static int[] removeImportedBlocks(Element customBlocks, Element blockGroups, JSONObject record) {
		int blocks = 0;
		int groups = 0;

		JSONArray names = record.optJSONArray("customBlocks");
		if (customBlocks != null && names != null) {
			for (int i = 0; i < names.length(); i++) {
				Element found = CustomBlocks.findByName(names.getString(i), customBlocks);
				if (found != null && customBlocks.removeContent(found)) {
					blocks++;
				}
			}
		}

		JSONArray ids = record.optJSONArray("blockGroups");
		if (blockGroups != null && ids != null) {
			for (int i = 0; i < ids.length(); i++) {
				String id = ids.getJSONObject(i).optString("id", "");
				Element found = id.isEmpty() ? null : RandomGroups.findByID(id, blockGroups.getChildren("Group"));
				if (found != null && blockGroups.removeContent(found)) {
					groups++;
				}
			}
		}
		return new int[]{blocks, groups};
	}

	/**
	 * Undoes the recorded imports in the live AlgoWizard trees, saves them and
	 * announces the change to all connected clients.
	 */
	private static int[] removeImportedBlocksFromAlgoWizard(String slug) throws Exception {
		JSONObject record = MarketplaceDb.get().getImportedBlocks(slug);
		if (record.getJSONArray("customBlocks").length() == 0 && record.getJSONArray("blockGroups").length() == 0) {
			return new int[]{0, 0};
		}

		if (CustomBlocks.get() == null) {
			CustomBlocks.load();
		}
		Element blocks = CustomBlocks.get();
		Element groups = RandomGroups.getXml();

		int[] removed = removeImportedBlocks(blocks, groups, record);

		// Persist and announce only when the live tree actually changed.
		if (removed[0] > 0) {
			CustomBlocks.save(blocks);
			pushCustomBlocks();
		}
		if (removed[1] > 0) {
			RandomGroups.save(groups);
			pushBlockGroups();
		}
		return removed;
	}

	/** True when any of the given snippet sources mentions IndicatorBlock. */
	private static boolean containsIndicator(ArrayList<File> files) throws Exception {
		for (File f : files) {
			String source = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
			if (source.contains("IndicatorBlock")) {
				return true;
			}
		}
		return false;
	}

	/** @see #uninstall(String, boolean) - this overload never touches imported blocks */
	public static JSONObject uninstall(String slug) throws Exception {
		return uninstall(slug, false);
	}

	/**
	 * Remove the files recorded for this slug and drop the DB record. Files that
	 * resolve outside their root are skipped - only the recorded paths are ever deleted.
	 *
	 * <p>{@code removeImportedBlocks} controls whether the custom blocks /
	 * block groups this extension added to the live AlgoWizard trees are removed as well.
	 */
	public static JSONObject uninstall(String slug, boolean removeImportedBlocks) throws Exception {
		JSONArray files = MarketplaceDb.get().getInstalledFiles(slug);
		JSONArray createdDirs = MarketplaceDb.get().getCreatedDirs(slug);
		File userRoot = new File(MainApp.getDataPath() + "user");
		File indicatorsRoot = getCustomIndicatorsRoot();

		// Refuse to remove files of a running packaged project.
		List<String> packagedProjects = new ArrayList<>();
		for (int i = 0; i < files.length(); i++) {
			String name = projectNameOf(normalizeEntryName(files.getString(i)));
			if (name != null && !packagedProjects.contains(name) && ProjectEngine.projectExists(name)) {
				packagedProjects.add(name);
			}
		}
		for (String name : packagedProjects) {
			if (ProjectEngine.get(name).isRunning()) {
				throw new Exception(L.t("Project '%s' is running. Stop it before uninstalling this product.", name));
			}
		}

		// Only an explicit opt-in touches the live AlgoWizard trees.
		int[] removedBlocks = removeImportedBlocks ? removeImportedBlocksFromAlgoWizard(slug) : new int[]{0, 0};

		// Unregister the packaged projects; their files are removed by the loop below.
		JSONArray unloadedProjects = new JSONArray();
		for (String name : packagedProjects) {
			ProjectEngine.unregister(name);
			unloadedProjects.put(name);
		}

		JSONArray deleted = new JSONArray();
		JSONArray failed = new JSONArray();
		boolean restartRequired = false;
		boolean compileRequired = false;

		for (int i = 0; i < files.length(); i++) {
			String entry = normalizeEntryName(files.getString(i));
			File root = entryRoot(entry, userRoot, indicatorsRoot);
			File target = new File(root, entryLocalPath(entry));

			// Path-traversal guard: never delete anything outside the resolved
			// root (the user dir or custom_indicators).
			if (!target.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
				continue;
			}

			if (isCompileRequiredEntry(entry)) {
				compileRequired = true;
			}

			if (!target.exists()) {
				continue;// already gone / moved - skip, not a failure
			}
			if (target.isFile() && target.delete()) {
				deleted.put(entry);
			} else {
				failed.put(entry);
			}

			if (entry.startsWith(RESTART_REQUIRED_PREFIX)) {
				restartRequired = true;
			}
		}

		deleteCreatedDirs(createdDirs, userRoot, indicatorsRoot);
		handOverCreatedDirs(slug, createdDirs, userRoot, indicatorsRoot);

		MarketplaceDb.get().deleteInstall(slug);

		JSONObject result = new JSONObject();
		result.put("slug", slug);
		result.put("removedFiles", deleted);
		result.put("failedFiles", failed);
		result.put("restartRequired", restartRequired);
		result.put("compileRequired", compileRequired);
		result.put("unloadedProjects", unloadedProjects);
		// Live AlgoWizard blocks removed along with the install (0/0 unless
		// removeImportedBlocks was given).
		result.put("customBlocksRemoved", removedBlocks[0]);
		result.put("blockGroupsRemoved", removedBlocks[1]);
		return result;
	}

	/**
	 * Removes previously recorded directories, deepest-first.
	 * Each dir is only removed when empty; non-empty dirs are skipped silently.
	 */
	private static void deleteCreatedDirs(JSONArray createdDirs, File userRoot, File indicatorsRoot) throws Exception {
		List<String> sorted = new ArrayList<>();
		for (int i = 0; i < createdDirs.length(); i++) {
			sorted.add(normalizeEntryName(createdDirs.getString(i)));
		}
		Collections.sort(sorted, new Comparator<String>() {
			public int compare(String a, String b) {
				return Integer.compare(depth(b), depth(a));
			}
		});

		for (String entry : sorted) {
			File root = entryRoot(entry, userRoot, indicatorsRoot);
			File target = new File(root, entryLocalPath(entry));
			if (!target.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
				continue;
			}
			if (!target.isDirectory()) {
				continue;
			}
			String[] contents = target.list();
			if (contents != null && contents.length == 0) {
				target.delete();
			}
		}
	}

	// Created dirs that survived the uninstall are handed over to every other install
	// that still has files below them, so its uninstall can remove them later.
	private static void handOverCreatedDirs(String uninstallingSlug, JSONArray createdDirs, File userRoot, File indicatorsRoot) throws Exception {
		List<String> surviving = new ArrayList<>();
		for (int i = 0; i < createdDirs.length(); i++) {
			String entry = normalizeEntryName(createdDirs.getString(i));
			File dir = new File(entryRoot(entry, userRoot, indicatorsRoot), entryLocalPath(entry));
			if (dir.isDirectory()) {
				surviving.add(entry);
			}
		}
		if (surviving.isEmpty()) {
			return;
		}

		for (Map.Entry<String, JSONArray> other : MarketplaceDb.get().listInstalledFiles().entrySet()) {
			if (other.getKey().equals(uninstallingSlug)) {
				continue;
			}

			Set<String> merged = new LinkedHashSet<>();
			JSONArray prev = MarketplaceDb.get().getCreatedDirs(other.getKey());
			for (int i = 0; i < prev.length(); i++) {
				merged.add(prev.getString(i));
			}
			int before = merged.size();

			for (String entry : surviving) {
				for (int i = 0; i < other.getValue().length(); i++) {
					if (normalizeEntryName(other.getValue().getString(i)).startsWith(entry + "/")) {
						merged.add(entry);
						break;
					}
				}
			}

			if (merged.size() != before) {
				JSONArray arr = new JSONArray();
				for (String d : merged) {
					arr.put(d);
				}
				MarketplaceDb.get().setCreatedDirs(other.getKey(), arr);
			}
		}
	}

	private static int depth(String path) {
		int count = 0;
		for (int i = 0; i < path.length(); i++) {
			if (path.charAt(i) == '/') {
				count++;
			}
		}
		return count;
	}

	// Records every missing parent dir of the entry (below the root) as created by this install.
	private static void collectMissingDirs(String entryName, File root, Set<String> createdDirs) {
		String dirName = entryName;
		while (true) {
			int slash = dirName.lastIndexOf('/');
			if (slash <= 0) {
				return;
			}
			dirName = dirName.substring(0, slash);
			if (dirName.equals("custom_indicators") || new File(root, entryLocalPath(dirName)).exists()) {
				break;
			}
			createdDirs.add(dirName);
		}
	}

	/** Downloads the package into the temp zip, reporting throttled progress events. */
	private static void download(String statusSlug, String downloadUrl, File tmpZip) throws Exception {
		sendInstallEvent(statusSlug, "downloading", new JSONObject().put("progress", 0));
		long[] lastSent = {-1, 0};
		new DataDownloader().toFile(downloadUrl, tmpZip.getAbsolutePath(), (pct, totalBytesRead, total, bytesRead) -> {
			long now = System.currentTimeMillis();
			if (pct >= lastSent[0] + 2 || now - lastSent[1] >= 500) {
				lastSent[0] = pct;
				lastSent[1] = now;
				sendInstallEvent(statusSlug, "downloading", new JSONObject().put("progress", pct));
			}
		});
	}

	private static void verifyChecksum(String statusSlug, File tmpZip, String expectedSha256) throws Exception {
		sendInstallEvent(statusSlug, "verifying", null);
		String actualSha256 = sha256(tmpZip);
		if (expectedSha256 == null || !actualSha256.equalsIgnoreCase(expectedSha256)) {
			throw new Exception(L.t("Checksum mismatch - the downloaded file is corrupted or tampered with."));
		}
	}

	/** Outcome of unzipToUserDir: what was written, what was skipped and whether a restart/compile is required. */
	private static class InstallResult {
		final JSONArray installedFiles = new JSONArray();
		final JSONArray skippedFiles = new JSONArray();
		final Set<String> createdDirs = new LinkedHashSet<>();
		boolean restartRequired = false;
		boolean compileRequired = false;
	}

	// Entries may carry an optional "user/" prefix, which is stripped.
	//
	// Entry starting with "custom_indicators/" -> write to <dataPath>/custom_indicators/<rest>, NOT under user/.
	// Other entries -> write to <dataPath>/user/<name>
	// manifest.json -> skipped (not written to disk)
	// Entries that already exist in the builtin internal dir are skipped.
	private static InstallResult unzipToUserDir(File zipFile) throws Exception {
		InstallResult result = new InstallResult();

		File userRoot = new File(MainApp.getDataPath() + "user");
		File indicatorsRoot = getCustomIndicatorsRoot();
		ZipInputStream zis = null;

		try {
			zis = new ZipInputStream(new FileInputStream(zipFile));
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				if (entry.isDirectory()) {
					continue;
				}

				String entryName = normalizeEntryName(entry.getName());

				// Manifest entry - metadata only, never written to disk.
				if (entryName.equals(MANIFEST_ENTRY)) {
					continue;
				}

				File root = entryRoot(entryName, userRoot, indicatorsRoot);
				File outputFile = new File(root, entryLocalPath(entryName));
				if (!outputFile.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
					throw new Exception(L.t("Invalid package - entry '%s' points outside the user folder.", entryName));
				}

				// never shadow Builtin
				File builtinFile = new File(SQStructure.INTERNAL_DIR_PATH + entryName);
				if (root == userRoot && builtinFile.exists()) {
					result.skippedFiles.put(new JSONObject().put("name", entryName).put("reason", L.t("already exists in Builtin")));
					continue;
				}

				collectMissingDirs(entryName, root, result.createdDirs);

				result.installedFiles.put(entryName);
				writeToFile(outputFile, zis);

				if (entryName.startsWith(RESTART_REQUIRED_PREFIX)) {
					result.restartRequired = true;
				}
				if (isCompileRequiredEntry(entryName)) {
					result.compileRequired = true;
				}
			}
		} catch (Exception e) {
			// a failed install is not recorded: remove what it has written so far
			for (int i = 0; i < result.installedFiles.length(); i++) {
				String name = result.installedFiles.getString(i);
				new File(entryRoot(name, userRoot, indicatorsRoot), entryLocalPath(name)).delete();
			}
			deleteCreatedDirs(new JSONArray(result.createdDirs), userRoot, indicatorsRoot);
			throw e;
		} finally {
			if (zis != null) {
				zis.close();
			}
		}
		return result;
	}

	private static void writeToFile(File outputFile, ZipInputStream zipIS) throws Exception {
		if (!outputFile.getParentFile().exists() && !outputFile.getParentFile().mkdirs()) {
			throw new Exception(L.t("Cannot create dir %s", outputFile.getParentFile().getAbsolutePath()));
		}

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(outputFile);
			byte[] byteBuff = new byte[4096];
			int bytesRead = 0;
			while ((bytesRead = zipIS.read(byteBuff)) > 0) {
				fos.write(byteBuff, 0, bytesRead);
			}
		} finally {
			zipIS.closeEntry();
			if (fos != null) {
				fos.close();
			}
		}
	}

	private static String normalizeEntryName(String name) {
		String n = name.replace('\\', '/');
		if (n.startsWith("user/")) {
			n = n.substring("user/".length());
		}
		return n;
	}

	private static boolean isCustomIndicatorsEntry(String entryName) {
		return entryName.startsWith(CUSTOM_INDICATORS_PREFIX);
	}

	// AI/result plugin files are never scanned for blocks exports.
	static boolean isBlocksExcludedEntry(String entryName) {
		String lower = entryName.toLowerCase();
		for (String prefix : BLOCKS_EXCLUDED_PREFIXES) {
			if (lower.startsWith(prefix.toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	private static boolean isCompileRequiredEntry(String entryName) {
		return entryName.startsWith(COMPILE_REQUIRED_PREFIX) && entryName.toLowerCase().endsWith(".java");
	}

	// <dataPath>/custom_indicators - the target root for custom_indicators/* zip entries.
	private static File getCustomIndicatorsRoot() {
		return new File(MainApp.getDataPath() + "custom_indicators");
	}

	// Maps an entry to its root: custom_indicators entries → the custom_indicators dir,
	// everything else → the user dir. The matching prefix removal lives in entryLocalPath.
	private static File entryRoot(String entryName, File userRoot, File indicatorsRoot) {
		return isCustomIndicatorsEntry(entryName) ? indicatorsRoot : userRoot;
	}

	// The on-disk path INSIDE the root for an entry: strips the custom_indicators/ prefix; regular
	// (user/-relative) entries are already that path, so returned as-is.
	private static String entryLocalPath(String entryName) {
		return isCustomIndicatorsEntry(entryName) ? entryName.substring(CUSTOM_INDICATORS_PREFIX.length()) : entryName;
	}

	// -------------------- Creating extend files to share --------------------

	public static JSONObject buildZip(String[] absolutePaths, String fileName, String meta) throws Exception {
		if (fileName == null || !fileName.toLowerCase().endsWith(".zip")) {
			throw new Exception(L.t("File name must end with .zip"));
		}
		if (!fileName.equals(new File(fileName).getName())) {
			throw new Exception(L.t("Invalid file name."));
		}

		ArrayList<String> files = new ArrayList<>();
		String userRoot = new File(SQStructure.USER_EXTEND).getParentFile().getCanonicalPath();

		for (String path : absolutePaths) {
			if (path.trim().isEmpty()) {
				continue;
			}
			File f = new File(path.trim());
			String canon = f.getCanonicalPath();
			if (!canon.startsWith(userRoot + File.separator) && !canon.equals(userRoot)) {
				throw new Exception(L.t("File '%s' is not inside the user folder.", path));
			}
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

		String zipId = UUID.randomUUID().toString();
		File dir = new File(getTmpRoot(), zipId);
		if (!dir.mkdirs()) {
			throw new Exception(L.t("Cannot create dir %s", dir.getAbsolutePath()));
		}

		String[] filePaths = files.toArray(new String[0]);
		String manifest = buildManifest(meta, filePaths);
		File zipFile = new File(dir, fileName);
		exportZip(filePaths, manifest, zipFile.getAbsolutePath());

		JSONObject result = new JSONObject();
		result.put("zipId", zipId);
		result.put("fileName", fileName);
		result.put("size", zipFile.length());
		result.put("build", MainApp.getAppVersion());
		return result;
	}

	// Entries are stored by their data-dir-relative path with the "user/" prefix stripped
	// (see toEntryName), so the unzip routing round-trips. The optional manifest is prepended as manifest.json.
	private static void exportZip(String[] filePaths, String manifestJson, String targetPath) throws Exception {
		File file = new File(targetPath);
		ZipOutputStream zos = null;

		try {
			zos = new ZipOutputStream(new FileOutputStream(file));

			if (manifestJson != null) {
				ZipEntry manifestEntry = new ZipEntry(MANIFEST_ENTRY);
				zos.putNextEntry(manifestEntry);
				byte[] manifestBytes = manifestJson.getBytes("UTF-8");
				zos.write(manifestBytes, 0, manifestBytes.length);
				zos.closeEntry();
			}

			for (int i = 0; i < filePaths.length; i++) {
				String path = MainApp.getDataPath() + SQUtils.trimFilePath(filePaths[i], MainApp.getDataPath());

				ZipEntry e = new ZipEntry(toEntryName(filePaths[i]));
				zos.putNextEntry(e);
				byte[] data = SQUtils.fileToBytes(new File(path));
				zos.write(data, 0, data.length);
				zos.closeEntry();
			}
		} finally {
			if (zos != null) {
				zos.close();
			}
		}
	}

	// Package-relative entry name for an absolute filePath: relative to the data dir,
	// with a leading "user/" removed.
	private static String toEntryName(String filePath) {
		String s = SQUtils.trimFilePath(filePath, MainApp.getDataPath());
		if (s.startsWith("user/")) {
			s = s.replaceFirst("user/", "");
		}
		return s;
	}

	// Builds the package manifest from the author-supplied metadata blob ({title,description,version,
	// author,categoryId,categoryLabel}). Empty values are left out. files/generatedBy/generatedAt are added here.
	private static String buildManifest(String metaJson, String[] files) {
		JSONObject src = (metaJson == null || metaJson.trim().isEmpty()) ? new JSONObject() : new JSONObject(metaJson);

		JSONObject m = new JSONObject();
		m.put("schema", "sqx-marketplace/1");

		String title = src.optString("title", "").trim();
		if (!title.isEmpty()) {
			m.put("title", title);
		}
		String description = src.optString("description", "").trim();
		if (!description.isEmpty()) {
			m.put("description", description);
		}
		String fileVersion = src.optString("version", "").trim();
		if (!fileVersion.isEmpty()) {
			m.put("version", fileVersion);
		}
		String author = src.optString("author", "").trim();
		if (!author.isEmpty()) {
			m.put("author", author);
		}

		// Optional listing category ({id,label}).
		String categoryId = src.optString("categoryId", "").trim();
		String categoryLabel = src.optString("categoryLabel", "").trim();
		if (!categoryId.isEmpty() || !categoryLabel.isEmpty()) {
			JSONObject category = new JSONObject();
			if (!categoryId.isEmpty()) {
				category.put("id", categoryId);
			}
			if (!categoryLabel.isEmpty()) {
				category.put("label", categoryLabel);
			}
			m.put("category", category);
		}

		// `files` lists every content entry of the zip by its entry name.
		JSONArray arr = new JSONArray();
		for (String file : files) {
			arr.put(toEntryName(file));
		}
		m.put("files", arr);

		m.put("generatedBy", MainApp.printFullAppVersion());
		m.put("generatedAt", Instant.now().toString());
		return m.toString(2);
	}

	private static void collectFiles(File f, ArrayList<String> files) throws Exception {
		if (f.isDirectory()) {
			File[] children = f.listFiles();
			if (children == null) {
				return;
			}
			for (File c : children) {
				if (!MarketplaceFileMap.isExcludedFromShare(c)) {
					collectFiles(c, files);
				}
			}
		} else {
			files.add(f.getAbsolutePath());
		}
	}

	// -------------------- Upload --------------------

	/** PUT the zip to the given upload URL on a background thread, report via marketplaceUpload events. */
	public static void uploadAsync(final String zipId, final String uploadUrl) throws Exception {
		final File zipFile = findZip(zipId);

		if (!uploadRunning.compareAndSet(false, true)) {
			throw new Exception(L.t("Another upload is already in progress."));
		}

		Thread t = new Thread(new Runnable() {
			public void run() {
				try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
					sendUploadEvent(zipId, "uploading", null);

					HttpPut httpPut = new HttpPut(uploadUrl);
					httpPut.setEntity(new FileEntity(zipFile, ContentType.create("application/zip")));
					HttpResponse response = httpClient.execute(httpPut);

					int status = response.getStatusLine().getStatusCode();
					EntityUtils.consumeQuietly(response.getEntity());

					if (status < 200 || status >= 300) {
						throw new Exception(L.t("Upload failed with HTTP status %s.", status + ""));
					}

					String sha256 = sha256(zipFile);
					JSONObject done = new JSONObject();
					done.put("sha256", sha256);
					sendUploadEvent(zipId, "done", done);

					// The temp zip has been uploaded - release it.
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
		t.setDaemon(true);
		t.start();
	}

	/** Delete the temp directory of the given zipId. */
	public static void cleanup(String zipId) throws Exception {
		File dir = new File(getTmpRoot(), validateZipId(zipId));
		FileUtils.deleteQuietly(dir);
	}

	private static File findZip(String zipId) throws Exception {
		File dir = new File(getTmpRoot(), validateZipId(zipId));
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isFile() && f.getName().toLowerCase().endsWith(".zip")) {
					return f;
				}
			}
		}
		throw new Exception(L.t("Package '%s' was not found. Submit the share form again.", zipId));
	}

	/** zipId becomes a directory name under the tmp root - accept only a UUID-shaped id. */
	private static String validateZipId(String zipId) throws Exception {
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

	// internal/tmp/marketplace - cleared of stale install/zip files once per JVM before first use.
	private static synchronized File getTmpRoot() {
		File root = new File(MainApp.getDataPath() + "internal/tmp/marketplace");
		if (!tmpSwept) {
			tmpSwept = true;
			if (root.exists()) {
				try {
					FileUtils.cleanDirectory(root);
				} catch (Exception e) {
					Log.warn("Cannot clean marketplace tmp dir", e);
				}
			}
		}
		if (!root.exists() && !root.mkdirs()) {
			Log.error("Cannot create folder '" + root.getAbsolutePath() + "'");
		}
		return root;
	}

	// -------------------- Marketplace events --------------------

	private static void sendInstallEvent(String slug, String status, JSONObject data) {
		if (data == null) {
			data = new JSONObject();
		}
		data.put("slug", slug);
		data.put("status", status);
		SQWebSocketManager.addToDataQueue(new DataToSend(EVENT_INSTALL, data), new String[]{"MARKETPLACE"});
	}

	private static void sendUploadEvent(String zipId, String status, JSONObject data) {
		if (data == null) {
			data = new JSONObject();
		}
		data.put("zipId", zipId);
		data.put("status", status);
		SQWebSocketManager.addToDataQueue(new DataToSend(EVENT_UPLOAD, data), new String[]{"MARKETPLACE"});
	}

	private static void sendCompileEvent(String slug, String status, JSONObject data) {
		if (data == null) {
			data = new JSONObject();
		}
		data.put("slug", slug);
		data.put("status", status);
		SQWebSocketManager.addToDataQueue(new DataToSend(EVENT_COMPILE, data), new String[]{"MARKETPLACE"});
	}
}
