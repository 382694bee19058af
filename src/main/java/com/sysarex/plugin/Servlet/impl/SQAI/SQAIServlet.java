package com.sysarex.plugin.Servlet.impl.SQAI;

import com.sysarex.ailib.agent.SQAIAgentLoop;
import com.sysarex.ailib.agent.SQAIHarness;
import com.sysarex.ailib.agent.SQAIMcpOAuth;
import com.sysarex.ailib.agent.SQAIMcpServers;
import com.sysarex.ailib.agent.SQAIWakeup;
import com.sysarex.ailib.chat.QProduct;
import com.sysarex.ailib.chat.SQAIBackendUrls;
import com.sysarex.ailib.chat.SQAIExtensionCommands;
import com.sysarex.ailib.chat.SQAIHttp;
import com.sysarex.ailib.chat.SQAIPathGrants;
import com.sysarex.ailib.chat.SQAIProgressPublisher;
import com.sysarex.ailib.chat.SQAIProjectStore;
import com.sysarex.ailib.chat.SQAIReveal;
import com.sysarex.ailib.chat.SQAISessionStore;
import com.sysarex.ailib.chat.SQAITerms;
import com.sysarex.ailib.chat.SQAITurns;
import com.sysarex.ailib.chat.SQAIUploads;
import com.sysarex.ailib.extensions.AIExtensions;
import com.sysarex.ailib.extensions.SQAIKnowledgeSync;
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
 * HTTP API for the chat UI.
 */


class SQAIServlet extends HttpJSONServlet {
	
	private static final Logger Log = LoggerFactory.getLogger( "SQAIServlet" );


	@Override
	protected String execute( String command, Map<String, String[]> params, String method ) throws Exception
	{
		switch( command )
		{
			case "config":		return getConfigStatus();
			case "reinit":		return handleReinit();
			case "rescan":		AIExtensions.syncClaudeWiring(); return "{\"success\":\"AI plugins rescanned\"}";
			case "extensions":	return SQAIExtensionCommands.handleExtensions(); // /sqai/extensions
			case "chat":		return handleChat( params );
			case "upload":		return SQAIUploads.handleUpload( params );
			case "complete":	return handleComplete( params ); // /sqai/complete -> one completion
			case "turn":		return handleTurnStatus( params ); // /sqai/turn -> is a turn running
			case "stop":		return handleStop( params ); // /sqai/stop -> cancel the active turn
			case "wakeup":		return "DELETE".equals( method ) ? SQAIWakeup.get().cancel( "user" ).toString() : SQAIWakeup.get().status().toString(); // GET -> status, DELETE -> cancel
			case "model":		return handleModelSelect( params );
			case "terms":		return "POST".equals( method ) ? SQAITerms.accept() : SQAITerms.status(); // /sqai/terms -> consent
			case "history":		return "DELETE".equals( method ) ? clearHistory( params ) : getHistory( params );
			case "sessions":	return "POST".equals( method ) || "PUT".equals( method ) ? renameSession( params ) : listSessions(); // GET list, POST/PUT rename
			case "projects":	return handleProjects( params, method ); // /sqai/projects -> list + CRUD
			case "open-strategy": return handleOpenStrategy( params ); // /sqai/open-strategy -> agent tool: open in wizard
			case "report-pdf":  return handleReportPdf( params ); // /sqai/report-pdf -> agent tool: save a report as PDF
			case "reveal":	    return handleReveal( params, method ); // /sqai/reveal (POST) -> agent tool: reveal a saved file in the file manager
			case "catalog":		return MCPTools.loadUiCatalogArray().toString(); // the UI's parts catalog
			case "flows":		return MCPTools.loadUiFlowsArray().toString(); // the UI flows
			case "audit-result":return handleAuditResult( params ); // saves the posted audit result into the SQAI folder
			case "skills":		return handleSkills( params, method ); // skill drafts review
			case "workspace":	return handleWorkspace( params, method ); // GET -> read, POST/PUT -> save a workspace file
			case "memory":		return handleMemory( params, method ); // GET status, POST/PUT enabled=true|false
			case "mcp-servers":	return handleMcpServers( params, method ); // GET roster, POST action=...
			case "ui-context":	return handleUiContext( params ); // the UI's answer to a waiting tool call
			default:			return apiErrorJSON( "Unknown command: " + command, null );
		}
	}


