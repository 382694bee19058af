// Stand-in for the host's AI library (com.sysarex.ailib): the scheduled continuation ("wakeup") of a
// conversation, kept in wakeup.json (sessionId, at = time in ms, message) so that it outlives a restart;
// when it is due, a wakeup turn runs the message in its conversation.
package com.sysarex.ailib.agent;

import com.sysarex.ailib.chat.SQAITurns;
import com.sysarex.ailib.model.SQAIConfig;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQAIWakeup {

	static final Logger Log = LoggerFactory.getLogger("SQAIWakeup");
	private static final SQAIWakeup instance = new SQAIWakeup();

	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "SQAI wakeup");
		t.setDaemon(true);
		return t;
	});
	private ScheduledFuture<?> pending;
	private JSONObject planned;

	public static SQAIWakeup get() {
		return instance;
	}

	private static File file() {
		return SQAIConfig.file("wakeup.json");
	}

	/** Schedules the wakeup saved in wakeup.json. */
	public synchronized void restore() {
		JSONObject w = SQAIConfig.readJSON(file());
		if (!w.has("at") || !w.has("message")) return;
		if (pending != null) pending.cancel(false);
		planned = w;
		pending = timer.schedule(() -> fire(w), Math.max(0, w.getLong("at") - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
		Log.info("SQAI wakeup scheduled: " + w);
	}

	private void fire(JSONObject w) {
		synchronized (this) {
			if (planned != w) return;
			pending = null;
			planned = null;
			file().delete();
		}
		SQAITurns.Turn t = new SQAITurns.Turn(true, w.getString("message"), null, SQAITurns.sanitizeSessionId(w.optString("sessionId", null)));
		if (SQAITurns.runningTurns.putIfAbsent(t.sessionId, t) != null) {
			Log.info("SQAI wakeup skipped: a turn is running in " + t.sessionId);
			return;
		}
		SQAITurns.runAsyncTurn(t.message, t);
	}

	public synchronized JSONObject status() {
		JSONObject r = new JSONObject().put("pending", planned != null);
		if (planned != null) {
			r.put("sessionId", planned.optString("sessionId")).put("at", planned.getLong("at")).put("message", planned.getString("message"))
					.put("dueInMs", Math.max(0, planned.getLong("at") - System.currentTimeMillis()));
		}
		SQAITurns.Turn running = SQAITurns.runningTurns.values().stream().filter(t -> t.wakeup).findFirst().orElse(null);
		r.put("running", running != null);
		if (running != null) r.put("runningSessionId", running.sessionId).put("elapsedMs", running.elapsedMs());
		return r;
	}

	public synchronized JSONObject cancel(String reason) {
		boolean had = planned != null;
		if (pending != null) pending.cancel(false);
		pending = null;
		planned = null;
		file().delete();
		if (had) Log.info("SQAI wakeup cancelled (" + reason + ")");
		return new JSONObject().put("cancelled", had).put("reason", reason);
	}
}
