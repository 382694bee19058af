package com.sysarex.plugin.Servlet.impl.AlgoCloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sysarex.lib.plugin.SQPluginManager;
import com.sysarex.plugin.Servlet.impl.ServletHost;
import com.sysarex.tradinglib.Result;
import com.sysarex.tradinglib.ResultsGroup;
import com.sysarex.tradinglib.servlet.IServletPlugin;
import com.sysarex.webhost.Runner;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.jdom2.Element;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** "Open in AlgoCloud" through the web host: /algocloud/import and the plugin's call("import", params). */
class AlgoCloudServletTest {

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

	/** The stand-in AlgoCloud keeps what it got under the id that ends its address. */
	static String kept(JSONObject answer) throws Exception {
		String url = answer.getString("url");
		String id = url.substring(url.lastIndexOf("/strategy/") + 10, url.indexOf('?'));
		return Files.readString(dir.resolve("internal/algocloud/" + id + "/strategy.xml"));
	}

	@Test
	void importSendsTheStrategyFromXmlFileOrBacktest() throws Exception {
		String form = "--XB\r\nContent-Disposition: form-data; name=\"strategyXML\"\r\n\r\n<Strategy name=\"EMA\"/>\r\n"
				+ "--XB\r\nContent-Disposition: form-data; name=\"strategyName\"\r\n\r\nEMA cross\r\n--XB--\r\n";
		JSONObject byXml = new JSONObject(host.send("POST", "/algocloud/import", form, "multipart/form-data; boundary=XB"));
		assertTrue(byXml.getString("url").endsWith("?name=EMA+cross"), byXml.toString());
		assertEquals("<Strategy name=\"EMA\"/>", kept(byXml));
		assertEquals(kept(byXml), new String(URI.create(byXml.getString("url")).toURL().openStream().readAllBytes(), StandardCharsets.UTF_8));

		Path file = dir.resolve("EMA.xml");
		Files.writeString(file, "<Strategy name=\"EMA\"/>");
		JSONObject byFile = host.post("/algocloud/import", "file", file.toString());
		assertEquals(byXml.getString("id"), byFile.getString("id"));
		assertEquals("EMA", byFile.getString("name"));

		ResultsGroup rg = new ResultsGroup().addResult(ResultsGroup.PORTFOLIO, new Result().setStrategyXml(new Element("Strategy").setAttribute("name", "RSI")))
				.setName("RSI backtest").setLastSettings("<Settings/>");
		Runner.resultsGroups.register("bt7", rg);
		JSONObject byBacktest = host.post("/algocloud/import", "backtestID", "bt7");
		assertEquals("RSI backtest", byBacktest.getString("name"));
		assertTrue(kept(byBacktest).contains("<Strategy name=\"RSI\""));
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> rg.lock("next"));
	}

	@Test
	void importWithoutAStrategyAnswersItsError() throws Exception {
		assertEquals("There is no strategy to open in AlgoCloud.", host.post("/algocloud/import").getString("error"));
		assertTrue(host.post("/algocloud/import", "file", dir.resolve("none.sqx").toString()).getString("error").startsWith("File not found"));
		assertEquals("The backtest result was not found.", host.post("/algocloud/import", "backtestID", "nope").getString("error"));
		assertTrue(host.post("/algocloud/other").getString("error").contains("Unknown command 'other'"));
	}

	@Test
	void programCallReachesTheServlet() throws Exception {
		IServletPlugin plugin = SQPluginManager.getPlugins(IServletPlugin.class).stream().filter(p -> p instanceof AlgoCloudServletPlugin).findFirst().get();
		Map<String, String[]> params = new HashMap<>();
		params.put("strategyXML", new String[] { "<Strategy name=\"Call\"/>" });
		params.put("strategyName", new String[] { "Called" });
		JSONObject answer = new JSONObject((String) ((AlgoCloudServletPlugin) plugin).call("import", params));
		assertTrue(host.post("/algocloud/import", "strategyXML", "<Strategy name=\"Call\"/>", "strategyName", "Called").similar(answer));
		assertTrue(answer.getString("url").endsWith("?name=Called"));
	}
}
