// Stand-in for the host's AI library (com.sysarex.ailib): request-parameter and JSON-answer helpers.
package com.sysarex.ailib.chat;

import java.util.Map;

import org.json.JSONObject;

public class SQAIHttp {

	public static String getParamOrNull(Map<String, String[]> params, String name) {
		String[] v = params == null ? null : params.get(name);
		return v == null || v.length == 0 ? null : v[0];
	}

	public static String optParam(Map<String, String[]> params, String name) {
		String v = getParamOrNull(params, name);
		return v == null ? "" : v;
	}

	public static boolean isTruthy(String v) {
		return v != null && ("1".equals(v.trim()) || "true".equalsIgnoreCase(v.trim()) || "yes".equalsIgnoreCase(v.trim()) || "on".equalsIgnoreCase(v.trim()));
	}

	public static String message(Exception e) {
		return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
	}

	public static String errorJSON(String msg) {
		return new JSONObject().put("error", msg).toString();
	}
}
