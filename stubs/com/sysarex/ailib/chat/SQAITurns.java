// Stand-in for the host's AI library (com.sysarex.ailib): the chat turns (one running per conversation) and
// the agent loop: it reads the attachments, asks the UI for its context when the message names the tool
// "@ui_context", notes the message in the memory when it is on, and takes the model's answer word by word.
package com.sysarex.ailib.chat;

import com.sysarex.ailib.agent.SQAIHarness;
import com.sysarex.ailib.agent.SQAIWakeup;
import com.sysarex.ailib.model.SQAIConfig;
import com.sysarex.ailib.model.SQAIModelFactory;
import com.sysarex.ailib.ui.SQAIUiContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQAITurns {

	static final Logger Log = LoggerFactory.getLogger("SQAITurns");

	/** The stand-in model's pace: the time it takes for a word of its answer. */
	private static final long WORD_MS = 25;
	/** How long a tool call waits for the UI's answer. */
	private static final long UI_WAIT_MS = 5 * 60 * 1000;

	public static volatile String currentSessionId = "";
	public static final Map<String, Turn> runningTurns = new ConcurrentHashMap<>();
	public static final Executor asyncTurnRunner = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "SQAI turn");
		t.setDaemon(true);
		return t;
	});

	public static class Turn {
		public final boolean wakeup;
		public final String message;
		public final JSONArray attachments;
		public final String sessionId;
		public volatile int toolCalls;
		public volatile boolean cancelled, stopped, discardFromHistory;
		public JSONArray reports;
		private final long started = System.currentTimeMillis();
		private volatile long ended;

		public Turn(boolean wakeup, String message, JSONArray attachments, String sessionId) {
			this.wakeup = wakeup;
			this.message = message;
			this.attachments = attachments;
			this.sessionId = sessionId != null ? sessionId : sessionOrDefault();
		}

		public long elapsedMs() {
			return (ended > 0 ? ended : System.currentTimeMillis()) - started;
		}
	}

	public static String sanitizeSessionId(String sid) {
		return sid != null && sid.trim().matches("[A-Za-z0-9_-][A-Za-z0-9._-]{0,79}") ? sid.trim() : null;
	}

	public static String sessionOrDefault() {
		return currentSessionId.isEmpty() ? "default" : currentSessionId;
	}

	public static String formatElapsed(long ms) {
		return ms < 60000 ? String.format("%.1f s", ms / 1000.0) : (ms / 60000) + " min " + (ms / 1000 % 60) + " s";
	}

	public static List<JSONObject> newActionList() {
		return Collections.synchronizedList(new ArrayList<>());
	}

	/** Collects the turn's steps, counts its tool calls and publishes each step. */
	public static Consumer<JSONObject> stepCollector(JSONArray steps, Turn turn, Consumer<JSONObject> publish) {
		return step -> {
			synchronized (steps) {
				steps.put(step);
			}
			if ("tool".equals(step.optString("type"))) turn.toolCalls++;
			publish.accept(new JSONObject().put("type", "step").put("sessionId", turn.sessionId).put("step", step));
		};
	}

	public static String runChatTurn(String message, List<JSONObject> actions, Consumer<JSONObject> steps, Turn turn) throws Exception {
		try {
			SQAIModelFactory.Model m = SQAIModelFactory.model;
			if (m == null) throw new IllegalStateException("No model is running (" + SQAIModelFactory.modelStatus + ")");
			StringBuilder prompt = new StringBuilder(message);
			for (int i = 0; turn.attachments != null && i < turn.attachments.length(); i++) {
				JSONObject a = turn.attachments.getJSONObject(i);
				File f = new File(a.getString("path"));
				if (!SQAIPathGrants.isGranted(f.getPath())) throw new IllegalStateException("The file " + a.getString("name") + " may not be read.");
				steps.accept(new JSONObject().put("type", "tool").put("tool", "read_attachment").put("name", a.getString("name")).put("bytes", f.length()));
				prompt.append("\n[").append(a.getString("name")).append("] ").append(readStart(f, 2000));
			}
			if (message.contains("@ui_context")) {
				steps.accept(new JSONObject().put("type", "tool").put("tool", "ui_context"));
				JSONObject ctx = SQAIUiContext.request(turn, UI_WAIT_MS);
				prompt.append("\n[UI context] ").append(ctx == null ? "(no answer)" : ctx.toString());
			}
			JSONObject cfg = SQAIConfig.readConfigFile();
			if (SQAIHarness.memoryEnabled(cfg)) {
				SQAIHarness.remember(message);
				steps.accept(new JSONObject().put("type", "memory").put("noted", message.length() > 80 ? message.substring(0, 80) + "..." : message));
			}
			JSONArray history = SQAIHarness.context(turn.sessionId);
			String answer = m.answer(history, prompt.toString());
			StringBuilder taken = new StringBuilder();
			for (String w : answer.split(" ")) {
				if (turn.cancelled) {
					turn.stopped = true;
					break;
				}
				taken.append(taken.length() > 0 ? " " : "").append(w);
				Thread.sleep(WORD_MS);
			}
			String reply = turn.stopped ? taken + " [stopped]" : answer;
			steps.accept(new JSONObject().put("type", "model").put("model", m.id).put("words", taken.toString().split(" ").length));
			save(turn, message, new JSONObject().put("role", "assistant").put("content", reply).put("model", m.id).put("toolCalls", turn.toolCalls)
					.put("elapsedMs", turn.elapsedMs()));
			return reply;
		} finally {
			turn.ended = System.currentTimeMillis();
		}
	}

	private static void save(Turn turn, String message, JSONObject reply) throws Exception {
		if (turn.discardFromHistory) return;
		JSONObject user = new JSONObject().put("role", turn.wakeup ? "wakeup" : "user").put("content", message);
		if (turn.attachments != null) {
			JSONArray names = new JSONArray();
			for (int i = 0; i < turn.attachments.length(); i++) names.put(turn.attachments.getJSONObject(i).getString("name"));
			user.put("attachments", names);
		}
		SQAIHarness.context(turn.sessionId).put(user).put(reply);
		SQAISessionStore.append(turn.sessionId, user, reply);
	}

	private static String readStart(File f, int max) throws Exception {
		try (InputStream in = new FileInputStream(f)) {
			return new String(in.readNBytes(max), StandardCharsets.UTF_8).trim();
		}
	}

	public static void runAsyncTurn(String message, Turn turn) {
		JSONArray steps = new JSONArray();
		List<JSONObject> actions = newActionList();
		String reply;
		try {
			reply = runChatTurn(message, actions, stepCollector(steps, turn, SQAIProgressPublisher.get()::add), turn);
		} catch (Exception e) {
			Log.error("SQAI: turn failed", e);
			reply = failedTurnReply(turn, e);
			persistFailedTurn(turn, message, reply);
		} finally {
			runningTurns.remove(turn.sessionId, turn);
		}
		SQAIProgressPublisher.get().add(new JSONObject().put("type", "chat_reply").put("sessionId", turn.sessionId).put("reply", reply)
				.put("elapsedMs", turn.elapsedMs()).put("toolCalls", turn.toolCalls).put("stopped", turn.stopped).put("steps", steps)
				.put("actions", new JSONArray(actions)).put("wakeup", turn.wakeup));
		SQAIProgressPublisher.get().add(new JSONObject().put("type", "done").put("sessionId", turn.sessionId).put("elapsedMs", turn.elapsedMs())
				.put("toolCalls", turn.toolCalls).put("stopped", turn.stopped));
	}

	public static String failedTurnReply(Turn turn, Exception e) {
		return "The turn failed after " + turn.toolCalls + " tool call(s): " + SQAIHttp.message(e);
	}

	public static void persistFailedTurn(Turn turn, String message, String reply) {
		try {
			save(turn, message, new JSONObject().put("role", "assistant").put("content", reply).put("error", true));
		} catch (Exception e) {
			Log.error("SQAI: cannot save the failed turn", e);
		}
	}

	/** The current conversation's running turn, else any running turn. */
	public static Turn anyRunningTurn() {
		Turn t = runningTurns.get(sessionOrDefault());
		return t != null ? t : runningTurns.values().stream().findFirst().orElse(null);
	}

	public static void cancel(Turn t) {
		t.cancelled = true;
	}

	/** Schedules the wakeup left pending before the last shutdown. */
	public static void initWakeups() throws Exception {
		SQAIWakeup.get().restore();
	}
}
