package com.sysarex.plugin.Servlet.impl.SQAI;

import com.sysarex.ailib.agent.SQAIAgentLoop;
import com.sysarex.ailib.agent.SQAIHarness;
import com.sysarex.ailib.agent.SQAIWakeup;
import com.sysarex.ailib.chat.QProduct;
import com.sysarex.ailib.chat.SQAIBackendUrls;
import com.sysarex.ailib.chat.SQAIExtensionCommands;
import com.sysarex.ailib.chat.SQAIHttp;
import com.sysarex.ailib.chat.SQAIPathGrants;
import com.sysarex.ailib.chat.SQAIProgressPublisher;
import com.sysarex.ailib.chat.SQAIProjectStore;
import com.sysarex.ailib.chat.SQAISessionStore;
import com.sysarex.ailib.chat.SQAITerms;
import com.sysarex.ailib.chat.SQAITurns;
import com.sysarex.ailib.chat.SQAIUploads;
import com.sysarex.ailib.extensions.AIExtensions;
import com.sysarex.ailib.model.SQAIConfig;
import com.sysarex.ailib.model.SQAIModelFactory;
import com.sysarex.ailib.reports.AIReports;
import com.sysarex.ailib.tools.MCPTools;
import com.sysarex.ailib.ui.SQAIUiContext;
import com.sysarex.ailib.ui.SQAIUiGate;
import com.sysarex.lib.app.MainApp;
import com.sysarex.webguilib.servlet.HttpJSONServlet;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Routes /sqai commands to their handlers; every handler returns a JSON string, and errors are
 * returned as JSON rather than thrown.
 */
class SQAIServlet extends HttpJSONServlet
{

	private static final Logger Log = LoggerFactory.getLogger("SQAIServlet");

	@Override
	protected String execute(String command, Map<String, String[]> params, String method) throws Exception
	{
		// For several commands the HTTP method selects between reading and changing state.
		return switch(command)
		{
			case "config" -> getConfigStatus();
			case "reinit" -> handleReinit();
			case "rescan" -> { AIExtensions.syncClaudeWiring(); yield "{\"success\":\"AI plugins rescanned\"}"; }
			case "extensions" -> SQAIExtensionCommands.handleExtensions();
			case "chat" -> handleChat(params);
			case "upload" -> SQAIUploads.handleUpload(params);
			case "complete" -> handleComplete(params);
			case "turn" -> handleTurnStatus(params);
			case "stop" -> handleStop(params);
			// DELETE cancels the pending wakeup with reason "user"; any other method returns its
			// status.
			case "wakeup" -> "DELETE".equals(method) ? SQAIWakeup.get().cancel("user").toString() : SQAIWakeup.get().status().toString();
			case "model" -> handleModelSelect(params);
			case "terms" -> "POST".equals(method) ? SQAITerms.accept() : SQAITerms.status();
			case "history" -> "DELETE".equals(method) ? clearHistory(params) : getHistory(params);
			// POST or PUT renames; any other method lists the sessions.
			case "sessions" -> ("POST".equals(method) || "PUT".equals(method)) ? renameSession(params) : listSessions();
			case "projects" -> handleProjects(params, method);
			case "open-strategy" -> handleOpenStrategy(params);
			case "report-pdf" -> handleReportPdf(params);
			case "catalog" -> MCPTools.loadUiCatalogArray().toString();
			case "flows" -> MCPTools.loadUiFlowsArray().toString();
			case "audit-result" -> handleAuditResult(params);
			case "skills" -> handleSkills(params, method);
			case "workspace" -> handleWorkspace(params, method);
			case "memory" -> handleMemory(params, method);
			case "ui-context" -> handleUiContext(params);
			default -> apiErrorJSON("Unknown command: " + command, null);
		};
	}

	// Open the strategy in Algo Wizard; the payload's _action is returned as the UI action to run.
	private String handleOpenStrategy(Map<String, String[]> params)
	{
		try
		{
			JSONObject resp = MCPTools.openInAlgoWizardPayload(
				SQAIHttp.getParamOrNull(params, "file"), SQAIHttp.getParamOrNull(params, "name"),
				SQAIHttp.getParamOrNull(params, "databank"), SQAIHttp.getParamOrNull(params, "strategy"),
				!"0".equals(SQAIHttp.getParamOrNull(params, "askName")));
			if(resp.has("error"))
			{
				return apiErrorJSON(resp.getString("error"), null);
			}
			JSONObject out = new JSONObject();
			out.put("success", resp.optString("success", "ok"));
			// The single action is wrapped in an actions array, the same shape the chat reply
			// uses. A payload without _action throws and is reported by the catch below.
			out.put("actions", new JSONArray().put(resp.getJSONObject("_action")));
			return out.toString();
		}
		catch(Exception e)
		{
			return apiErrorJSON("Cannot open the strategy: " + SQAIHttp.message(e), null);
		}
	}

