// Stand-in for the host's AI library (com.sysarex.ailib): the roster of external MCP servers the agent
// may use, kept in mcp-servers.json ({"mcpServers":{name:{url | command, headers, enabled}}}). Connecting
// checks that a server can be reached: its host and port for a url, its program for a command.
package com.sysarex.ailib.agent;

import com.sysarex.ailib.model.SQAIConfig;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SQAIMcpServers {

	/** A server of the roster. */
	public static class Server {
		public final String name;
		public final JSONObject cfg;

		Server(String name, JSONObject cfg) {
			this.name = name;
			this.cfg = cfg;
		}
	}

	/** name -> "" when connected, else the connection error. */
	private static final Map<String, String> connections = new ConcurrentHashMap<>();

	private static File file() {
		return SQAIConfig.file("mcp-servers.json");
	}

	private static JSONObject roster() {
		JSONObject d = SQAIConfig.readJSON(file());
		if (!d.has("mcpServers")) d.put("mcpServers", new JSONObject());
		return d;
	}

	public static synchronized JSONObject status(boolean connect) {
		JSONObject servers = roster().getJSONObject("mcpServers");
		JSONArray list = new JSONArray();
		for (String name : servers.keySet()) {
			JSONObject c = servers.getJSONObject(name);
			boolean enabled = c.optBoolean("enabled", true);
			if (connect && enabled && !connections.containsKey(name)) connections.put(name, connect(c));
			String err = connections.get(name);
			JSONObject s = new JSONObject().put("name", name).put("enabled", enabled).put("connected", "".equals(err))
					.put("transport", c.has("url") ? "http" : "stdio").put("target", c.has("url") ? c.getString("url") : c.getString("command"));
			if (err != null && !err.isEmpty()) s.put("error", err);
			list.put(s);
		}
		return new JSONObject().put("success", "ok").put("servers", list);
	}

	private static String connect(JSONObject c) {
		try {
			if (c.has("url")) {
				URI u = new URI(c.getString("url"));
				int port = u.getPort() > 0 ? u.getPort() : "https".equals(u.getScheme()) ? 443 : 80;
				try (Socket s = new Socket()) {
					s.connect(new InetSocketAddress(u.getHost(), port), 2000);
				}
				return "";
			}
			String cmd = c.getString("command");
			if (new File(cmd).canExecute()) return "";
			for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
				if (new File(dir, cmd).canExecute()) return "";
			}
			return "Program not found: " + cmd;
		} catch (Exception e) {
			return "Cannot connect: " + e;
		}
	}

	/** Adds the servers of the JSON: {"mcpServers":{...}}, {name:{...},...}, or one server's object under the given name. */
	public static synchronized List<String> putJson(String name, String json) {
		JSONObject in = new JSONObject(json);
		JSONObject servers = in.has("mcpServers") ? in.getJSONObject("mcpServers") : name != null ? new JSONObject().put(name, in) : in;
		JSONObject d = roster();
		List<String> added = new ArrayList<>();
		for (String n : servers.keySet()) {
			JSONObject c = servers.optJSONObject(n);
			if (c == null || !(c.has("url") || c.has("command"))) throw new IllegalArgumentException("The server '" + n + "' needs a url or a command.");
			d.getJSONObject("mcpServers").put(n, c);
			connections.remove(n);
			added.add(n);
		}
		SQAIConfig.writeJSON(file(), d);
		return added;
	}

	public static synchronized boolean remove(String name) {
		JSONObject d = roster();
		if (d.getJSONObject("mcpServers").remove(name) == null) return false;
		SQAIConfig.writeJSON(file(), d);
		connections.remove(name);
		return true;
	}

	/** The server's settings after the change, null for an unknown server. */
	public static synchronized JSONObject setEnabled(String name, boolean enabled) {
		JSONObject d = roster();
		JSONObject c = d.getJSONObject("mcpServers").optJSONObject(name);
		if (c == null) return null;
		c.put("enabled", enabled);
		SQAIConfig.writeJSON(file(), d);
		connections.remove(name);
		return c;
	}

	public static void disconnect(String name) {
		connections.remove(name);
	}

	public static void disconnectAll() {
		connections.clear();
	}

	public static synchronized Server find(String name) {
		JSONObject c = roster().getJSONObject("mcpServers").optJSONObject(name);
		return c == null ? null : new Server(name, c);
	}

	/** Starts the OAuth login: the address where the user signs in (the server's authorizationUrl, or its /authorize). */
	public static JSONObject startLogin(Server s) {
		if (!s.cfg.has("url")) throw new IllegalStateException("The server '" + s.name + "' has no url to log in to.");
		URI u = URI.create(s.cfg.getString("url"));
		String auth = s.cfg.optString("authorizationUrl", u.getScheme() + "://" + u.getAuthority() + "/authorize");
		String state = UUID.randomUUID().toString();
		SQAIMcpOAuth.pending(s.name, state);
		return new JSONObject().put("authorizationUrl", auth + (auth.contains("?") ? "&" : "?") + "response_type=code&client_id=sqai&state=" + state)
				.put("state", state);
	}

	/** Puts back the headers the server had before a login replaced them. */
	public static synchronized boolean restoreHeaders(String name) {
		JSONObject d = roster();
		JSONObject c = d.getJSONObject("mcpServers").optJSONObject(name);
		if (c == null || !c.has("savedHeaders")) return false;
		c.put("headers", c.remove("savedHeaders"));
		SQAIConfig.writeJSON(file(), d);
		connections.remove(name);
		return true;
	}
}
