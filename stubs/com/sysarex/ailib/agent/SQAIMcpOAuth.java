// Stand-in for the host's AI library (com.sysarex.ailib): the OAuth state of the MCP servers (logins
// started, tokens), kept in mcp-oauth.json ({"pending":{name:state},"tokens":{name:token}}).
package com.sysarex.ailib.agent;

import com.sysarex.ailib.model.SQAIConfig;

import java.io.File;

import org.json.JSONObject;

public class SQAIMcpOAuth {

	private static File file() {
		return SQAIConfig.file("mcp-oauth.json");
	}

	private static JSONObject read() {
		JSONObject d = SQAIConfig.readJSON(file());
		if (!d.has("pending")) d.put("pending", new JSONObject());
		if (!d.has("tokens")) d.put("tokens", new JSONObject());
		return d;
	}

	static synchronized void pending(String name, String state) {
		JSONObject d = read();
		d.getJSONObject("pending").put(name, state);
		write(d);
	}

	static synchronized boolean hasToken(String name) {
		return read().getJSONObject("tokens").has(name);
	}

	/** Forgets the server's token and any login in progress; true when it was logged in. */
	public static synchronized boolean logout(String name) {
		JSONObject d = read();
		boolean had = d.getJSONObject("tokens").remove(name) != null;
		d.getJSONObject("pending").remove(name);
		write(d);
		return had;
	}

	private static void write(JSONObject d) {
		try {
			SQAIConfig.writeText(file(), d.toString(2));
		} catch (Exception e) {
			throw new IllegalStateException("Cannot write mcp-oauth.json: " + e.getMessage(), e);
		}
	}
}
