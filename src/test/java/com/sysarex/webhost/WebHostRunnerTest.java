package com.sysarex.webhost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sysarex.plugin.Servlet.impl.ServletHost;
import com.sysarex.pluginlib.program.Program;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The servlet plugins Instruments, ExistingPortfolio and StrategyResult served by the web host's runner, over HTTP */
class WebHostRunnerTest {

	@TempDir
	static Path dir;
	static ServletHost host;

	@BeforeAll
	static void start() throws Exception {
		host = new ServletHost(dir);
	}

	@AfterAll
	static void stop() throws Exception {
		host.stop();
	}

	@Test
	void fitnessPluginsListTheFitnessOptions() throws Exception {
		for (String context : new String[] { "/fitnessExistingPortfolio", "/fitnessMethodStrategyResult" }) {
			String options = host.get(context + "/list").getJSONArray("options").toString();
			assertTrue(options.contains("\"key\":\"Weighted\"") && options.contains("\"key\":\"NetProfit\""), options);
		}
	}

	@Test
	void unknownCommandAnswersItsError() throws Exception {
		assertEquals("Unknown command 'status'.", host.get("/instruments/status").getString("error"));

		Map<String, String[]> params = new HashMap<>();
		Exception e = assertThrows(Exception.class, () -> Program.get("DataManagerInstruments").call("status", params));
		assertEquals("Unknown command 'status'.", e.getMessage());
	}
}
