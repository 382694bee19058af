// Stand-in for the host's AI library (com.sysarex.ailib): the agent loop's one-shot completion (no
// tools), answered by the running stand-in model.
package com.sysarex.ailib.agent;

import com.sysarex.ailib.model.SQAIModelFactory;

import org.json.JSONArray;

public class SQAIAgentLoop {

	public static String oneShotCompletion(String system, String prompt) throws Exception {
		SQAIModelFactory.Model m = SQAIModelFactory.model;
		if (m == null) throw new IllegalStateException("No model is running (" + SQAIModelFactory.modelStatus + ")");
		return m.answer(new JSONArray(), prompt);
	}
}
