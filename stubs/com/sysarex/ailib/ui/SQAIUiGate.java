// Stand-in for the host's AI library (com.sysarex.ailib): the gate between the agent's tool calls and
// the UI: the tool calls waiting for the UI's answer, by request id.
package com.sysarex.ailib.ui;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class SQAIUiGate {

	static final Map<String, CompletableFuture<JSONObject>> waiting = new ConcurrentHashMap<>();

	/** Drops every waiting tool call: each goes on without an answer. */
	public static void reset() {
		for (CompletableFuture<JSONObject> f : waiting.values()) f.complete(null);
		waiting.clear();
	}
}