	/**
	 * {@code /sqai/open-strategy} - opens the strategy in the client's Algo Wizard through an
	 * {@code _action} entry in the response.
	 */
	private String handleOpenStrategy( Map<String, String[]> params )
	{
		try
		{
			JSONObject resp = MCPTools.openInAlgoWizardPayload( SQAIHttp.getParamOrNull( params, "file" ), SQAIHttp.getParamOrNull( params, "name" ), SQAIHttp.getParamOrNull( params, "databank" ),
					SQAIHttp.getParamOrNull( params, "strategy" ), !"0".equals( SQAIHttp.getParamOrNull( params, "askName" ) ) );
			if( resp.has( "error" ) )
				return apiErrorJSON( resp.getString( "error" ), null );
			JSONObject out = new JSONObject();
			out.put( "success", resp.optString( "success", "ok" ) );
			out.put( "actions", new JSONArray().put( resp.getJSONObject( "_action" ) ) );
			return out.toString();
		}
		catch( Exception e )
		{
			return apiErrorJSON( "Cannot open the strategy: " + SQAIHttp.message( e ), null );
		}
	}


	/**
	 * {@code /sqai/report-pdf} - takes the given {@code htmlFile} and the chosen {@code pdfFile}
	 * and reports the saved PDF.
	 */
	private String handleReportPdf( Map<String, String[]> params )
	{
		try
		{
			String htmlFile = SQAIHttp.getParamOrNull( params, "htmlFile" );
			String pdfFile = SQAIHttp.getParamOrNull( params, "pdfFile" );
			if( htmlFile == null || htmlFile.trim().isEmpty() )
				return apiErrorJSON( "htmlFile is required", null );
			JSONObject resp = MCPTools.reportPdfToChosenFile( htmlFile, pdfFile );
			if( resp.has( "error" ) )
				return apiErrorJSON( resp.getString( "error" ), null );
			return resp.toString();
		}
		catch( Exception e )
		{
			return apiErrorJSON( "Cannot save the PDF: " + SQAIHttp.message( e ), null );
		}
	}


	/**
	 * {@code /sqai/reveal} (POST) - asks the UI to select a saved file in the OS file manager.
	 */
	private String handleReveal( Map<String, String[]> params, String method )
	{
		if( !"POST".equals( method ) )
			return apiErrorJSON( "reveal is POST only", null );
		String path = SQAIHttp.getParamOrNull( params, "path" );
		if( path == null || path.trim().isEmpty() )
			return apiErrorJSON( "path is required", null );
		return SQAIReveal.reveal( path.trim() ).toString();
	}
	

	private String getConfigStatus() throws Exception
	{
		JSONObject cfg = SQAIModelFactory.pruneStaleModel( SQAIConfig.readConfigFile() ); // prune a stale model selection first
		
		JSONObject result = new JSONObject();
		result.put( "success", "Config loaded" );
		result.put( "provider", "sq" );
		result.put( "modelName", SQAIModelFactory.getModelName( cfg ) );
		result.put( "status", SQAIModelFactory.modelStatus );
		result.put( "ready", SQAIModelFactory.model != null );

		if( SQAIModelFactory.model == null )
			result.put( "error",  SQAIModelFactory.modelStatus );

		JSONObject catalog = SQAIModelFactory.getGatewayModels(); // the gateway's model list
		if( catalog != null )
		{
			result.put( "models", catalog.optJSONArray( "models" ) );
			if( catalog.has( "default" ) )
				result.put( "defaultModel", catalog.getJSONObject( "default" ) );
			result.put( "modelsSource", "gateway" );
		}
		else
		{
			result.put( "modelsError", SQAIConfig.isTestMode()
					? "Model list disabled - test mode (testmode.txt)"
					: "Model list unavailable - could not reach " + SQAIModelFactory.gatewayLabel() );
		}
		
		result.put( "sqModel", SQAIModelFactory.resolveSqModel( SQAIConfig.sqSection( cfg ) ) );
		
		JSONObject backendUrls = SQAIBackendUrls.toJSON(); // sent only when any are known
		if( backendUrls.length() > 0 )
			result.put( "backendUrls", backendUrls );

		result.put( "product", QProduct.key() );			// which product this core serves
	
		return result.toString();
	}


	/**
	 * Select a model - only the "sq" provider is available: the given model is merged into the
	 * config and the running model is switched to it.
	 */
	private String handleModelSelect( Map<String, String[]> params )
	{
		String provider = SQAIHttp.optParam( params, "provider" );
		if( !provider.isEmpty() && !"sq".equals( provider ) )
			return SQAIHttp.errorJSON( "Only the SysaRex AI service is available." );
		
		JSONObject cfg = SQAIConfig.readConfigFile();
		JSONObject gw = cfg.optJSONObject( "sq" );
		if( gw == null )
		{
			gw = new JSONObject();
			cfg.put( "sq", gw );
		}
		
		String model = SQAIHttp.optParam( params, "model" ); if( !model.isEmpty() )		gw.put( "model", model );
	
		return applyConfig( cfg );
	}


