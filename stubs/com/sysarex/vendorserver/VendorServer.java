// Stand-in for the vendor's servers (licence server, update feed, news feed) on 127.0.0.1.
// The licence server always refuses; /update/... and /news/... are served from the folder it is given.
package com.sysarex.vendorserver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class VendorServer {

	/** args: port folder */
	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Vendor server stand-in on http://127.0.0.1:" + server.getAddress().getPort() + " serving " + new File(args[1]).getAbsolutePath());
	}

	public static HttpServer start(int port, File folder) throws IOException {
		Path root = folder.toPath().toAbsolutePath().normalize();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/license/", ex -> {
			String code = param(ex, "code");
			send(ex, 200, new JSONObject().put("verified", false)
					.put("message", "License number '" + code + "' is not valid.").toString().getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/", ex -> {
			Path file = root.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
			if (file.startsWith(root) && Files.isRegularFile(file)) {
				send(ex, 200, Files.readAllBytes(file));
			} else {
				send(ex, 404, "Not found".getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
		return server;
	}

	private static String param(HttpExchange ex, String name) {
		String q = ex.getRequestURI().getRawQuery();
		for (String p : q == null ? new String[0] : q.split("&")) {
			if (p.startsWith(name + "=")) {
				return URLDecoder.decode(p.substring(name.length() + 1), StandardCharsets.UTF_8);
			}
		}
		return "";
	}

	private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