	// Chat "Save as PDF": save the produced HTML report as a PDF file.
	private String handleReportPdf(Map<String, String[]> params)
	{
		try
		{
			String htmlFile = SQAIHttp.getParamOrNull(params, "htmlFile");
			String pdfFile = SQAIHttp.getParamOrNull(params, "pdfFile");
			// htmlFile must be non-blank; pdfFile may be absent and is passed on as null.
			if(htmlFile == null || htmlFile.trim().isEmpty())
			{
				return apiErrorJSON("htmlFile is required", null);
			}
			JSONObject resp = MCPTools.reportPdfToChosenFile(htmlFile, pdfFile);
			if(resp.has("error"))
			{
				return apiErrorJSON(resp.getString("error"), null);
			}
			return resp.toString();
		}
		catch (Exception e)
		{
			return apiErrorJSON("Cannot save the PDF: " + SQAIHttp.message(e), null);
		}
	}

	// GET /sqai/config (SQAI) — config summary: model name and status, the gateway model list and backend info.
	private String getConfigStatus() throws Exception
	{
		JSONObject cfg = SQAIConfig.readConfigFile();
		JSONObject result = new JSONObject();
		result.put("success", "Config loaded");
		result.put("provider", "sq");
		result.put("modelName", SQAIModelFactory.getModelName(cfg));
		result.put("status", SQAIModelFactory.modelStatus);
		// ready and error both follow from whether a model object exists; modelStatus is reported
		// either way.
		result.put("ready", SQAIModelFactory.model != null);
		if(SQAIModelFactory.model == null)
		{
			result.put("error", SQAIModelFactory.modelStatus);
		}
		// Without a model list, modelsError tells whether test mode disabled it or the gateway could not be reached.
		JSONObject gwModels = SQAIModelFactory.getGatewayModels();
		if(gwModels != null)
		{
			// When the gateway response has no "models" array, optJSONArray yields null and
			// org.json's put drops the key instead of storing null.
			result.put("models", gwModels.optJSONArray("models"));
			if(gwModels.has("default"))
			{
				result.put("defaultModel", gwModels.getJSONObject("default"));
			}
			result.put("modelsSource", "gateway");
		}
		else
		{
			String catalogError = SQAIConfig.isTestMode()
				? "Model list disabled - test mode (testmode.txt)"
				: "Model list unavailable - could not reach " + SQAIModelFactory.gatewayLabel();
			result.put("modelsError", catalogError);
		}
		// The model resolved from the config's "sq" section.
		result.put("sqModel", SQAIModelFactory.resolveSqModel(SQAIConfig.sqSection(cfg)));
		// Backend URLs, included only when any are set.
		JSONObject backendUrls = SQAIBackendUrls.toJSON();
		if(backendUrls.length() > 0)
		{
			result.put("backendUrls", backendUrls);
		}
		result.put("product", QProduct.key());
		return result.toString();
	}

	// POST /sqai/model {model: "<gw slug>"} — set a model under the "sq" section and apply it.
	private String handleModelSelect(Map<String, String[]> params)
	{
		String provider = SQAIHttp.optParam(params, "provider");
		// An empty provider is accepted; only an explicit non-"sq" value is refused.
		if(!provider.isEmpty() && !"sq".equals(provider))
			return SQAIHttp.errorJSON("Only the SysaRex AI service is available.");
		JSONObject cfg = SQAIConfig.readConfigFile();
		JSONObject gw = cfg.optJSONObject("sq");
		if(gw == null)
		{
			gw = new JSONObject();
			// The new section is added to cfg by reference, so the model written into gw below is
			// part of cfg.
			cfg.put("sq", gw);
		}
		String model = SQAIHttp.optParam(params, "model");
		// With no model given, the config is re-applied unchanged.
		if(!model.isEmpty()) gw.put("model", model);
		return applyConfig(cfg);
	}

