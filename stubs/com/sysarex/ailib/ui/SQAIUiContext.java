// Stand-in for the host's AI library (com.sysarex.ailib): a tool call asking the UI for its context
// publishes a "ui_context_request" event (with its requestId) and waits for the UI's answer.
package com.sysarex.ailib.ui;

import com.sysarex.ailib.chat.SQAIProgressPublisher;
import com.sysarex.ailib.chat.SQAITurns;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

public class SQAIUiContext {

	/** The UI's answer; null when the turn is stopped or the gate is reset. */
	public static JSONObject request(SQAITurns.Turn turn, long timeoutMs) throws Exception {
		String id = "ui" + Long.toString(System.nanoTime(), 36);
		CompletableFuture<JSONObject> f = new CompletableFuture<>();
		SQAIUiGate.waiting.put(id, f);
		SQAIProgressPublisher.get().add(new JSONObject().put("type", "ui_context_request").put("sessionId", turn.sessionId).put("requestId", id));
		long end = System.currentTimeMillis() + timeoutMs;
		try {
			while (!turn.cancelled) {
				try {
					return f.get(200, TimeUnit.MILLISECONDS);
				} catch (TimeoutException e) {
					if (System.currentTimeMillis() > end) throw new TimeoutException("The UI did not answer the context request.");
				}
			}
			return null;
		} finally {
			SQAIUiGate.waiting.remove(id);
		}
	}

	public static boolean complete(String requestId, JSONObject answer) {
		CompletableFuture<JSONObject> f = SQAIUiGate.waiting.remove(requestId);
		return f != null && f.complete(answer);
	}
}