	/**
	 * Switch the running model to the candidate config. A rejected candidate's error goes back
	 * to the caller.
	 */
	private String applyConfig( JSONObject candidate )
	{
		try
		{ 
			return SQAIModelFactory.switchModel( candidate ).toString();
		}
		catch( Exception e )
		{
			Log.warn( "SQAI: rejected model configuration for '{}' — {}", candidate.optString( "provider", "" ), SQAIHttp.message( e ) );
			return SQAIHttp.errorJSON( "Could not use this model: " + SQAIHttp.message( e ) );
		}
	}


	private String handleReinit()
	{
		// Explicit re-init after editing internal/web/SQAI/sqai.config - no agent restart needed.
		SQAIModelFactory.initModel();
		
		JSONObject result = new JSONObject();
		
		if( SQAIModelFactory.model == null )
			result.put( "error", SQAIModelFactory.modelStatus );
		else
			result.put( "success", SQAIModelFactory.modelStatus );
		
		return result.toString();
	}


	/**
	 * Chat. Runs one turn in the given conversation - in the background with {@code async},
	 * otherwise in this request.
	 */
	private String handleChat( Map<String, String[]> params ) throws Exception
	{
		if( SQAIModelFactory.model == null )
			return apiErrorJSON( "No model is running (" + SQAIModelFactory.modelStatus + "). Pick a model in the chat, or fix internal/web/SQAI/sqai.config and POST /sqai/reinit.", null );

		// A problem with the knowledge base blocks the turn.
		String branchProblem = SQAIKnowledgeSync.branchProblem();
		if( branchProblem != null )
			return apiErrorJSON( branchProblem, null );

		String message = SQAIHttp.getParamOrNull( params, "message" );
		if( message == null )
			message = "";

		boolean async = SQAIHttp.isTruthy( SQAIHttp.getParamOrNull( params, "async" ) ); // acks at once: the steps stream over the WebSocket and the reply arrives as a chat_reply event
		String sid = SQAITurns.sanitizeSessionId( SQAIHttp.getParamOrNull( params, "sessionId" ) ); // the conversation this turn belongs to; it becomes the current one
		if( sid != null )
		{
			SQAITurns.currentSessionId = sid;
			AIReports.setCurrentSession( SQAITurns.currentSessionId );
		}

		// Attachments the client uploaded before this turn (POST /sqai/upload). Attachments
		// without text still make a turn.
		JSONArray attachments = SQAIUploads.resolveAttachments( sid != null ? sid : SQAITurns.sessionOrDefault(), SQAIHttp.getParamOrNull( params, "attachments" ) );
		
		if( message.trim().isEmpty() )
		{
			if( attachments == null )
				return apiErrorJSON( "Missing 'message'.", null );
			
			message = "(The user shared the attached file" + ( attachments.length() == 1 ? "" : "s" ) + ".)"; // a placeholder is stored as the user turn - history must never carry an empty message
		}

		// A scheduled continuation running in this conversation blocks a new user turn.
		SQAITurns.Turn running = SQAITurns.runningTurns.get( sid != null ? sid : SQAITurns.sessionOrDefault() );
		if( running != null && running.wakeup )
			return apiErrorJSON( "A scheduled continuation is running in this conversation (" + running.toolCalls + " tool calls, " + SQAITurns.formatElapsed( running.elapsedMs() ) + "). Stop it first, or wait for it to finish.", null );

		if( async )
		{
			SQAITurns.Turn turn = new SQAITurns.Turn( false, message, attachments, sid );
			if( SQAITurns.runningTurns.putIfAbsent( turn.sessionId, turn ) != null ) // one turn per conversation
				return apiErrorJSON( "A turn is already running in this conversation. Stop it first, or wait for its chat_reply.", null );
			
			SQAITurns.asyncTurnRunner.execute( () -> SQAITurns.runAsyncTurn( turn.message, turn ) );
			
			JSONObject accepted = new JSONObject();
			accepted.put( "accepted", true );
			accepted.put( "async", true );
			accepted.put( "sessionId", turn.sessionId );
			accepted.put( "success", "Turn started. Steps stream over the WebSocket; the reply arrives as a chat_reply event. Re-attach state: GET /sqai/turn." );
			
			return accepted.toString();
		}

		// --- run the turn ---
		SQAITurns.Turn turn = new SQAITurns.Turn( false, message, attachments, sid );
		if( SQAITurns.runningTurns.putIfAbsent( turn.sessionId, turn ) != null ) // one turn per conversation
			return apiErrorJSON( "A turn is already running in this conversation. Stop it first, or wait for it to finish.", null );
		
		JSONArray steps = new JSONArray(); //Collected tool walk of the turn.
		List<JSONObject> collectedActions = SQAITurns.newActionList(); // actions the turn's tool calls produced
		String reply;

		try
		{ 
			reply = SQAITurns.runChatTurn( message, collectedActions, SQAITurns.stepCollector( steps, turn, SQAIProgressPublisher.get()::add ), turn ); 
		}
		catch( Exception e )
		{
			//Surface the failure as the assistant's reply.
			Log.error( "SQAI: turn failed", e );
			reply = SQAITurns.failedTurnReply( turn, e );
			
			SQAITurns.persistFailedTurn( turn, message, reply );
		}
		finally
		{ 
			SQAITurns.runningTurns.remove( turn.sessionId, turn );
		}

		//Terminal marker for this turn.
		SQAIProgressPublisher.get().add( new JSONObject()
				.put( "type", "done" )
				.put( "sessionId", turn.sessionId )
				.put( "elapsedMs", turn.elapsedMs() )
				.put( "toolCalls", turn.toolCalls )
				.put( "stopped", turn.stopped ) );

		JSONObject result = new JSONObject();
		result.put( "success", reply );
		result.put( "history", SQAISessionStore.loadTail( turn.sessionId, 15 ) ); // the tail of the persisted conversation
		result.put( "elapsedMs", turn.elapsedMs() );
		result.put( "toolCalls", turn.toolCalls );
		if( turn.stopped )
			result.put( "stopped", true );

		if( steps.length() > 0 )
			result.put( "steps", steps );
		
		if( !collectedActions.isEmpty() )
		{
			JSONArray actionsArr = new JSONArray();
			for( JSONObject a : collectedActions )
			{
				actionsArr.put( a );
			}
			result.put( "actions", actionsArr );
		}
		
		if( turn.reports != null && turn.reports.length() > 0 )
			result.put( "reports", turn.reports ); // artifacts produced during this turn

		return result.toString();
	}


