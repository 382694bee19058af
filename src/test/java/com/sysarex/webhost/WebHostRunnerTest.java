package com.sysarex.webhost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sysarex.pluginlib.program.Program;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The servlet plugins of 005, 009-012 served by the web host's runner, over HTTP */
class WebHostRunnerTest {

	static Server server;

	@BeforeAll
	static void start() throws Exception {
		server = Runner.start(0);
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	static JSONObject get(String path) throws Exception {
		HttpResponse<String> response = HttpClient.newHttpClient().send(
				HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + Runner.getPort(server) + path)).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(200, response.statusCode(), path);
		return new JSONObject(response.body());
	}

	@Test
	void fitnessPluginsListTheFitnessOptions() throws Exception {
		for (String context : new String[] { "/fitnessExistingPortfolio", "/fitnessMethodStrategyResult" }) {
			String options = get(context + "/list").getJSONArray("options").toString();
			assertTrue(options.contains("\"key\":\"Weighted\"") && options.contains("\"key\":\"NetProfit\""), options);
			assertEquals("Unknown command 'nope'.", get(context + "/nope").getString("error"));
		}
	}

	@Test
	void instrumentsAndHomeServletsAnswerAsTheirCodeSays() throws Exception {
		for (String context : new String[] { "/instruments", "/SQXHome", "/Home" }) {
			assertEquals("Unknown command 'status'.", get(context + "/status").getString("error"));
		}

		Map<String, String[]> params = new HashMap<>();
		Exception e = assertThrows(Exception.class, () -> Program.get("DataManagerInstruments").call("status", params));
		assertEquals("Unknown command 'status'.", e.getMessage());
	}
}
