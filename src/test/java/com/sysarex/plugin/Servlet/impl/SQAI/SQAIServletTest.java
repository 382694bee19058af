package com.sysarex.plugin.Servlet.impl.SQAI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sysarex.lib.plugin.SQPluginManager;
import com.sysarex.plugin.Servlet.impl.ServletHost;
import com.sysarex.tradinglib.servlet.IServletPlugin;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The AI chat panel's backend through the web host (/sqai/...), with the stand-in AI engine and model. */
class SQAIServletTest {

	@TempDir
	static Path dir;
	static ServletHost host;
	static Path sqai;

	@BeforeAll
	static void start() throws Exception {
		host = new ServletHost(dir);
		sqai = dir.resolve("internal/web/SQAI");
	}

	@AfterAll
	static void stop() throws Exception {
		host.stop();
	}

	static JSONObject useModel() throws Exception {
		return host.post("/sqai/model", "provider", "sq", "model", "sq-lite");
	}

	static JSONObject waitTurnEnd(String sid) throws Exception {
		for (int i = 0; i < 200 && host.get("/sqai/turn", "sessionId", sid).getBoolean("running"); i++) Thread.sleep(50);
		return host.get("/sqai/history", "sessionId", sid);
	}

	@Test
	void configModelReinitTerms() throws Exception {
		Files.deleteIfExists(sqai.resolve("sqai.config"));
		assertTrue(host.post("/sqai/reinit").has("error"));
		assertTrue(host.post("/sqai/chat", "message", "hi").getString("error").startsWith("No model is running"));
		assertEquals("Only the SysaRex AI service is available.", host.post("/sqai/model", "provider", "openai", "model", "gpt").getString("error"));
		assertTrue(host.post("/sqai/model", "model", "sq-nope").getString("error").startsWith("Could not use this model: "));
		useModel();
		JSONObject cfg = host.get("/sqai/config");
		assertTrue(cfg.getBoolean("ready"));
		assertEquals("sq-lite", cfg.getString("modelName"));
		assertEquals("gateway", cfg.getString("modelsSource"));
		assertTrue(host.post("/sqai/reinit").has("success"));
		assertFalse(host.get("/sqai/terms").getBoolean("accepted"));
		host.post("/sqai/terms");
		assertTrue(host.get("/sqai/terms").getBoolean("accepted"));
		assertEquals("Unknown command: nope", host.get("/sqai/nope").getString("error"));
	}

	@Test
	void chatSyncAsyncTurnStopComplete() throws Exception {
		useModel();
		JSONObject first = host.post("/sqai/chat", "sessionId", "c1", "message", "What is a drawdown?");
		assertEquals(2, first.getJSONArray("history").length());
		assertTrue(first.getLong("elapsedMs") > 0 && first.has("steps") && first.has("success"));
		assertTrue(host.post("/sqai/chat", "sessionId", "c1", "async", "true", "message", "long ".repeat(100)).getBoolean("accepted"));
		assertTrue(host.get("/sqai/turn", "sessionId", "c1").getBoolean("running"));
		assertTrue(host.post("/sqai/chat", "sessionId", "c1", "message", "more").getString("error").startsWith("A turn is already running"));
		assertTrue(host.post("/sqai/stop", "sessionId", "c1").getBoolean("accepted"));
		assertEquals(4, waitTurnEnd("c1").getJSONArray("history").length());
		assertFalse(host.post("/sqai/stop", "sessionId", "c1").getBoolean("accepted"));

		assertTrue(host.post("/sqai/complete", "prompt", "Sum up: equity rises").has("success"));
		assertEquals("Missing 'prompt'.", host.post("/sqai/complete").getString("error"));
		assertEquals("Missing 'message'.", host.post("/sqai/chat", "sessionId", "c1", "message", " ").getString("error"));
	}