	// Switch to the candidate model config; a rejected config is reported as an error.
	private String applyConfig(JSONObject candidate)
	{
		try
		{
			return SQAIModelFactory.switchModel(candidate).toString();
		}
		catch (Exception e)
		{
			Log.warn("SQAI: rejected model configuration for '{}' — {}", candidate.optString("provider", ""), SQAIHttp.message(e));
			return SQAIHttp.errorJSON("Could not use this model: " + SQAIHttp.message(e));
		}
	}

	// POST /sqai/reinit
	private String handleReinit()
	{
		SQAIModelFactory.initModel();
		JSONObject result = new JSONObject();
		if(SQAIModelFactory.model == null)
		{
			// The status text goes under "error" or "success" so the client can tell the outcome
			// by the key.
			result.put("error", SQAIModelFactory.modelStatus);
		}
		else
		{
			result.put("success", SQAIModelFactory.modelStatus);
		}
		return result.toString();
	}

	// POST /sqai/chat {message, attachments, sessionId, async} — runs one chat turn:
	//   async=1 -> returns at once; steps stream over the WebSocket and the reply arrives as a chat_reply event (state at GET /sqai/turn).
	//   sync (default) -> waits for the reply, which carries steps/actions/reports and stopped=true if it was stopped.
	// One turn per conversation; a running scheduled continuation in that conversation rejects the send.
	private String handleChat(Map<String, String[]> params) throws Exception
	{
		if(SQAIModelFactory.model == null)
		{
			return apiErrorJSON("No model is running (" + SQAIModelFactory.modelStatus
				+ "). Pick a model in the chat, or fix internal/web/SQAI/sqai.config and POST /sqai/reinit.", null);
		}
		String message = SQAIHttp.getParamOrNull(params, "message");
		if(message == null)
		{
			message = "";
		}
		// Any value isTruthy accepts switches to the async mode.
		boolean async = SQAIHttp.isTruthy(SQAIHttp.getParamOrNull(params, "async"));
		// An explicit conversation becomes the current session; otherwise the server-side current session is used.
		String sid = SQAITurns.sanitizeSessionId(SQAIHttp.getParamOrNull(params, "sessionId"));
		// When no sessionId is given, sessionOrDefault() is used instead for attachments and the
		// running-turn check.
		if(sid != null)
		{
			SQAITurns.currentSessionId = sid;
			// Keep the reports workspace pointed at the conversation we're actually answering into.
			AIReports.setCurrentSession(SQAITurns.currentSessionId);
		}
		// Resolve file attachments (refs pre-uploaded via POST /sqai/upload) for this conversation.
		JSONArray attachments = SQAIUploads.resolveAttachments(sid != null ? sid : SQAITurns.sessionOrDefault(), SQAIHttp.getParamOrNull(params, "attachments"));
		if(message.trim().isEmpty())
		{
			// Blank text is rejected only when no attachments were resolved.
			if(attachments == null)
			{
				return apiErrorJSON("Missing 'message'.", null);
			}
			// Attachments with no typed text still run a turn, with a placeholder message.
			message = "(The user shared the attached file" + (attachments.length() == 1 ? "" : "s") + ".)";
		}
		// A running scheduled continuation in this conversation blocks manual sends.
		SQAITurns.Turn running = SQAITurns.runningTurns.get(sid != null ? sid : SQAITurns.sessionOrDefault());
		// Only a scheduled (wakeup) turn is rejected here; a running manual turn is rejected by
		// the putIfAbsent below, with its own message.
		if(running != null && running.wakeup)
		{
			return apiErrorJSON("A scheduled continuation is running in this conversation (" + running.toolCalls
				+ " tool calls, " + SQAITurns.formatElapsed(running.elapsedMs())
				+ "). Stop it first, or wait for it to finish.", null);
		}
		if(async)
		{
			// The map key is turn.sessionId, not sid; with no sessionId the Turn decides which
			// conversation it belongs to.
			SQAITurns.Turn turn = new SQAITurns.Turn(false, message, attachments, sid);
			// putIfAbsent checks and claims the conversation's slot in one step, so two concurrent
			// sends to the same conversation cannot both start a turn.
			if(SQAITurns.runningTurns.putIfAbsent(turn.sessionId, turn) != null)
			{
				return apiErrorJSON("A turn is already running in this conversation. Stop it first, or wait for its chat_reply.", null);
			}
			// The slot stays claimed after this request returns; nothing here removes it for an
			// async turn.
			SQAITurns.asyncTurnRunner.execute(() -> SQAITurns.runAsyncTurn(turn.message, turn));
			JSONObject accepted = new JSONObject();
			accepted.put("accepted", true);
			accepted.put("async", true);
			accepted.put("sessionId", turn.sessionId);
			accepted.put("success", "Turn started. Steps stream over the WebSocket; the reply arrives as a chat_reply event. Re-attach state: GET /sqai/turn.");
			return accepted.toString();
		}
		SQAITurns.Turn turn = new SQAITurns.Turn(false, message, attachments, sid);
		if(SQAITurns.runningTurns.putIfAbsent(turn.sessionId, turn) != null)
		{
			return apiErrorJSON("A turn is already running in this conversation. Stop it first, or wait for it to finish.", null);
		}
		JSONArray steps = new JSONArray();
		List<JSONObject> collectedActions = SQAITurns.newActionList();
		String reply;
		try
		{
			// Each step is both kept for the sync reply and forwarded to the progress feed.
			reply = SQAITurns.runChatTurn(message, collectedActions, SQAITurns.stepCollector(steps, turn, SQAIProgressPublisher.get()::add), turn);
		}
		catch (Exception e)
		{
			Log.error("SQAI: turn failed", e);
			// A failed turn still gets a reply and is persisted, so the response below has the
			// same shape as after a successful turn.
			reply = SQAITurns.failedTurnReply(turn, e);
			SQAITurns.persistFailedTurn(turn, message, reply);
		}
		finally
		{
			// Remove only this turn's entry: a newer turn for the same conversation may already own the slot.
			SQAITurns.runningTurns.remove(turn.sessionId, turn);
		}
		// Publish the terminal done event to the progress feed; the sync reply carries the same data inline.
		SQAIProgressPublisher.get().add(new JSONObject().put("type", "done").put("sessionId", turn.sessionId)
			.put("elapsedMs", turn.elapsedMs()).put("toolCalls", turn.toolCalls).put("stopped", turn.stopped));
		JSONObject result = new JSONObject();
		result.put("success", reply);
		// Attach the persisted tail (capped) so the client can sync its transcript from the response directly.
		result.put("history", SQAISessionStore.loadTail(turn.sessionId, 15));
		result.put("elapsedMs", turn.elapsedMs());
		result.put("toolCalls", turn.toolCalls);
		if(turn.stopped) result.put("stopped", true);
		if(steps.length() > 0)
		{
			result.put("steps", steps);
		}
		if(!collectedActions.isEmpty())
		{
			JSONArray actionsArr = new JSONArray();
			for(JSONObject a : collectedActions) actionsArr.put(a);
			result.put("actions", actionsArr);
		}
		// Reports saved during this turn.
		if(turn.reports != null && turn.reports.length() > 0)
		{
			result.put("reports", turn.reports);
		}
		return result.toString();
	}

