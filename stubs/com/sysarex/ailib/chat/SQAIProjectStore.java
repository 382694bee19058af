// Stand-in for the host's AI library (com.sysarex.ailib): the conversation folders ("projects") and
// the pinned conversations, kept in projects.json in internal/web/SQAI under the data path.
package com.sysarex.ailib.chat;

import com.sysarex.ailib.model.SQAIConfig;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class SQAIProjectStore {

	private static File file() {
		return SQAIConfig.file("projects.json");
	}

	private static JSONObject read() {
		JSONObject d = SQAIConfig.readJSON(file());
		if (!d.has("projects")) d.put("projects", new JSONArray());
		if (!d.has("pinned")) d.put("pinned", new JSONArray());
		return d;
	}

	private static JSONObject find(JSONObject d, String projectId) {
		JSONArray p = d.getJSONArray("projects");
		for (int i = 0; i < p.length(); i++) {
			if (p.getJSONObject(i).getString("id").equals(projectId)) return p.getJSONObject(i);
		}
		return null;
	}

	private static void removeValue(JSONArray a, String v) {
		for (int i = a.length() - 1; i >= 0; i--) {
			if (v.equals(a.getString(i))) a.remove(i);
		}
	}

	public static synchronized JSONArray projects() {
		return read().getJSONArray("projects");
	}

	public static synchronized JSONArray pinned() {
		return read().getJSONArray("pinned");
	}

	public static synchronized String createProject(String name) {
		if (name == null || name.trim().isEmpty()) return null;
		JSONObject d = read();
		String id = "p" + Long.toString(System.nanoTime(), 36);
		d.getJSONArray("projects").put(new JSONObject().put("id", id).put("name", name.trim()).put("sessions", new JSONArray()));
		SQAIConfig.writeJSON(file(), d);
		return id;
	}

	public static synchronized boolean renameProject(String projectId, String name) {
		JSONObject d = read();
		JSONObject p = projectId == null ? null : find(d, projectId);
		if (p == null || name == null || name.trim().isEmpty()) return false;
		p.put("name", name.trim());
		SQAIConfig.writeJSON(file(), d);
		return true;
	}

	/** Deletes the folder; its conversations go back to the plain chat list. */
	public static synchronized boolean deleteProject(String projectId) {
		JSONObject d = read();
		JSONObject p = projectId == null ? null : find(d, projectId);
		if (p == null) return false;
		JSONArray all = d.getJSONArray("projects");
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i) == p) all.remove(i);
		}
		SQAIConfig.writeJSON(file(), d);
		return true;
	}

	/** Moves the conversation into the project; no (or an unknown) project moves it back to the chats. */
	public static synchronized void moveSession(String sid, String projectId) {
		JSONObject d = read();
		JSONArray all = d.getJSONArray("projects");
		for (int i = 0; i < all.length(); i++) removeValue(all.getJSONObject(i).getJSONArray("sessions"), sid);
		JSONObject p = projectId == null ? null : find(d, projectId);
		if (p != null) p.getJSONArray("sessions").put(sid);
		SQAIConfig.writeJSON(file(), d);
	}

	public static synchronized void pin(String sid) {
		JSONObject d = read();
		removeValue(d.getJSONArray("pinned"), sid);
		d.getJSONArray("pinned").put(sid);
		SQAIConfig.writeJSON(file(), d);
	}

	public static synchronized void unpin(String sid) {
		JSONObject d = read();
		removeValue(d.getJSONArray("pinned"), sid);
		SQAIConfig.writeJSON(file(), d);
	}

	public static synchronized void forgetSession(String sid) {
		moveSession(sid, null);
		unpin(sid);
	}

	public static synchronized void forgetAllSessions() {
		JSONObject d = read();
		JSONArray all = d.getJSONArray("projects");
		for (int i = 0; i < all.length(); i++) all.getJSONObject(i).put("sessions", new JSONArray());
		SQAIConfig.writeJSON(file(), d.put("pinned", new JSONArray()));
	}
}