	// ---- /sqai/complete: a tool-free one-shot completion ---------------------------------
	//  The HTTP face of SQAIAgentLoop.oneShotCompletion().
	/** At most two completions run at once. */
	private static final Semaphore completionSlots = new Semaphore( 2 );

	private String handleComplete( Map<String, String[]> params )
	{
		if( SQAIModelFactory.model == null )
			return apiErrorJSON( "No model is running (" + SQAIModelFactory.modelStatus + "). Pick a model in the AI chat, or fix internal/web/SQAI/sqai.config and POST /sqai/reinit.", null );

		String prompt = SQAIHttp.getParamOrNull( params, "prompt" );
		if( prompt == null || prompt.trim().isEmpty() )
			return apiErrorJSON( "Missing 'prompt'.", null );

		String system = SQAIHttp.getParamOrNull( params, "system" );

		if( !completionSlots.tryAcquire() )
			return apiErrorJSON( "Too many completions in flight (max 2). Retry in a moment.", null );

		long startedAt = System.currentTimeMillis();

		try
		{
			String text = SQAIAgentLoop.oneShotCompletion( system != null && !system.trim().isEmpty()
					? system : "You are a concise assistant embedded in SysaRex X. Answer directly, without preamble.", prompt );

			if( text == null || text.trim().isEmpty() )
				return apiErrorJSON( "The model returned no text.", null );

			JSONObject result = new JSONObject();
			result.put( "success", text );
			result.put( "elapsedMs", System.currentTimeMillis() - startedAt );
			return result.toString();
		}
		catch( Exception e )
		{
			Log.error( "SQAI: completion failed", e );
			return apiErrorJSON( "Completion failed: " + SQAIHttp.message( e ), null );
		}
		finally
		{
			completionSlots.release();
		}
	}


