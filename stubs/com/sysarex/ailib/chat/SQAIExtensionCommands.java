// Stand-in for the host's AI library (com.sysarex.ailib): lists the AI plugins' commands from the index
// the last rescan wrote (a first call makes the index).
package com.sysarex.ailib.chat;

import com.sysarex.ailib.extensions.AIExtensions;
import com.sysarex.ailib.model.SQAIConfig;

import org.json.JSONObject;

public class SQAIExtensionCommands {

	public static String handleExtensions() throws Exception {
		JSONObject index = SQAIConfig.readJSON(SQAIConfig.file("extensions.json"));
		if (!index.has("plugins")) index = AIExtensions.syncClaudeWiring();
		return index.put("success", "ok").toString();
	}
}
