package com.sysarex.plugin.App.impl.Marketplace;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.sysarex.plugin.Servlet.impl.ServletHost;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Marketplace over HTTP as the web client uses it: the web host's runner (a subprocess whose data folder is a
 * temp folder) serves /Marketplace and the web-socket events; zips are served and received by a server on 127.0.0.1.
 */
class MarketplaceServletTest {

	@TempDir
	Path data;
	ServletHost host;
	HttpServer files;
	final Map<String, byte[]> served = new ConcurrentHashMap<>();
	volatile byte[] uploaded;
	final List<JSONObject> events = new ArrayList<>();

	@BeforeEach
	void start() throws Exception {
		files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		files.createContext("/", ex -> {
			byte[] body = served.get(ex.getRequestURI().getPath());
			if ("PUT".equals(ex.getRequestMethod())) {
				uploaded = ex.getRequestBody().readAllBytes();
				body = new byte[0];
			}
			ex.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
			if (body != null && body.length > 0)
				ex.getResponseBody().write(body);
			ex.close();
		});
		files.start();
		host = ServletHost.process(data);
	}

	@AfterEach
	void stop() throws Exception {
		host.stop();
		files.stop(0);
	}

	JSONObject call(String command, String... params) throws Exception {
		return host.get("/Marketplace/" + command, params);
	}