	@Test
	void sessionsProjectsAndHistoryDelete() throws Exception {
		useModel();
		host.post("/sqai/chat", "sessionId", "p1", "message", "one");
		host.post("/sqai/chat", "sessionId", "p2", "message", "two");
		host.post("/sqai/sessions", "sessionId", "p1", "name", "Drawdowns");
		assertTrue(host.get("/sqai/sessions").getJSONArray("sessions").toString().contains("\"name\":\"Drawdowns\""));
		String pid = host.post("/sqai/projects", "action", "create", "name", "Research").getString("projectId");
		assertEquals("Project renamed", host.post("/sqai/projects", "action", "rename", "projectId", pid, "name", "Forex").getString("success"));
		host.post("/sqai/projects", "action", "move", "sessionId", "p1", "projectId", pid);
		host.post("/sqai/projects", "action", "pin", "sessionId", "p2");
		JSONObject list = host.get("/sqai/sessions");
		assertTrue(new JSONArray("[{\"sessions\":[\"p1\"],\"name\":\"Forex\",\"id\":\"" + pid + "\"}]").similar(list.getJSONArray("projects")));
		assertEquals("[\"p2\"]", list.getJSONArray("pinned").toString());
		host.post("/sqai/projects", "action", "unpin", "sessionId", "p2");
		assertEquals("unknown projectId", host.post("/sqai/projects", "action", "delete", "projectId", "x").getString("error"));
		host.post("/sqai/projects", "action", "delete", "projectId", pid);
		assertTrue(new JSONObject("{\"pinned\":[],\"projects\":[],\"success\":\"ok\"}").similar(host.get("/sqai/projects")));

		assertEquals("Session deleted", host.call("DELETE", "/sqai/history", "sessionId", "p1").getString("success"));
		String ids = host.get("/sqai/sessions").getJSONArray("sessions").toString();
		assertFalse(ids.contains("\"p1\""));
		assertTrue(ids.contains("\"p2\""));
		assertEquals("History cleared", host.call("DELETE", "/sqai/history").getString("success"));
		assertEquals(0, host.get("/sqai/sessions").getJSONArray("sessions").length());
	}

	@Test
	void uploadThenChatWithTheAttachment() throws Exception {
		useModel();
		String body = "--XB\r\nContent-Disposition: form-data; name=\"sessionId\"\r\n\r\nu1\r\n"
				+ "--XB\r\nContent-Disposition: form-data; name=\"file\"; filename=\"trades.csv\"\r\nContent-Type: text/csv\r\n\r\nSymbol,Profit\nGBPUSD,-40\r\n--XB--\r\n";
		JSONObject up = new JSONObject(host.send("POST", "/sqai/upload", body, "multipart/form-data; boundary=XB"));
		String id = up.getJSONArray("files").getJSONObject(0).getString("id");
		JSONObject r = host.post("/sqai/chat", "sessionId", "u1", "attachments", "[\"" + id + "\"]", "message", "");
		assertEquals("(The user shared the attached file.)", r.getJSONArray("history").getJSONObject(0).getString("content"));
	}

	@Test
	void skillsWorkspaceMemory() throws Exception {
		useModel();
		host.post("/sqai/workspace", "path", "notes/plan.md", "content", "Test EURUSD");
		assertEquals("Test EURUSD", host.get("/sqai/workspace", "path", "notes/plan.md").getString("content"));
		host.post("/sqai/workspace", "path", "skills/drafts/trend.md", "content", "# Trend filter");
		assertEquals("trend", host.get("/sqai/skills").getJSONArray("drafts").getJSONObject(0).getString("name"));
		host.post("/sqai/skills", "action", "promote", "name", "trend");
		assertEquals("trend", host.get("/sqai/skills").getJSONArray("skills").getJSONObject(0).getString("name"));

		host.post("/sqai/memory", "enabled", "on");
		assertTrue(host.get("/sqai/workspace").getBoolean("memoryEnabled"));
		host.post("/sqai/memory", "enabled", "false");
		assertFalse(host.get("/sqai/memory").getBoolean("enabled"));

		String json = "{\"mcpServers\":{\"local\":{\"url\":\"http://127.0.0.1:1/mcp\"}}}";
		assertEquals("[\"local\"]", host.post("/sqai/mcp-servers", "action", "add-json", "json", json).getJSONArray("added").toString());
		assertTrue(host.post("/sqai/mcp-servers", "action", "add-json", "json", "{\"mcpServers\":").has("error"));
		host.post("/sqai/mcp-servers", "action", "disable", "name", "local");
		assertFalse(host.get("/sqai/mcp-servers").getJSONArray("servers").getJSONObject(0).getBoolean("enabled"));
		assertTrue(host.post("/sqai/mcp-servers", "action", "remove", "name", "local").getBoolean("success"));
		assertEquals("no such server: local", host.post("/sqai/mcp-servers", "action", "remove", "name", "local").getString("error"));
	}

