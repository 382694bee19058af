// Stand-in for the host's AI library (com.sysarex.ailib): the AI plugins (extensions/<plugin>/commands/
// <command>.md in internal/web/SQAI) wired into the agent: a rescan writes their index, extensions.json.
package com.sysarex.ailib.extensions;

import com.sysarex.ailib.model.SQAIConfig;

import java.io.File;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class AIExtensions {

	public static synchronized JSONObject syncClaudeWiring() throws Exception {
		File[] plugins = new File(SQAIConfig.dir(), "extensions").listFiles(File::isDirectory);
		JSONArray list = new JSONArray();
		for (File p : plugins == null ? new File[0] : plugins) {
			File[] cmds = new File(p, "commands").listFiles((d, n) -> n.endsWith(".md"));
			JSONArray commands = new JSONArray();
			if (cmds != null) Arrays.sort(cmds);
			for (File c : cmds == null ? new File[0] : cmds) {
				String first = SQAIConfig.readText(c).trim().split("\n")[0].replaceAll("^#+\\s*", "");
				commands.put(new JSONObject().put("command", "/" + p.getName() + ":" + c.getName().replaceAll("\\.md$", "")).put("description", first));
			}
			list.put(new JSONObject().put("plugin", p.getName()).put("commands", commands));
		}
		JSONObject index = new JSONObject().put("plugins", list).put("syncedAt", System.currentTimeMillis());
		SQAIConfig.writeText(SQAIConfig.file("extensions.json"), index.toString(2));
		return index;
	}
}
