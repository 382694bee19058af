package com.sysarex.plugin.Servlet.impl;

import com.sysarex.lib.app.MainApp;
import com.sysarex.webhost.HostApp;
import com.sysarex.webhost.Runner;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.eclipse.jetty.server.Server;
import org.json.JSONObject;

/** The web host's runner in-process, with its data folder in a temp folder; requests as a client sends them. */
public class ServletHost {

	private final Server server;
	private final Object previousApp;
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
	}

	public void stop() throws Exception {
		server.stop();
		Field f = MainApp.class.getDeclaredField("app");
		f.setAccessible(true);
		f.set(null, previousApp);
	}

	public String send(String method, String path, String body, String contentType) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + Runner.getPort(server) + path));
		if (contentType != null) b.header("Content-Type", contentType);
		return http.send(b.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build(),
				HttpResponse.BodyHandlers.ofString()).body();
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
