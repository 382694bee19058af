// Stand-in for the host's AI library (com.sysarex.ailib): the OAuth logins started for the MCP servers,
// kept in mcp-oauth.json ({name: state}).
package com.sysarex.ailib.agent;

import com.sysarex.ailib.model.SQAIConfig;

import java.io.File;

import org.json.JSONObject;

public class SQAIMcpOAuth {

	private static File file() {
		return SQAIConfig.file("mcp-oauth.json");
	}

	static synchronized void pending(String name, String state) {
		SQAIConfig.writeJSON(file(), SQAIConfig.readJSON(file()).put(name, state));
	}

	/** Forgets the server's login; true when one was started. */
	public static synchronized boolean logout(String name) {
		JSONObject d = SQAIConfig.readJSON(file());
		boolean had = d.remove(name) != null;
		SQAIConfig.writeJSON(file(), d);
		return had;
	}
}