	// One-shot model completion for a prompt with an optional system prompt; at most two run at the same time.
	private static final java.util.concurrent.Semaphore completionSlots = new java.util.concurrent.Semaphore(2);

	/**
	 * Requires a loaded model and a non-blank prompt; a blank system prompt falls back to the
	 * built-in one.
	 */
	private String handleComplete(Map<String, String[]> params)
	{
		if(SQAIModelFactory.model == null)
		{
			return apiErrorJSON("No model is running (" + SQAIModelFactory.modelStatus
				+ "). Pick a model in the AI chat, or fix internal/web/SQAI/sqai.config and POST /sqai/reinit."	, null);
		}
		String prompt = SQAIHttp.getParamOrNull(params, "prompt");
		if(prompt == null || prompt.trim().isEmpty())
		{
			return apiErrorJSON("Missing 'prompt'.", null);
		}
		String system = SQAIHttp.getParamOrNull(params, "system");
		// Hard concurrency cap — excess callers are rejected instead of queued.
		if(!completionSlots.tryAcquire())
		{
			return apiErrorJSON("Too many completions in flight (max 2). Retry in a moment.", null);
		}
		long startedAt = System.currentTimeMillis();
		try
		{
			String text = SQAIAgentLoop.oneShotCompletion(
				system != null && !system.trim().isEmpty() ? system : "You are a concise assistant embedded in SysaRex X. Answer directly, without preamble.",
				prompt
			);
			// An empty answer is an error; the slot is still released by the finally.
			if(text == null || text.trim().isEmpty())
			{
				return apiErrorJSON("The model returned no text.", null);
			}
			JSONObject result = new JSONObject();
			result.put("success", text);
			// Timing starts after the slot is acquired, so time spent being rejected is never
			// counted.
			result.put("elapsedMs", System.currentTimeMillis() - startedAt);
			return result.toString();
		}
		catch(Exception e)
		{
			Log.error("SQAI: completion failed", e);
			return apiErrorJSON("Completion failed: " + SQAIHttp.message(e), null);
		}
		finally
		{
			completionSlots.release();
		}
	}

