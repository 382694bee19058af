// Stand-in for the host's AI library (com.sysarex.ailib): the user's consent to the AI service's terms,
// kept as "termsAcceptedAt" in sqai.config.
package com.sysarex.ailib.chat;

import com.sysarex.ailib.model.SQAIConfig;

import org.json.JSONObject;

public class SQAITerms {

	public static synchronized String accept() throws Exception {
		JSONObject cfg = SQAIConfig.readConfigFile();
		if (!cfg.has("termsAcceptedAt")) {
			cfg.put("termsAcceptedAt", System.currentTimeMillis());
			SQAIConfig.writeConfigFile(cfg);
		}
		return status();
	}

	public static String status() {
		JSONObject cfg = SQAIConfig.readConfigFile();
		JSONObject r = new JSONObject().put("accepted", cfg.has("termsAcceptedAt"));
		if (cfg.has("termsAcceptedAt")) r.put("acceptedAt", cfg.getLong("termsAcceptedAt"));
		return r.toString();
	}
}
