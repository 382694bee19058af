// Stand-in for the host's AI library (com.sysarex.ailib): the backend URLs known to the AI core, the
// non-empty entries of the "backendUrls" object of sqai.config.
package com.sysarex.ailib.chat;

import com.sysarex.ailib.model.SQAIConfig;

import org.json.JSONObject;

public class SQAIBackendUrls {

	public static JSONObject toJSON() {
		JSONObject urls = SQAIConfig.readConfigFile().optJSONObject("backendUrls");
		JSONObject out = new JSONObject();
		if (urls != null) {
			for (String k : urls.keySet()) {
				if (!urls.optString(k, "").trim().isEmpty()) out.put(k, urls.getString(k).trim());
			}
		}
		return out;
	}
}