	// GET /sqai/turn?sessionId=<id> — state of the running turn for the conversation (any running turn if absent).
	// running=false when idle. All running turns are listed under "turns".
	private String handleTurnStatus(Map<String, String[]> params)
	{
		String sid = SQAITurns.sanitizeSessionId(SQAIHttp.getParamOrNull(params, "sessionId"));
		// Without sessionId, any one running turn is reported.
		SQAITurns.Turn turn = sid != null ? SQAITurns.runningTurns.get(sid) : SQAITurns.anyRunningTurn();
		JSONObject result = new JSONObject();
		result.put("running", turn != null);
		if(turn != null)
		{
			result.put("sessionId", turn.sessionId);
			result.put("wakeup", turn.wakeup);
			result.put("message", turn.message == null ? "" : turn.message);
			result.put("toolCalls", turn.toolCalls);
			result.put("elapsedMs", turn.elapsedMs());
			// A cancelled turn stays listed, with stopRequested=true, until it actually ends.
			result.put("stopRequested", turn.cancelled);
		}
		else if(sid != null)
		{
			result.put("sessionId", sid);
		}
		else if(!SQAITurns.currentSessionId.isEmpty())
		{
			result.put("sessionId", SQAITurns.currentSessionId);
		}
		JSONArray running = new JSONArray();
		for(SQAITurns.Turn t : SQAITurns.runningTurns.values())
		{
			running.put(new JSONObject().put("sessionId", t.sessionId).put("wakeup", t.wakeup)
				.put("message", t.message == null ? "" : t.message).put("toolCalls", t.toolCalls)
				.put("elapsedMs", t.elapsedMs()));
		}
		result.put("turns", running);
		return result.toString();
	}

	// POST /sqai/stop — cancels a pending scheduled wakeup first, then cancels the running turn of ONE conversation when
	// sessionId is given, or of ALL conversations otherwise.
	private String handleStop(Map<String, String[]> params)
	{
		// The wakeup is cancelled on every stop, even when sessionId names another conversation.
		JSONObject wake = SQAIWakeup.get().cancel("stop");
		boolean wakeupCancelled = wake.optBoolean("cancelled", false);
		String sid = SQAITurns.sanitizeSessionId(SQAIHttp.getParamOrNull(params, "sessionId"));
		List<SQAITurns.Turn> targets = new ArrayList<>();
		if(sid != null)
		{
			SQAITurns.Turn t = SQAITurns.runningTurns.get(sid);
			if(t != null)
			{
				targets.add(t);
			}
		}
		else
		{
			// Copies the running turns into a list first, so turns that end during the loop do not
			// change what is iterated.
			targets.addAll(SQAITurns.runningTurns.values());
		}
		JSONObject result = new JSONObject();
		if(targets.isEmpty())
		{
			result.put("success", wakeupCancelled ? "Pending scheduled wakeup cancelled. No chat turn is running." : "No chat turn is running.");
			result.put("accepted", false);
			result.put("wakeupCancelled", wakeupCancelled);
			return result.toString();
		}
		int toolCalls = 0;
		long elapsed = 0L;
		for(SQAITurns.Turn t : targets)
		{
			SQAITurns.cancel(t);
			toolCalls += t.toolCalls;
			// Tool calls are summed but elapsed time is the longest single turn. Example: turns at
			// 3 calls/10 s and 5 calls/4 s give toolCalls=8, elapsedMs=10000.
			elapsed = Math.max(elapsed, t.elapsedMs());
			Log.info("SQAI: stop requested for session {} after {} tool call(s), {}", t.sessionId, t.toolCalls, SQAITurns.formatElapsed(t.elapsedMs()));
		}
		result.put("success", "Stopping after " + toolCalls + " tool call(s).");
		result.put("accepted", true);
		result.put("elapsedMs", elapsed);
		result.put("toolCalls", toolCalls);
		result.put("wakeupCancelled", wakeupCancelled);
		return result.toString();
	}

