// Stand-in for the host's AI library (com.sysarex.ailib): the conversations, one JSON file each
// (sessions/<id>.json: id, name, updated, messages) in internal/web/SQAI under the data path.
package com.sysarex.ailib.chat;

import com.sysarex.ailib.model.SQAIConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SQAISessionStore {

	private static File file(String sid) {
		return SQAIConfig.file("sessions/" + sid + ".json");
	}

	public static synchronized JSONArray load(String sid) {
		JSONArray m = SQAIConfig.readJSON(file(sid)).optJSONArray("messages");
		return m == null ? new JSONArray() : m;
	}

	public static synchronized JSONArray loadTail(String sid, int n) {
		JSONArray all = load(sid), tail = new JSONArray();
		for (int i = Math.max(0, all.length() - n); i < all.length(); i++) tail.put(all.get(i));
		return tail;
	}

	/** Adds the entries to the conversation; a new conversation is named after its first message. */
	public static synchronized void append(String sid, JSONObject... entries) throws Exception {
		JSONObject s = SQAIConfig.readJSON(file(sid));
		JSONArray m = s.optJSONArray("messages");
		if (m == null) s.put("messages", m = new JSONArray());
		for (JSONObject e : entries) m.put(e.put("sessionId", sid).put("time", System.currentTimeMillis()));
		if (!s.has("name")) {
			String first = entries[0].optString("content").trim().replaceAll("\\s+", " ");
			s.put("name", first.length() > 40 ? first.substring(0, 40) + "..." : first);
		}
		SQAIConfig.writeText(file(sid), s.put("id", sid).put("updated", System.currentTimeMillis()).toString());
	}

	/** The conversations, the latest first: id, name, updated, messages (count). */
	public static synchronized JSONArray sessions() {
		File[] files = new File(SQAIConfig.dir(), "sessions").listFiles((d, n) -> n.endsWith(".json"));
		List<JSONObject> list = new ArrayList<>();
		for (File f : files == null ? new File[0] : files) {
			JSONObject s = SQAIConfig.readJSON(f);
			JSONArray m = s.optJSONArray("messages");
			list.add(new JSONObject().put("id", s.optString("id")).put("name", s.optString("name")).put("updated", s.optLong("updated"))
					.put("messages", m == null ? 0 : m.length()));
		}
		list.sort((a, b) -> Long.compare(b.getLong("updated"), a.getLong("updated")));
		return new JSONArray(list);
	}

	public static synchronized void delete(String sid) {
		file(sid).delete();
	}

	public static synchronized void deleteAll() {
		JSONArray all = sessions();
		for (int i = 0; i < all.length(); i++) delete(all.getJSONObject(i).getString("id"));
	}

	public static synchronized void rename(String sid, String name) {
		JSONObject s = SQAIConfig.readJSON(file(sid));
		SQAIConfig.writeJSON(file(sid), s.put("id", sid).put("name", name.trim()).put("updated", s.optLong("updated", System.currentTimeMillis())));
	}
}
