// Stand-in for the host's AI library (com.sysarex.ailib): the model factory. The SysaRex AI service
// (gateway of provider "sq") can't be had: its stand-in offers two in-process models that answer
// from the prompt they are given. The chosen model is the "sq"."model" slug of sqai.config.
package com.sysarex.ailib.model;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQAIModelFactory {

	static final Logger Log = LoggerFactory.getLogger("SQAIModelFactory");

	public static volatile Model model;
	public static volatile String modelStatus = "Not initialized";

	/** The stand-in chat model: its answer quotes the prompt it answers and counts the messages. */
	public static class Model {
		public final String id;

		Model(String id) {
			this.id = id;
		}

		/** history = the conversation so far (entries with "role"), prompt = the new message. */
		public String answer(JSONArray history, String prompt) {
			int n = 1;
			for (int i = 0; i < history.length(); i++) {
				if ("user".equals(history.getJSONObject(i).optString("role"))) n++;
			}
			String p = prompt.trim().replaceAll("\\s+", " ");
			return "[" + id + "] Answer to message " + n + ": \"" + (p.length() > 400 ? p.substring(0, 400) + "..." : p) + "\"";
		}
	}

	public static void initModel() {
		JSONObject cfg = SQAIConfig.readConfigFile();
		String slug = getModelName(cfg);
		if (slug.isEmpty()) {
			model = null;
			modelStatus = "No model selected";
		} else if (find(slug) == null && !SQAIConfig.isTestMode()) {
			model = null;
			modelStatus = "Unknown model '" + slug + "'";
		} else {
			model = new Model(slug);
			modelStatus = "Model " + slug + " ready";
		}
		Log.info("SQAI model: " + modelStatus);
	}

	public static String getModelName(JSONObject cfg) {
		return SQAIConfig.sqSection(cfg).optString("model", "").trim();
	}

	/** The gateway's model list; null in test mode. */
	public static JSONObject getGatewayModels() {
		if (SQAIConfig.isTestMode()) return null;
		JSONArray models = new JSONArray()
				.put(new JSONObject().put("id", "sq-lite").put("label", "SQ Lite (stand-in)"))
				.put(new JSONObject().put("id", "sq-pro").put("label", "SQ Pro (stand-in)"));
		return new JSONObject().put("models", models).put("default", models.getJSONObject(0));
	}

	public static String gatewayLabel() {
		return "the SysaRex AI service (in-process stand-in)";
	}

	private static JSONObject find(String slug) {
		JSONObject gw = getGatewayModels();
		JSONArray models = gw == null ? new JSONArray() : gw.getJSONArray("models");
		for (int i = 0; i < models.length(); i++) {
			if (slug.equals(models.getJSONObject(i).getString("id"))) return models.getJSONObject(i);
		}
		return null;
	}

	/** The chosen model's entry, or the gateway's default one when none is chosen. */
	public static JSONObject resolveSqModel(JSONObject sq) {
		String slug = sq.optString("model", "").trim();
		JSONObject gw = getGatewayModels();
		if (slug.isEmpty()) return gw == null ? new JSONObject() : new JSONObject(gw.getJSONObject("default").toMap()).put("default", true);
		JSONObject e = find(slug);
		return e != null ? e : new JSONObject().put("id", slug).put("known", false);
	}

	public static JSONObject switchModel(JSONObject cfg) throws Exception {
		String slug = getModelName(cfg);
		if (slug.isEmpty()) throw new Exception("no model given");
		if (find(slug) == null && !SQAIConfig.isTestMode()) throw new Exception("unknown model '" + slug + "'");
		SQAIConfig.writeConfigFile(cfg);
		initModel();
		return new JSONObject().put("success", modelStatus).put("modelName", slug);
	}

	/** Drops a chosen model the gateway no longer offers. */
	public static JSONObject pruneStaleModel(JSONObject cfg) {
		String slug = getModelName(cfg);
		if (!slug.isEmpty() && getGatewayModels() != null && find(slug) == null) {
			SQAIConfig.sqSection(cfg).remove("model");
			try {
				SQAIConfig.writeConfigFile(cfg);
			} catch (Exception e) {
				Log.warn("Cannot write the config: " + e.getMessage());
			}
			Log.info("SQAI: dropped the stale model " + slug);
		}
		return cfg;
	}
}