	/**
	 * {@code /sqai/turn} - is a turn running, and for how long. A {@code sessionId} query param asks
	 * about one specific conversation; without it the answer falls back to any running turn. The
	 * {@code turns[]} list is every turn running right now.
	 */
	private String handleTurnStatus( Map<String, String[]> params )
	{
		String sid = SQAITurns.sanitizeSessionId( SQAIHttp.getParamOrNull( params, "sessionId" ) );
		SQAITurns.Turn turn = sid != null ? SQAITurns.runningTurns.get( sid ) : SQAITurns.anyRunningTurn();

		JSONObject result = new JSONObject();
		result.put( "running", turn != null );
		
		if( turn != null )
		{
			result.put( "sessionId", turn.sessionId );
			result.put( "wakeup", turn.wakeup );
			result.put( "message", turn.message == null ? "" : turn.message );
			result.put( "toolCalls", turn.toolCalls );
			result.put( "elapsedMs", turn.elapsedMs() );
			result.put( "stopRequested", turn.cancelled );
		}
		else
		{
			//No turn running - still name the asked conversation.
			if( sid != null )
				result.put( "sessionId", sid );
			else if( !SQAITurns.currentSessionId.isEmpty() )
				result.put( "sessionId", SQAITurns.currentSessionId );
		}

		JSONArray running = new JSONArray(); // every turn running right now
		for( SQAITurns.Turn t : SQAITurns.runningTurns.values() )
		{
			running.put( new JSONObject()
					.put( "sessionId", t.sessionId )
					.put( "wakeup", t.wakeup )
					.put( "message", t.message == null ? "" : t.message )
					.put( "toolCalls", t.toolCalls )
					.put( "elapsedMs", t.elapsedMs() ) );
		}
		result.put( "turns", running );

		return result.toString();
	}


	/**
	 * /sqai/stop - cancel the active turn. A pending scheduled wakeup is always cancelled
	 * first. 'sessionId' cancels one conversation's turn; without it every running
	 * turn stops.
	 */
	private String handleStop( Map<String, String[]> params )
	{
		boolean wakeupCancelled = SQAIWakeup.get().cancel( "stop" ).optBoolean( "cancelled", false );

		String sid = SQAITurns.sanitizeSessionId( SQAIHttp.getParamOrNull( params, "sessionId" ) );
		List<SQAITurns.Turn> targets = new ArrayList<>();
		if( sid != null )
		{
			SQAITurns.Turn t = SQAITurns.runningTurns.get( sid );
			if( t != null )
				targets.add( t );
		}
		else
			targets.addAll( SQAITurns.runningTurns.values() );

		JSONObject result = new JSONObject();
		if( targets.isEmpty() )
		{
			result.put( "success", wakeupCancelled ? "Pending scheduled wakeup cancelled. No chat turn is running." : "No chat turn is running." );
			result.put( "accepted", false );
			result.put( "wakeupCancelled", wakeupCancelled );
			return result.toString();
		}

		int toolCalls = 0; long elapsed = 0;
		for( SQAITurns.Turn t : targets )
		{
			SQAITurns.cancel( t );
			toolCalls += t.toolCalls;
			elapsed = Math.max( elapsed, t.elapsedMs() );
			Log.info( "SQAI: stop requested for session {} after {} tool call(s), {}", t.sessionId, t.toolCalls, SQAITurns.formatElapsed( t.elapsedMs() ) );
		}

		result.put( "success", "Stopping after " + toolCalls + " tool call(s)." );
		result.put( "accepted", true );
		result.put( "elapsedMs", elapsed );
		result.put( "toolCalls", toolCalls );
		result.put( "wakeupCancelled", wakeupCancelled );
		return result.toString();
	}


	/**
	 * {@code /sqai/ui-context} - the UI's answer to a waiting tool call. Body: {@code requestId} +
	 * {@code context} (JSON text). An unknown / already-answered id is not an error: it is reported
	 * as not accepted.
	 */
	private String handleUiContext( Map<String, String[]> params ) throws Exception
	{
		String requestId = SQAIHttp.optParam( params, "requestId" );
		if( requestId.isEmpty() )
			return SQAIHttp.errorJSON( "requestId is required" );

		String context = SQAIHttp.getParamOrNull( params, "context" );
		if( context == null )
			return SQAIHttp.errorJSON( "context is required" );

		JSONObject answer;
		try
		{ 
			answer = new JSONObject( context ); 
		}
		catch( JSONException e )
		{ 
			return SQAIHttp.errorJSON( "context is not a JSON object" ); 
		}

		boolean accepted = SQAIUiContext.complete( requestId, answer );

		JSONObject result = new JSONObject();
		result.put( "success", accepted ? "Answer delivered to the waiting tool call." : "No tool call is waiting for this answer." );
		result.put( "accepted", accepted );
		return result.toString();
	}
	

