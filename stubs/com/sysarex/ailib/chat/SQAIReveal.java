// Stand-in for the host's AI library (com.sysarex.ailib): asks the UI (through a "reveal" action) to
// select a saved file in the OS file manager.
package com.sysarex.ailib.chat;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class SQAIReveal {

	public static JSONObject reveal(String path) {
		File f = new File(path);
		if (!f.exists()) return new JSONObject().put("error", "No such file: " + path);
		JSONObject action = new JSONObject().put("type", "reveal").put("path", f.getAbsolutePath()).put("folder", f.getAbsoluteFile().getParent());
		return new JSONObject().put("success", "Showing " + f.getName() + " in the file manager").put("actions", new JSONArray().put(action));
	}
}
