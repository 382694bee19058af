// Stand-in for the host's AI library (com.sysarex.ailib): publishes the chat's progress events (steps,
// chat_reply, done) to the host's web socket, page "sqai" (see SQWebSocketManager's stand-in).
package com.sysarex.ailib.chat;

import com.sysarex.tradinglib.project.websocket.DataToSend;
import com.sysarex.tradinglib.project.websocket.SQWebSocketManager;

import org.json.JSONObject;

public class SQAIProgressPublisher {

	private static final SQAIProgressPublisher instance = new SQAIProgressPublisher();

	public static SQAIProgressPublisher get() {
		return instance;
	}

	public void add(JSONObject event) {
		SQWebSocketManager.addToDataQueue(new DataToSend("sqai", event), new String[] { "sqai" });
	}
}
