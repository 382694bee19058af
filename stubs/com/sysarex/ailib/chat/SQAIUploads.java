// Stand-in for the host's AI library (com.sysarex.ailib): chat attachments. An upload's files (saved by
// the web host from the multipart parts: "file" = the saved file, "fileName" = its name) are kept in the
// conversation's workspace area (workspace/sessions/<id>/uploads, index uploads.json).
package com.sysarex.ailib.chat;

import com.sysarex.ailib.model.SQAIConfig;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SQAIUploads {

	private static File index(String sid) {
		return SQAIConfig.file("workspace/sessions/" + sid + "/uploads/uploads.json");
	}

	public static synchronized String handleUpload(Map<String, String[]> params) throws Exception {
		String sid = SQAITurns.sanitizeSessionId(SQAIHttp.getParamOrNull(params, "sessionId"));
		if (sid == null) sid = SQAITurns.sessionOrDefault();
		String[] paths = params.get("file"), names = params.get("fileName");
		if (paths == null || paths.length == 0) return SQAIHttp.errorJSON("No file was uploaded.");
		JSONArray idx = SQAIConfig.readArray(index(sid)), added = new JSONArray();
		for (int i = 0; i < paths.length; i++) {
			File src = new File(paths[i]);
			if (!src.isFile()) return SQAIHttp.errorJSON("The uploaded file was not received: " + paths[i]);
			String name = new File(names != null && i < names.length ? names[i] : src.getName()).getName();
			String id = "u" + Long.toString(System.nanoTime(), 36);
			File dest = new File(index(sid).getParentFile(), id + "-" + name);
			Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			JSONObject e = new JSONObject().put("id", id).put("name", name).put("size", dest.length());
			idx.put(new JSONObject(e.toMap()).put("path", dest.getAbsolutePath()));
			added.put(e);
		}
		SQAIConfig.writeText(index(sid), idx.toString(2));
		return new JSONObject().put("success", "Uploaded " + added.length() + " file(s)").put("sessionId", sid).put("files", added).toString();
	}

	/** The uploads named in the parameter (a JSON array of ids or of {id}); null when none. */
	public static synchronized JSONArray resolveAttachments(String sid, String attachmentsParam) {
		if (attachmentsParam == null || attachmentsParam.trim().isEmpty()) return null;
		JSONArray a = new JSONArray(attachmentsParam), ids = new JSONArray();
		for (int i = 0; i < a.length(); i++) ids.put(a.optJSONObject(i) != null ? a.getJSONObject(i).optString("id") : a.optString(i));
		JSONArray idx = SQAIConfig.readArray(index(sid)), out = new JSONArray();
		for (int i = 0; i < ids.length(); i++) {
			for (int j = 0; j < idx.length(); j++) {
				JSONObject e = idx.getJSONObject(j);
				if (e.getString("id").equals(ids.getString(i)) && new File(e.getString("path")).isFile()) {
					SQAIPathGrants.grant(e.getString("path"));
					out.put(e);
				}
			}
		}
		return out.length() == 0 ? null : out;
	}
}
