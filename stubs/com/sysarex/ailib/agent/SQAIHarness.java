// Stand-in for the host's AI library (com.sysarex.ailib): the agent harness: the workspace folder
// internal/web/SQAI/workspace (memory MEMORY.md, skills skills/<name>/SKILL.md, drafts skills/drafts/<name>.md)
// and the conversations the agent works on.
package com.sysarex.ailib.agent;

import com.sysarex.ailib.chat.SQAISessionStore;
import com.sysarex.ailib.model.SQAIConfig;
import com.sysarex.ailib.model.SQAIModelFactory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SQAIHarness {

	private static final Map<String, JSONArray> contexts = new ConcurrentHashMap<>();

	private static File ws() {
		File d = SQAIConfig.file("workspace");
		d.mkdirs();
		return d;
	}

	/** The conversation as the agent sees it, loaded on its first turn. */
	public static JSONArray context(String sid) {
		return contexts.computeIfAbsent(sid, SQAISessionStore::load);
	}

	public static void clearSession(String sid) {
		contexts.remove(sid);
	}

	public static void clearAllSessions() {
		contexts.clear();
	}

	public static boolean memoryEnabled(JSONObject cfg) {
		return cfg.optBoolean("memoryEnabled", false);
	}

	/** Notes a message in the memory file. */
	public static synchronized void remember(String text) throws IOException {
		Files.write(new File(ws(), "MEMORY.md").toPath(), ("- " + text.replaceAll("\\s+", " ").trim() + "\n").getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	private static File resolve(String path) throws IOException {
		if (path == null || path.trim().isEmpty()) throw new IllegalArgumentException("path is required");
		File f = new File(ws(), path.trim()).getCanonicalFile();
		if (!f.toPath().startsWith(ws().getCanonicalFile().toPath())) throw new IllegalArgumentException("The path is outside the workspace: " + path);
		return f;
	}

	public static JSONObject saveWorkspaceFile(String path, String content) throws IOException {
		File f = resolve(path);
		SQAIConfig.writeText(f, content);
		return new JSONObject().put("success", "Saved").put("path", path.trim()).put("bytes", f.length());
	}

	public static JSONObject readWorkspaceFile(String path) throws IOException {
		File f = resolve(path);
		if (!f.isFile()) return new JSONObject().put("error", "No such workspace file: " + path);
		return new JSONObject().put("path", path).put("content", SQAIConfig.readText(f)).put("bytes", f.length());
	}

	public static JSONObject workspaceOverview(JSONObject cfg) {
		JSONArray files = new JSONArray();
		for (File f : FileUtils.listFiles(ws(), null, true)) {
			files.put(new JSONObject().put("path", ws().toPath().relativize(f.toPath()).toString().replace('\\', '/')).put("bytes", f.length()));
		}
		return new JSONObject().put("success", "ok").put("memoryEnabled", memoryEnabled(cfg)).put("files", files);
	}

	private static JSONArray describe(File[] files, boolean drafts) throws IOException {
		JSONArray a = new JSONArray();
		for (File f : files == null ? new File[0] : files) {
			File md = drafts ? f : new File(f, "SKILL.md");
			String first = md.isFile() ? SQAIConfig.readText(md).trim().split("\n")[0] : "";
			a.put(new JSONObject().put("name", drafts ? f.getName().replaceAll("\\.md$", "") : f.getName()).put("description", first.replaceAll("^#+\\s*", "")));
		}
		return a;
	}

	public static JSONObject skillsStatus() {
		File skills = new File(ws(), "skills");
		try {
			return new JSONObject().put("success", "ok")
					.put("skills", describe(skills.listFiles(f -> f.isDirectory() && !f.getName().equals("drafts")), false))
					.put("drafts", describe(new File(skills, "drafts").listFiles((d, n) -> n.endsWith(".md")), true));
		} catch (IOException e) {
			return new JSONObject().put("error", "Cannot read the skills: " + e.getMessage());
		}
	}

	private static File draft(String name) {
		return name == null ? null : new File(ws(), "skills/drafts/" + new File(name).getName() + ".md");
	}

	/** Moves a reviewed draft into the skills the agent uses; the running model takes it up. */
	public static JSONObject promoteSkill(String name, SQAIModelFactory.Model model, JSONObject cfg) {
		File draft = draft(name);
		if (draft == null || !draft.isFile()) return new JSONObject().put("error", "No such skill draft: " + name);
		if (model == null) return new JSONObject().put("error", "No model is running to take up the skill.");
		File skill = new File(ws(), "skills/" + draft.getName().replaceAll("\\.md$", "") + "/SKILL.md");
		skill.getParentFile().mkdirs();
		if (!draft.renameTo(skill)) return new JSONObject().put("error", "Cannot promote the skill " + name);
		return new JSONObject().put("success", "Skill promoted").put("name", skill.getParentFile().getName()).put("model", model.id);
	}

	public static JSONObject discardDraft(String name) {
		File draft = draft(name);
		if (draft == null || !draft.delete()) return new JSONObject().put("error", "No such skill draft: " + name);
		return new JSONObject().put("success", "Draft discarded").put("name", name);
	}
}