	/** Waits for the event's done or error; returns the data of every event of that name and key, in order. */
	List<JSONObject> await(String name, String key, String value) throws Exception {
		for (int i = 0; i < 300; i++) {
			new JSONArray(host.send("GET", "/events/MARKETPLACE", null, null)).forEach(e -> events.add((JSONObject) e));
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject e : events)
				if (e.getString("name").equals(name) && e.getJSONObject("data").optString(key).equals(value))
					found.add(e.getJSONObject("data"));
			if (!found.isEmpty() && found.get(found.size() - 1).getString("status").matches("done|error"))
				return found;
			Thread.sleep(50);
		}
		throw new AssertionError("No end of " + name + " for " + value + " in " + events);
	}

	/** Installs a zip of the given entries (name, content, ...) served by the file server; returns the install's events. */
	List<JSONObject> install(String slug, String sha256, String... entries) throws Exception {
		byte[] zip = zip(entries);
		served.put("/" + slug + ".zip", zip);
		JSONObject r = call("install", "productSlug", slug, "version", "1." + slug.length(), "downloadUrl",
				"http://127.0.0.1:" + files.getAddress().getPort() + "/" + slug + ".zip", "sha256", sha256 != null ? sha256 : DigestUtils.sha256Hex(zip));
		assertEquals("Install started.", r.getString("success"), r.toString());
		return await("marketplaceInstall", "slug", slug);
	}

	static byte[] zip(String... entries) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(bos)) {
			for (int i = 0; i < entries.length; i += 2) {
				zos.putNextEntry(new ZipEntry(entries[i]));
				zos.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return bos.toByteArray();
	}

	static String last(List<JSONObject> events) {
		return events.get(events.size() - 1).getString("status");
	}

	@Test
	void installDownloadsChecksUnzipsAndRecordsTwoProducts() throws Exception {
		List<JSONObject> ev = install("alpha", null, "manifest.json", "{}", "strategies/A.sqx", "<Strategy/>",
				"user/extend/Snippets/SQ/Alpha/Hello.java", "package SQ.Alpha; public class Hello {}");
		assertEquals("[downloading, verifying, installing, done]", ev.stream().map(e -> e.getString("status")).distinct().toList().toString());
		assertEquals(100, ev.get(ev.size() - 4).getInt("progress"));
		JSONObject done = ev.get(ev.size() - 1);
		assertEquals("[\"strategies/A.sqx\",\"extend/Snippets/SQ/Alpha/Hello.java\"]", done.getJSONArray("installedFiles").toString());
		assertTrue(done.getBoolean("compileRequired"));
		assertEquals(data.resolve("user/strategies/A.sqx").toString(), done.getJSONObject("actions").getString("openInAlgoWizard"));
		assertTrue(Files.isRegularFile(data.resolve("user/extend/Snippets/SQ/Alpha/Hello.java")));
		assertFalse(Files.exists(data.resolve("user/manifest.json")));

		assertEquals("done", last(install("beta", null, "custom_indicators/B.mq4", "// B")));
		assertTrue(Files.isRegularFile(data.resolve("custom_indicators/B.mq4")));

		assertTrue(new JSONArray("[{slug:alpha,version:'1.5'},{slug:beta,version:'1.4'}]").similar(call("installed").getJSONArray("installed")));
	}

	@Test
	void wrongChecksumOrBadEntryInstallsNothingAndUninstallWithoutSlugAnswersError() throws Exception {
		List<JSONObject> ev = install("badsum", DigestUtils.sha256Hex("other"), "strategies/Bad.sqx", "x");
		assertEquals("error", last(ev));
		assertTrue(ev.get(ev.size() - 1).getString("error").startsWith("Checksum mismatch"));

		ev = install("escape", null, "../outside.txt", "x");
		assertTrue(ev.get(ev.size() - 1).getString("error").contains("points outside the user folder"), ev.toString());

		assertFalse(Files.exists(data.resolve("user/strategies/Bad.sqx")));
		assertFalse(Files.exists(data.resolve("outside.txt")));
		assertEquals(0, call("installed").getJSONArray("installed").length());

		assertEquals("Removing the product failed.", call("uninstall", "productSlug", " ").getString("error"));
	}

	@Test
	void uninstallRemovesRecordedFilesCreatedFoldersAndRecord() throws Exception {
		Files.createDirectories(data.resolve("user/extend"));
		Files.writeString(data.resolve("user/extend/mine.txt"), "the user's own file");
		assertEquals("done", last(install("gamma", null, "research/deep/one.txt", "1", "research/two.txt", "2", "extend/Plugins/G.jar", "jar")));

		JSONObject r = call("uninstall", "productSlug", "gamma");
		assertEquals("[\"research/deep/one.txt\",\"research/two.txt\",\"extend/Plugins/G.jar\"]", r.getJSONArray("removedFiles").toString());
		assertTrue(r.getBoolean("restartRequired"));
		assertFalse(Files.exists(data.resolve("user/research")));
		assertFalse(Files.exists(data.resolve("user/extend/Plugins")));
		assertTrue(Files.exists(data.resolve("user/extend/mine.txt")));
		assertEquals(0, call("installed").getJSONArray("installed").length());
	}

	@Test
	void shareListsBuildsUploadsAndCleansUp() throws Exception {
		Path strategy = data.resolve("user/strategies/S1.sqx");
		Files.createDirectories(strategy.getParent());
		Files.writeString(strategy, "<Strategy name=\"S1\"/>");
		Files.createDirectories(data.resolve("user/settings"));
		Files.writeString(data.resolve("user/settings/private.cfg"), "secret");

		assertEquals("Shared product recorded.", call("recordShare", "productSlug", "s1", "version", "3").getString("success"));
		assertTrue(new JSONArray("[{slug:s1,version:'3'}]").similar(call("installed").getJSONArray("installed")));

		JSONObject list = call("listShareable", "filter", "s1");
		assertEquals("[\"settings\"]", list.getJSONArray("excluded").toString());
		String tree = list.getJSONArray("item").toString();
		assertTrue(tree.contains("\"text\":\"S1.sqx\"") && tree.contains(strategy.toString()), tree);
		assertFalse(call("listShareable").toString().contains("private.cfg"));

		assertTrue(call("buildZip", "files", data.resolve("user/settings/private.cfg").toString(), "fileName", "x.zip").has("error"));
		JSONObject built = call("buildZip", "files", strategy.toString(), "fileName", "s1.zip", "meta", "{\"title\":\"S One\",\"version\":\"3\"}");
		String zipId = built.getString("zipId");
		assertEquals("Upload started.", call("upload", "zipId", zipId, "uploadUrl", "http://127.0.0.1:" + files.getAddress().getPort() + "/up/s1.zip").getString("success"));
		List<JSONObject> ev = await("marketplaceUpload", "zipId", zipId);
		assertEquals("done", last(ev));
		assertEquals(DigestUtils.sha256Hex(uploaded), ev.get(ev.size() - 1).getString("sha256"));
		assertEquals(built.getLong("size"), uploaded.length);
		try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(uploaded))) {
			assertEquals("manifest.json", zis.getNextEntry().getName());
			JSONObject manifest = new JSONObject(new String(zis.readAllBytes(), StandardCharsets.UTF_8));
			assertEquals("sqx-marketplace/1", manifest.getString("schema"));
			assertEquals("S One", manifest.getString("title"));
			assertEquals("[\"strategies/S1.sqx\"]", manifest.getJSONArray("files").toString());
			assertEquals("strategies/S1.sqx", zis.getNextEntry().getName());
			assertArrayEquals(Files.readAllBytes(strategy), zis.readAllBytes());
		}

		// sharing the whole user folder leaves out the folders that are never shared
		String all = call("buildZip", "files", data.resolve("user").toString(), "fileName", "all.zip").getString("zipId");
		List<String> entries = new ArrayList<>();
		try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(data.resolve("internal/tmp/marketplace/" + all + "/all.zip")))) {
			for (ZipEntry e = zis.getNextEntry(); e != null; e = zis.getNextEntry())
				entries.add(e.getName());
		}
		assertTrue(entries.contains("strategies/S1.sqx") && !entries.contains("settings/private.cfg"), entries.toString());

		String second = call("buildZip", "files", strategy.toString(), "fileName", "again.zip").getString("zipId");
		assertTrue(Files.exists(data.resolve("internal/tmp/marketplace/" + second + "/again.zip")));
		assertEquals("Package removed.", call("cleanup", "zipId", second).getString("success"));
		assertFalse(Files.exists(data.resolve("internal/tmp/marketplace/" + second)));
	}

	@Test
	void compileBuildsTheInstalledSnippetsAndReportsFailures() throws Exception {
		install("good", null, "extend/Snippets/SQ/Good/Ok.java", "package SQ.Good; public class Ok { public int one() { return 1; } }");
		assertEquals("Compilation started.", call("compile", "productSlug", "good").getString("success"));
		assertEquals("done", last(await("marketplaceCompile", "slug", "good")));
		try (java.util.jar.JarFile jar = new java.util.jar.JarFile(data.resolve("internal/snippets.jar").toFile())) {
			assertTrue(jar.getEntry("SQ/Good/Ok.class") != null);
		}

		install("broken", null, "extend/Snippets/SQ/Broken/Bad.java", "package SQ.Broken; public class Bad { int x = ; }");
		call("compile", "productSlug", "broken");
		List<JSONObject> ev = await("marketplaceCompile", "slug", "broken");
		assertEquals("error", last(ev));
		assertTrue(ev.get(ev.size() - 1).getString("messages").contains("Bad.java:1: "), ev.toString());

		assertEquals("Compilation failed.", call("compile", "productSlug", "nothing").getString("error"));
	}
}