	// POST /sqai/ui-context — delivers a UI-context snapshot (the "context" JSON) to the tool call waiting on requestId.
	// "accepted" tells whether a tool call was still waiting for it.
	private String handleUiContext(Map<String, String[]> params) throws Exception
	{
		String requestId = SQAIHttp.optParam(params, "requestId");
		if(requestId.isEmpty())
		{
			return SQAIHttp.errorJSON("requestId is required");
		}
		String context = SQAIHttp.getParamOrNull(params, "context");
		if(context == null)
		{
			return SQAIHttp.errorJSON("context is required");
		}
		JSONObject answer;
		try
		{
			// Parsing fails for anything that is not a JSON object, arrays included.
			answer = new JSONObject(context);
		}
		catch(JSONException e)
		{
			return SQAIHttp.errorJSON("context is not a JSON object");
		}
		boolean accepted = SQAIUiContext.complete(requestId, answer);
		JSONObject result = new JSONObject();
		result.put("success", accepted ? "Answer delivered to the waiting tool call." : "No tool call is waiting for this answer.");
		result.put("accepted", accepted);
		return result.toString();
	}

	// POST /sqai/audit-result — receiver for the AI GUI audit report. The `data` payload is written verbatim to a fixed path.
	private String handleAuditResult(Map<String, String[]> params) throws Exception
	{
		String data = SQAIHttp.getParamOrNull(params, "data");
		if(data == null) return SQAIHttp.errorJSON("data is required");
		// The path is resolved under the data path. Files.write creates or truncates the file, and
		// throws if the parent folder does not exist.
		File f = new File(MainApp.getDataPath(), "internal/web/SQAI/audit-result.json");
		byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
		Files.write(f.toPath(), bytes);
		Log.info("SQAI audit result saved: {} ({} bytes)", f.getAbsolutePath(), bytes.length);
		JSONObject r = new JSONObject();
		r.put("saved", "internal/web/SQAI/audit-result.json");
		r.put("bytes", bytes.length);
		return r.toString();
	}

	// GET / POST /sqai/workspace — the shared sqai workspace.
	//   GET                  -> overview of the workspace.
	//   GET  ?path=<rel>     -> one workspace file.
	//   POST { path, content } -> save/overwrite a workspace file.
	private String handleWorkspace(Map<String, String[]> params, String method) throws Exception
	{
		String path = SQAIHttp.optParam(params, "path");
		// Any method other than POST or PUT reads; an empty path returns the overview.
		if(!"POST".equals(method) && !"PUT".equals(method))
		{
			return path.isEmpty()
				? SQAIHarness.workspaceOverview(SQAIConfig.readConfigFile()).toString()
				: SQAIHarness.readWorkspaceFile(path).toString();
		}
		String content = SQAIHttp.getParamOrNull(params, "content");
		if(content == null) return SQAIHttp.errorJSON("content is required");
		return SQAIHarness.saveWorkspaceFile(path, content).toString();
	}

	// GET / POST /sqai/memory[?enabled=true|false] — the persistent-memory switch.
	//   GET  (no params)      -> { enabled }
	//   POST ?enabled=true    -> persist the flag and return the NEW value
	private String handleMemory(Map<String, String[]> params, String method) throws Exception
	{
		JSONObject cfg = SQAIConfig.readConfigFile();
		if("POST".equals(method) || "PUT".equals(method))
		{
			String v = SQAIHttp.optParam(params, "enabled").trim().toLowerCase();
			if(v.isEmpty()) return SQAIHttp.errorJSON("enabled=true|false is required");
			// The value is trimmed and lowercased first; only "true", "1" and "on" enable, so
			// "TRUE" enables while "yes" or "off" disables.
			cfg.put("memoryEnabled", v.equals("true") || v.equals("1") || v.equals("on"));
			SQAIConfig.writeConfigFile(cfg);
			Log.info("SQAI: memory switched {}", SQAIHarness.memoryEnabled(cfg) ? "on" : "off");
		}
		// After a write, this reports the value from the config just saved.
		return new JSONObject().put("enabled", SQAIHarness.memoryEnabled(cfg)).toString();
	}

