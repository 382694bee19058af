// Stand-in for the web host's store of backtest results: results groups registered by id ("backtestID") by a
// caller, or read from the JSON file named by the system property webhost.resultsGroups:
// {"<backtestID>": {"name": "...", "file": "<strategy file: .xml, or .sqx with its last settings>"}}.
package com.sysarex.tradinglib.results;

import com.sysarex.ailib.tools.MCPTools;
import com.sysarex.tradinglib.Result;
import com.sysarex.tradinglib.ResultsGroup;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jdom2.input.SAXBuilder;
import org.json.JSONObject;

public class ResultsGroupRegistry implements IResultsGroupProvider {

	private final Map<String, ResultsGroup> groups = new ConcurrentHashMap<>();

	/** A registry holding the results groups of the webhost.resultsGroups file, if one is set. */
	public static ResultsGroupRegistry fromSettings() throws Exception {
		ResultsGroupRegistry r = new ResultsGroupRegistry();
		String file = System.getProperty("webhost.resultsGroups");
		if (file != null) {
			JSONObject all = new JSONObject(new String(Files.readAllBytes(new File(file).toPath()), "UTF-8"));
			for (String id : all.keySet()) {
				JSONObject e = all.getJSONObject(id);
				JSONObject src = MCPTools.strategySource(e.getString("file"), null, null, null);
				if (src.has("error")) throw new Exception(src.getString("error"));
				ResultsGroup rg = new ResultsGroup().addResult(ResultsGroup.PORTFOLIO,
						new Result().setStrategyXml(new SAXBuilder().build(new StringReader(src.getString("strategyXML"))).detachRootElement()));
				r.register(id, rg.setName(e.optString("name", src.getString("fileName"))).setLastSettings(src.optString("lastSettingsXML", null)));
			}
		}
		return r;
	}

	public void register(String backtestID, ResultsGroup rg) {
		groups.put(backtestID, rg);
	}

	@Override
	public ResultsGroup get(Map<String, String[]> params, String lockId) throws Exception {
		String[] id = params.get("backtestID");
		ResultsGroup rg = id == null || id.length == 0 ? null : groups.get(id[0]);
		if (rg != null) rg.lock(lockId);
		return rg;
	}
}