	/**
	 * {@code /sqai/audit-result} - stores the posted audit result as
	 * {@code internal/web/SQAI/audit-result.json}. Body: {@code data} = the full JSON text.
	 */
	private String handleAuditResult( Map<String, String[]> params ) throws Exception
	{
		String data = SQAIHttp.getParamOrNull( params, "data" );
		if( data == null )
			return SQAIHttp.errorJSON( "data is required" );
		File f = new File( MainApp.getDataPath(), "internal/web/SQAI/audit-result.json" );
		byte[] bytes = data.getBytes( StandardCharsets.UTF_8 );
		Files.write( f.toPath(), bytes );
		Log.info( "SQAI audit result saved: {} ({} bytes)", f.getAbsolutePath(), bytes.length );
		JSONObject r = new JSONObject();
		r.put( "saved", "internal/web/SQAI/audit-result.json" );
		r.put( "bytes", bytes.length );
		return r.toString();
	}


	/**
	 * GET  /sqai/workspace[?path=...]         - no path -> the workspace overview; with a path ->
	 *         that workspace file.
	 * POST/PUT /sqai/workspace (path + content) - save a file the user edited by hand.
	 */
	private String handleWorkspace( Map<String, String[]> params, String method ) throws Exception
	{
		String path = SQAIHttp.optParam( params, "path" );
		if( "POST".equals( method ) || "PUT".equals( method ) )
		{
			String content = SQAIHttp.getParamOrNull( params, "content" );
			if( content == null )
				return SQAIHttp.errorJSON( "content is required" );
			return SQAIHarness.saveWorkspaceFile( path, content ).toString();
		}
		if( path.isEmpty() )
			return SQAIHarness.workspaceOverview( SQAIConfig.readConfigFile() ).toString();
		return SQAIHarness.readWorkspaceFile( path ).toString();
	}


	/**
	 * GET  /sqai/memory            - {"enabled":bool}
	 * POST /sqai/memory enabled    - turn the memory on/off (internal/web/SQAI/sqai.config "memoryEnabled").
	 */
	private String handleMemory( Map<String, String[]> params, String method ) throws Exception
	{
		JSONObject cfg = SQAIConfig.readConfigFile();
		if( "POST".equals( method ) || "PUT".equals( method ) )
		{
			String v = SQAIHttp.optParam( params, "enabled" ).trim().toLowerCase();
			if( v.isEmpty() )
				return SQAIHttp.errorJSON( "enabled=true|false is required" );
			cfg.put( "memoryEnabled", v.equals( "true" ) || v.equals( "1" ) || v.equals( "on" ) );
			SQAIConfig.writeConfigFile( cfg );
			Log.info( "SQAI: memory switched {}", SQAIHarness.memoryEnabled( cfg ) ? "on" : "off" );
		}
		return new JSONObject().put( "enabled", SQAIHarness.memoryEnabled( cfg ) ).toString();
	}


	/**
	 * Operator CRUD for the MCP server roster.
	 * GET           - the roster status; 'connect=1' (or 'true') connects the servers first.
	 * POST 'action' - add-json (body 'json') | remove | enable | disable | reconnect |
	 *                 login | logout, all keyed by 'name'.
	 */
	private String handleMcpServers( Map<String, String[]> params, String method ) throws Exception
	{
		if( !"POST".equals( method ) && !"PUT".equals( method ) )
		{
			boolean connect = "1".equals( SQAIHttp.optParam( params, "connect" ) ) || "true".equals( SQAIHttp.optParam( params, "connect" ) );
			return SQAIMcpServers.status( connect ).toString();
		}
		String action = SQAIHttp.optParam( params, "action" );
		String name = SQAIHttp.optParam( params, "name" ).trim();
		try
		{
			switch( action )
			{
				case "add-json":
				{
					String json = SQAIHttp.getParamOrNull( params, "json" );
					if( json == null )
						return SQAIHttp.errorJSON( "json is required" );
					List<String> added = SQAIMcpServers.putJson( name.isEmpty() ? null : name, json );
					JSONArray a = new JSONArray();
					for( String n : added ) a.put( n );
					return new JSONObject().put( "success", true ).put( "added", a ).toString();
				}
				case "remove":
					if( !SQAIMcpServers.remove( name ) )
						return SQAIHttp.errorJSON( "no such server: " + name );
					return new JSONObject().put( "success", true ).toString();
				case "enable":
				case "disable":
					if( SQAIMcpServers.setEnabled( name, "enable".equals( action ) ) == null )
						return SQAIHttp.errorJSON( "no such server: " + name );
					return new JSONObject().put( "success", true ).toString();
				case "reconnect":
					if( name.isEmpty() ) SQAIMcpServers.disconnectAll(); else SQAIMcpServers.disconnect( name );
					return SQAIMcpServers.status( true ).toString();
				case "login":
				{
					SQAIMcpServers.Server s = SQAIMcpServers.find( name );
					if( s == null )
						return SQAIHttp.errorJSON( "no such server: " + name );
					
					return SQAIMcpServers.startLogin( s ).put( "success", true ).toString();
				}
				
				case "logout":
				{
					if( SQAIMcpServers.find( name ) == null )
						return SQAIHttp.errorJSON( "no such server: " + name );
					
					boolean out = SQAIMcpOAuth.logout( name ); // log out, then restore the server's headers
					boolean restored = SQAIMcpServers.restoreHeaders( name );
					return new JSONObject().put( "success", true ).put( "loggedOut", out ).put( "restored", restored ).toString();
				}
				default:
					return SQAIHttp.errorJSON( "unknown action: " + action );
			}
		}
		catch( IllegalArgumentException | IllegalStateException | org.json.JSONException bad )
		{
			return SQAIHttp.errorJSON( bad.getMessage() );
		}
	}