	// GET  /sqai/skills                          -> skills status (the Skills tab)
	// POST /sqai/skills?action=promote&name=X    -> promote a DRAFT into the library
	// POST /sqai/skills?action=discard&name=X    -> delete a DRAFT
	private String handleSkills(Map<String, String[]> params, String method)
	{
		// Only POST runs an action; any other method, PUT included, returns the status.
		if(!"POST".equals(method)) return SQAIHarness.skillsStatus().toString();
		String action = SQAIHttp.optParam(params, "action");
		// name may be null; the harness decides how a missing name is handled.
		String name = SQAIHttp.getParamOrNull(params, "name");
		return switch(action)
		{
			// Promotion is given the loaded model.
			case "promote" -> SQAIHarness.promoteSkill(name, SQAIModelFactory.model, SQAIConfig.readConfigFile()).toString();
			case "discard" -> SQAIHarness.discardDraft(name).toString();
			default -> SQAIHttp.errorJSON("unknown action: " + action);
		};
	}

	// GET /sqai/history?sessionId=<id> — return one conversation's persisted history.
	// The given sessionId (or the current/default session when absent) becomes the current session.
	private String getHistory(Map<String, String[]> params)
	{
		String sid = SQAITurns.sanitizeSessionId(SQAIHttp.getParamOrNull(params, "sessionId"));
		// Reading history switches the current session, so this GET also changes which
		// conversation later requests without sessionId use.
		if(sid == null) sid = SQAITurns.sessionOrDefault();
		SQAITurns.currentSessionId = sid;
		// Keep the reports workspace pointed at the conversation we're actually viewing.
		AIReports.setCurrentSession(sid);
		JSONObject result = new JSONObject();
		result.put("success", "ok");
		JSONArray combined = SQAISessionStore.load(sid);
		// Append orphaned report entries that belong to this session (entries without a sessionId count as "default").
		for(JSONObject orphan : AIReports.orphanHistoryEntries(combined))
		{
			String orphanSid = orphan.optString("sessionId", "");
			if(orphanSid.isEmpty()) orphanSid = "default";
			// Matching orphan entries are appended after the persisted history, not merged by
			// position.
			if(sid.equals(orphanSid)) combined.put(orphan);
		}
		result.put("history", combined);
		result.put("sessionId", sid);
		return result.toString();
	}

	// DELETE /sqai/history — Without sessionId param deletes ALL sessions; with one,
	// deletes just that session and leaves the others intact.
	private String clearHistory(Map<String, String[]> params)
	{
		String sid = SQAITurns.sanitizeSessionId(SQAIHttp.getParamOrNull(params, "sessionId"));
		// Looked up before the session's stores are cleared, so the turn can still be flagged
		// after its data is gone.
		SQAITurns.Turn running = sid != null ? SQAITurns.runningTurns.get(sid) : null;
		if(sid != null)
		{
			SQAISessionStore.delete(sid);
			// Drop the session's memory state, its AI Reports and its workspace.
			SQAIHarness.clearSession(sid);
			AIReports.deleteSession(sid);
			MCPTools.deleteSessionWorkspace(sid);
			SQAIProjectStore.forgetSession(sid);
			// Its still-running turn must not write the transcript back.
			if(running != null && sid.equals(running.sessionId))
			{
				running.discardFromHistory = true;
			}
			// Only deleting the current conversation resets the UI gate and path grants.
			if(sid.equals(SQAITurns.currentSessionId))
			{
				// Deleting the current conversation also resets the UI gate and path grants.
				SQAIUiGate.reset();
				SQAIPathGrants.reset();
				// An empty currentSessionId means no current session; handleTurnStatus then omits
				// sessionId.
				SQAITurns.currentSessionId = "";
				AIReports.setCurrentSession("");
			}
			return "{\"success\":\"Session deleted\"}";
		}
		// Delete-all: remove every session's reports and workspace, then all sessions; running turns are
		// tagged discardFromHistory so they don't write their transcripts back.
		JSONArray all = SQAISessionStore.sessions();
		// Reports and workspaces are removed per id before deleteAll, because the ids are read
		// from the store that deleteAll empties.
		for(int i = 0; i < all.length(); i++)
		{
			String id = all.getJSONObject(i).optString("id");
			if(!id.isEmpty())
			{
				AIReports.deleteSession(id);
				MCPTools.deleteSessionWorkspace(id);
			}
		}
		SQAISessionStore.deleteAll();
		SQAIHarness.clearAllSessions();
		SQAIProjectStore.forgetAllSessions();
		SQAIUiGate.reset();
		SQAIPathGrants.reset();
		// Flagged after the stores are cleared, so any running turn is marked no matter which
		// session it belongs to.
		for(SQAITurns.Turn t : SQAITurns.runningTurns.values())
		{
			t.discardFromHistory = true;
		}
		if(!SQAITurns.currentSessionId.isEmpty())
		{
			SQAITurns.currentSessionId = "";
			AIReports.setCurrentSession("");
		}
		return "{\"success\":\"History cleared\"}";
	}

