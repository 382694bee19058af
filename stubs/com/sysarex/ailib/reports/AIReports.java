// Stand-in for the host's AI library (com.sysarex.ailib): the reports the agent's tools saved for a
// conversation (reports/<sessionId>.json in internal/web/SQAI), shown in the history until it names them.
package com.sysarex.ailib.reports;

import com.sysarex.ailib.model.SQAIConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AIReports {

	private static volatile String currentSession = "";

	public static void setCurrentSession(String sid) {
		currentSession = sid;
	}

	/** Records a saved report for the current conversation. */
	public static synchronized void add(String name, String file) throws Exception {
		String sid = currentSession.isEmpty() ? "default" : currentSession;
		File idx = SQAIConfig.file("reports/" + sid + ".json");
		JSONArray a = SQAIConfig.readArray(idx);
		a.put(new JSONObject().put("role", "report").put("sessionId", sid).put("name", name).put("file", file).put("time", System.currentTimeMillis()));
		SQAIConfig.writeText(idx, a.toString(2));
	}

	/** The saved reports whose file the history does not name. */
	public static synchronized List<JSONObject> orphanHistoryEntries(JSONArray history) {
		String text = history.toString();
		List<JSONObject> out = new ArrayList<>();
		File[] files = new File(SQAIConfig.dir(), "reports").listFiles((d, n) -> n.endsWith(".json"));
		for (File f : files == null ? new File[0] : files) {
			JSONArray a = SQAIConfig.readArray(f);
			for (int i = 0; i < a.length(); i++) {
				if (!text.contains(JSONObject.quote(a.getJSONObject(i).getString("file")))) out.add(a.getJSONObject(i));
			}
		}
		return out;
	}

	public static synchronized void deleteSession(String sid) {
		SQAIConfig.file("reports/" + sid + ".json").delete();
	}
}
