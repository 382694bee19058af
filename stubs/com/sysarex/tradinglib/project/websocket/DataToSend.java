// Stand-in for the web host's (StrategyQuant X server's) web-socket message: one named event with its JSON data.
package com.sysarex.tradinglib.project.websocket;

import org.json.JSONObject;

public class DataToSend {
	private final String name;
	private final JSONObject data;

	public DataToSend(String name, JSONObject data) {
		this.name = name;
		this.data = data;
	}

	public JSONObject toJSON() {
		return new JSONObject().put("name", name).put("data", data);
	}
}