	// GET /sqai/sessions — the chat-history sidebar's data source: session metadata, the project folders and the pinned ids,
	// in one round trip.
	private String listSessions()
	{
		return new JSONObject()
			.put("success", "ok")
			.put("sessions", SQAISessionStore.sessions())
			.put("projects", SQAIProjectStore.projects())
			.put("pinned", SQAIProjectStore.pinned())
			.toString();
	}

	// /sqai/projects — conversation-folder CRUD. GET lists folders + pinned ids; POST action=create|rename|delete|move|pin|unpin.
	// Folder deletion returns its members to Chats.
	private String handleProjects(Map<String, String[]> params, String method)
	{
		// Any method other than POST or PUT lists folders and pinned ids.
		if(!"POST".equals(method) && !"PUT".equals(method))
		{
			return new JSONObject()
				.put("success", "ok")
				.put("projects", SQAIProjectStore.projects())
				.put("pinned", SQAIProjectStore.pinned())
				.toString();
		}
		String action = SQAIHttp.getParamOrNull(params, "action");
		if(action == null)
		{
			return apiErrorJSON("action is required(create|rename|delete|move|pin|unpin)", null);
		}
		switch(action)
		{
			case "create":
			{
				// A null id means no usable name was given.
				String id = SQAIProjectStore.createProject(SQAIHttp.getParamOrNull(params, "name"));
				if(id == null) return apiErrorJSON("name is required", null);
				return new JSONObject().put("success", "Project created").put("projectId", id).toString();
			}
			case "rename":
			{
				boolean ok = SQAIProjectStore.renameProject(SQAIHttp.getParamOrNull(params, "projectId"), SQAIHttp.getParamOrNull(params, "name"));
				return ok ? "{\"success\":\"Project renamed\"}" : apiErrorJSON("projectId and name are required(and the project must exist)", null);
			}
			case "delete":
			{
				boolean ok = SQAIProjectStore.deleteProject(SQAIHttp.getParamOrNull(params, "projectId"));
				return ok ? "{\"success\":\"Project deleted, its conversations moved to Chats\"}" : apiErrorJSON("unknown projectId", null);
			}
			case "move":
			{
				String sid = SQAITurns.sanitizeSessionId(SQAIHttp.getParamOrNull(params, "sessionId"));
				if(sid == null) return apiErrorJSON("sessionId is required", null);
				// projectId may be null; the store decides what moving to no project means.
				SQAIProjectStore.moveSession(sid, SQAIHttp.getParamOrNull(params, "projectId"));
				return "{\"success\":\"Session moved\"}";
			}
			case "pin":
			{
				String sid = SQAITurns.sanitizeSessionId(SQAIHttp.getParamOrNull(params, "sessionId"));
				if(sid == null) return apiErrorJSON("sessionId is required", null);
				SQAIProjectStore.pin(sid);
				return "{\"success\":\"Session pinned\"}";
			}
			case "unpin":
			{
				String sid = SQAITurns.sanitizeSessionId(SQAIHttp.getParamOrNull(params, "sessionId"));
				if(sid == null) return apiErrorJSON("sessionId is required", null);
				SQAIProjectStore.unpin(sid);
				return "{\"success\":\"Session unpinned\"}";
			}
			default:
				return apiErrorJSON("Unknown action '" + action + "'", null);
		}
	}

	// POST /sqai/sessions?sessionId=<id>&name=<title> — rename a session (manual rename in the GUI list).
	private String renameSession(Map<String, String[]> params)
	{
		String sid = SQAITurns.sanitizeSessionId(SQAIHttp.getParamOrNull(params, "sessionId"));
		String name = SQAIHttp.getParamOrNull(params, "name");
		// The name must be non-blank, but it is stored as given, without trimming.
		if(sid == null || name == null || name.trim().isEmpty())
		{
			return apiErrorJSON("sessionId and name are required", null);
		}
		SQAISessionStore.rename(sid, name);
		return "{\"success\":\"Session renamed\"}";
	}

}