	@Test
	void wakeupAndUiContext() throws Exception {
		useModel();
		Files.writeString(sqai.resolve("wakeup.json"), "{\"sessionId\":\"w1\",\"at\":" + (System.currentTimeMillis() + 600000) + ",\"message\":\"check\"}");
		SQPluginManager.getPlugins(IServletPlugin.class).stream().filter(p -> p instanceof SQAIPlugin).findFirst().get().initPlugin();
		assertEquals("w1", host.get("/sqai/wakeup").getString("sessionId"));
		assertTrue(host.call("DELETE", "/sqai/wakeup").getBoolean("cancelled"));
		assertFalse(host.get("/sqai/wakeup").getBoolean("pending"));

		host.send("GET", "/events/sqai", null, null);
		host.post("/sqai/chat", "sessionId", "ui1", "async", "true", "message", "@ui_context what is open?");
		String requestId = null;
		for (int i = 0; i < 100 && requestId == null; i++) {
			for (Object e : new JSONArray(host.send("GET", "/events/sqai", null, null))) {
				JSONObject d = ((JSONObject) e).getJSONObject("data");
				if ("ui_context_request".equals(d.optString("type"))) requestId = d.getString("requestId");
			}
			Thread.sleep(50);
		}
		assertEquals("context is not a JSON object", host.post("/sqai/ui-context", "requestId", requestId, "context", "[").getString("error"));
		assertFalse(host.post("/sqai/ui-context", "requestId", "other", "context", "{}").getBoolean("accepted"));
		assertTrue(host.post("/sqai/ui-context", "requestId", requestId, "context", "{\"tab\":\"Results\"}").getBoolean("accepted"));
		assertEquals(2, waitTurnEnd("ui1").getJSONArray("history").length());
	}

	@Test
	void strategyReportRevealCatalogFlowsAuditExtensions() throws Exception {
		Path strat = dir.resolve("EMA.xml");
		Files.writeString(strat, "<Strategy name=\"EMA\"/>");
		JSONObject open = host.post("/sqai/open-strategy", "file", strat.toString(), "askName", "0");
		assertEquals("<Strategy name=\"EMA\"/>", open.getJSONArray("actions").getJSONObject(0).getString("strategyXML"));
		assertTrue(host.post("/sqai/open-strategy", "file", "none.sqx").has("error"));

		Path html = dir.resolve("report.html"), pdf = dir.resolve("report.pdf");
		Files.writeString(html, "<html><body><p>Net profit 1200</p></body></html>");
		assertEquals("htmlFile is required", host.post("/sqai/report-pdf").getString("error"));
		host.get("/sqai/history", "sessionId", "r1");
		host.post("/sqai/report-pdf", "htmlFile", html.toString(), "pdfFile", pdf.toString());
		assertEquals(pdf.toString(), host.get("/sqai/history", "sessionId", "r1").getJSONArray("history").getJSONObject(0).getString("file"));

		assertEquals("reveal is POST only", host.get("/sqai/reveal", "path", pdf.toString()).getString("error"));
		assertEquals(pdf.toString(), host.post("/sqai/reveal", "path", pdf.toString()).getJSONArray("actions").getJSONObject(0).getString("path"));

		Files.writeString(sqai.resolve("ui-catalog.json"), "[{\"id\":\"resultsTable\"}]");
		Files.writeString(sqai.resolve("ui-flows.json"), "[{\"name\":\"open\"}]");
		assertEquals("[{\"id\":\"resultsTable\"}]", host.send("GET", "/sqai/catalog", null, null));
		assertEquals("[{\"name\":\"open\"}]", host.send("GET", "/sqai/flows", null, null));
		host.post("/sqai/audit-result", "data", "{\"issues\":2}");
		assertEquals("{\"issues\":2}", Files.readString(sqai.resolve("audit-result.json")));

		host.get("/sqai/extensions");
		Path cmd = sqai.resolve("extensions/quant/commands/explain.md");
		Files.createDirectories(cmd.getParent());
		Files.writeString(cmd, "# Explain a result\n");
		assertEquals("AI plugins rescanned", host.post("/sqai/rescan").getString("success"));
		assertEquals("/quant:explain", host.get("/sqai/extensions").getJSONArray("plugins").getJSONObject(0).getJSONArray("commands").getJSONObject(0).getString("command"));
	}
}
