// Stand-in for the web host's com.sysarex.tradinglib.algocloud.AlgoCloudImport: AlgoCloud (the vendor's server)
// can't be had. The stand-in keeps each strategy it receives in internal/algocloud/<id>/ under the data path
// (<id> computed from the strategy and its settings) and answers the address where the web host's runner serves
// it in AlgoCloud's place (StrategyServlet): http://127.0.0.1:<the runner's port>/algocloud/strategy/<id>.
package com.sysarex.tradinglib.algocloud;

import com.sysarex.lib.app.MainApp;
import com.sysarex.lib.language.L;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;

public class AlgoCloudImport {

	/** The address StrategyServlet is served at, set by the web host's runner when it starts */
	public static String url;

	public static JSONObject run(String strategyXML, String lastSettingsXML, String strategyName) throws Exception {
		if (strategyXML == null || strategyXML.trim().isEmpty()) {
			return new JSONObject().put("error", L.t("The strategy is empty."));
		}
		String id = DigestUtils.sha256Hex(strategyXML + "\n" + (lastSettingsXML == null ? "" : lastSettingsXML)).substring(0, 16);
		File dir = new File(MainApp.getDataPath(), "internal/algocloud/" + id);
		dir.mkdirs();
		Files.write(new File(dir, "strategy.xml").toPath(), strategyXML.getBytes(StandardCharsets.UTF_8));
		if (lastSettingsXML != null) Files.write(new File(dir, "lastSettings.xml").toPath(), lastSettingsXML.getBytes(StandardCharsets.UTF_8));
		String name = strategyName == null || strategyName.trim().isEmpty() ? "Strategy " + id : strategyName.trim();
		Files.write(new File(dir, "name.txt").toPath(), name.getBytes(StandardCharsets.UTF_8));
		String url = AlgoCloudImport.url + "/" + id + "?name=" + URLEncoder.encode(name, "UTF-8");
		return new JSONObject().put("success", L.t("The strategy was sent to AlgoCloud.")).put("url", url).put("id", id).put("name", name);
	}

	/** GET <path>/<id>: the strategy kept under that id (what AlgoCloud would open) */
	public static class StrategyServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			String id = req.getPathInfo() == null ? "" : req.getPathInfo().substring(1);
			File file = new File(MainApp.getDataPath(), "internal/algocloud/" + id + "/strategy.xml");
			if (!id.matches("[0-9a-f]{16}") || !file.isFile()) {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			resp.setContentType("application/xml;charset=UTF-8");
			Files.copy(file.toPath(), resp.getOutputStream());
		}
	}
}