	private String handleSkills( Map<String, String[]> params, String method )
	{
		if( !"POST".equals( method ) )																				return SQAIHarness.skillsStatus().toString();		// GET - skills status
		String action = SQAIHttp.optParam( params, "action" );

		String name = SQAIHttp.getParamOrNull( params, "name" );
		switch( action )
		{
			case "promote":	return SQAIHarness.promoteSkill( name, SQAIModelFactory.model, SQAIConfig.readConfigFile() ).toString();
			case "discard":	return SQAIHarness.discardDraft( name ).toString();
			default:		return SQAIHttp.errorJSON( "unknown action: " + action );
		}
	}
	

	/**
	 * Conversation history of one conversation. No sessionId -> the session from
	 * SQAITurns.sessionOrDefault(); the session becomes the current one.
	 */
	private String getHistory( Map<String, String[]> params )
	{
		String sid = SQAITurns.sanitizeSessionId( SQAIHttp.getParamOrNull( params, "sessionId" ) );
		if( sid == null )
			sid = SQAITurns.sessionOrDefault();
		SQAITurns.currentSessionId = sid;
		AIReports.setCurrentSession( sid );

		JSONObject result = new JSONObject();
		result.put( "success", "ok" );
		JSONArray combined = SQAISessionStore.load( sid );
		for( JSONObject orphan : AIReports.orphanHistoryEntries( combined ) ) // report entries missing from the loaded history
		{
			String orphanSid = orphan.optString( "sessionId", "" );
			if( orphanSid.isEmpty() )
				orphanSid = "default";
			if( sid.equals( orphanSid ) ) // only the orphans that belong to this session
				combined.put( orphan );
		}
		result.put( "history", combined );
		result.put( "sessionId", sid );
		return result.toString();
	}


	/**
	 * Clear History - every conversation, or just the 'sessionId' one. Deleting the current
	 * conversation resets the current-session pointer. In-flight turns of the deleted
	 * conversations are flagged 'discardFromHistory'.
	 */
	private String clearHistory( Map<String, String[]> params )
	{
		String sid = SQAITurns.sanitizeSessionId( SQAIHttp.getParamOrNull( params, "sessionId" ) );
		SQAITurns.Turn running = sid != null ? SQAITurns.runningTurns.get( sid ) : null;

		if( sid != null ) // delete just this conversation
		{
			SQAISessionStore.delete( sid );
			SQAIHarness.clearSession( sid );
			AIReports.deleteSession( sid );
			MCPTools.deleteSessionWorkspace( sid ); // the session's workspace area
			SQAIProjectStore.forgetSession( sid ); // the project listing forgets it too

			if( running != null && sid.equals( running.sessionId ) ) // the deleted session's in-flight turn
				running.discardFromHistory = true;

			if( sid.equals( SQAITurns.currentSessionId ) ) // the deleted conversation was the live one
			{
				SQAIUiGate.reset();
				SQAIPathGrants.reset(); // the deleted chat's grants go with it
				SQAITurns.currentSessionId = "";
				AIReports.setCurrentSession( "" );
			}
			
			return "{\"success\":\"Session deleted\"}";
		}

		JSONArray all = SQAISessionStore.sessions(); // delete all
		for( int i = 0; i < all.length(); i++ )
		{
			String id = all.getJSONObject( i ).optString( "id" );
			if( !id.isEmpty() )
			{
				AIReports.deleteSession( id );
				MCPTools.deleteSessionWorkspace( id );
			}
		}
		SQAISessionStore.deleteAll();
		SQAIHarness.clearAllSessions();
		SQAIProjectStore.forgetAllSessions();
		SQAIUiGate.reset();
		SQAIPathGrants.reset(); // no grant outlives the chats
		for( SQAITurns.Turn t : SQAITurns.runningTurns.values() )
			t.discardFromHistory = true;

		if( !SQAITurns.currentSessionId.isEmpty() )
		{
			SQAITurns.currentSessionId = ""; // the live conversation's files went too
			AIReports.setCurrentSession( "" );
		}
		
		return "{\"success\":\"History cleared\"}";
	}


