package com.sysarex.plugin.Servlet.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sysarex.lib.app.MainApp;
import com.sysarex.webhost.HostApp;
import com.sysarex.webhost.Runner;

import io.github.classgraph.ClassGraph;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jetty.server.Server;
import org.json.JSONObject;

/**
 * The web host's runner in-process, with its data folder in a temp folder (or, from process(), a runner process
 * whose working folder is its data folder: the host's static paths are its own); requests as a client sends them.
 */
public class ServletHost {

	private Server server;
	private Process process;
	private int port;
	private Object previousApp;
	private final HttpClient http = HttpClient.newHttpClient();

	public ServletHost(Path dataDir) throws Exception {
		Field f = MainApp.class.getDeclaredField("app");
		f.setAccessible(true);
		previousApp = f.get(null);
		MainApp.add(new HostApp() {
			@Override
			public String _getDataPath() {
				return dataDir.toString() + "/";
			}
		});
		server = Runner.start(0);
		port = Runner.getPort(server);
	}

	private ServletHost() {
	}

	public static ServletHost process(Path dataDir) throws Exception {
		ServletHost host = new ServletHost();
		try (ServerSocket s = new ServerSocket(0)) {
			host.port = s.getLocalPort();
		}
		host.process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-XX:TieredStopAtLevel=1", "-cp", new ClassGraph().getClasspath(),
				"com.sysarex.webhost.Runner", "" + host.port).directory(dataDir.toFile()).redirectErrorStream(true).redirectOutput(dataDir.resolve("host.log").toFile()).start();
		for (int i = 0; i < 300 && host.process.isAlive(); i++) {
			try {
				host.send("GET", "/events/host", null, null);
				return host;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		host.stop();
		throw new Exception("The web host did not start: " + Files.readString(dataDir.resolve("host.log")));
	}

	public void stop() throws Exception {
		if (process != null) {
			process.destroy();
			process.waitFor();
			return;
		}
		server.stop();
		Field f = MainApp.class.getDeclaredField("app");
		f.setAccessible(true);
		f.set(null, previousApp);
	}

	public String send(String method, String path, String body, String contentType) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
		if (contentType != null) b.header("Content-Type", contentType);
		HttpResponse<String> r = http.send(b.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(200, r.statusCode(), path);
		return r.body();
	}

	/** A form POST (name, value, name, value...) or, with method GET/DELETE, the same as a query. */
	public JSONObject call(String method, String path, String... kv) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
		}
		String text = "POST".equals(method) ? send(method, path, form.toString(), "application/x-www-form-urlencoded")
				: send(method, path + (form.length() > 0 ? "?" + form : ""), null, null);
		return new JSONObject(text);
	}

	public JSONObject post(String path, String... kv) throws Exception {
		return call("POST", path, kv);
	}

	public JSONObject get(String path, String... kv) throws Exception {
		return call("GET", path, kv);
	}
}