	/** The conversation list for the panel, with the projects and the pinned sessions. */
	private String listSessions()
	{
		return new JSONObject()
				.put( "success", "ok" )
				.put( "sessions", SQAISessionStore.sessions() )
				.put( "projects", SQAIProjectStore.projects() )
				.put( "pinned", SQAIProjectStore.pinned() )
				.toString();
	}


	/**
	 * POST/PUT /sqai/projects - the project CRUD. Body: action =
	 * create(name) | rename(projectId, name) | delete(projectId) | move(sessionId, projectId) |
	 * pin(sessionId) | unpin(sessionId). GET returns the current {@code projects} + {@code pinned}
	 * listing.
	 */
	private String handleProjects( Map<String, String[]> params, String method )
	{
		if( !"POST".equals( method ) && !"PUT".equals( method ) )
			return new JSONObject()
					.put( "success", "ok" )
					.put( "projects", SQAIProjectStore.projects() )
					.put( "pinned", SQAIProjectStore.pinned() )
					.toString();

		String action = SQAIHttp.getParamOrNull( params, "action" );
		if( action == null )
			return apiErrorJSON( "action is required(create|rename|delete|move|pin|unpin)", null );

		switch( action )
		{
			case "create":
			{
				String id = SQAIProjectStore.createProject( SQAIHttp.getParamOrNull( params, "name" ) );
				if( id == null )
					return apiErrorJSON( "name is required", null );
				return new JSONObject().put( "success", "Project created" ).put( "projectId", id ).toString();
			}
			case "rename":	return SQAIProjectStore.renameProject( SQAIHttp.getParamOrNull( params, "projectId" ), SQAIHttp.getParamOrNull( params, "name" ) )
					? "{\"success\":\"Project renamed\"}"
					: apiErrorJSON( "projectId and name are required(and the project must exist)", null );
			case "delete":	return SQAIProjectStore.deleteProject( SQAIHttp.getParamOrNull( params, "projectId" ) )
					? "{\"success\":\"Project deleted, its conversations moved to Chats\"}"
					: apiErrorJSON( "unknown projectId", null );
			case "move":
			{
				String sid = SQAITurns.sanitizeSessionId( SQAIHttp.getParamOrNull( params, "sessionId" ) );
				if( sid == null )
					return apiErrorJSON( "sessionId is required", null );
				SQAIProjectStore.moveSession( sid, SQAIHttp.getParamOrNull( params, "projectId" ) );
				return "{\"success\":\"Session moved\"}";
			}
			case "pin":
			{
				String sid = SQAITurns.sanitizeSessionId( SQAIHttp.getParamOrNull( params, "sessionId" ) );
				if( sid == null )
					return apiErrorJSON( "sessionId is required", null );
				SQAIProjectStore.pin( sid );
				return "{\"success\":\"Session pinned\"}";
			}
			case "unpin":
			{
				String sid = SQAITurns.sanitizeSessionId( SQAIHttp.getParamOrNull( params, "sessionId" ) );
				if( sid == null )
					return apiErrorJSON( "sessionId is required", null );
				SQAIProjectStore.unpin( sid );
				return "{\"success\":\"Session unpinned\"}";
			}
			default:		return apiErrorJSON( "Unknown action '" + action + "'", null );
		}
	}


	/** Rename a conversation. */
	private String renameSession( Map<String, String[]> params )
	{
		String sid = SQAITurns.sanitizeSessionId( SQAIHttp.getParamOrNull( params, "sessionId" ) );
		String name = SQAIHttp.getParamOrNull( params, "name" );
		if( sid == null || name == null || name.trim().isEmpty() )
			return apiErrorJSON( "sessionId and name are required", null );
		SQAISessionStore.rename( sid, name );
		return "{\"success\":\"Session renamed\"}";
	}

}
