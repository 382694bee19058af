/*
 * Turns an HTTP or direct call into an AlgoCloud import. execute routes the action, onImport
 * settles which strategy XML to use, and the JSON from AlgoCloudImport.run is returned as text.
 * Raw XML in the request wins. Otherwise the strategy is resolved from a file/strategy reference
 * through MCPTools, or from a stored ResultsGroup read under a named lock. Any "error" key from a
 * resolver or from the import becomes an API error reply without logging.
 */
package com.sysarex.plugin.Servlet.impl.AlgoCloud;

import com.sysarex.ailib.tools.MCPTools;
import com.sysarex.lib.language.L;
import com.sysarex.lib.XMLUtil;
import com.sysarex.tradinglib.ResultsGroup;
import com.sysarex.tradinglib.algocloud.AlgoCloudImport;
import com.sysarex.tradinglib.results.IResultsGroupProvider;
import com.sysarex.webguilib.servlet.HttpJSONServlet;

import java.util.Map;

import org.jdom2.Element;
import org.json.JSONObject;

/**
 * Open in AlgoCloud: given a strategy (raw XML, file/project/databank/strategy
 * or a ResultsGroup id), passes it to AlgoCloudImport and returns its JSON result.
 */
public class AlgoCloudServlet extends HttpJSONServlet {

    // lock id used for ResultsGroup access
    private static final String LOCK = "AlgoCloudServletImport";

    /**
     * Source of stored backtest results, used only when the request names a backtestID and no file
     * or strategy.
     */
    private final IResultsGroupProvider rgProvider;

    public AlgoCloudServlet(IResultsGroupProvider rgProvider){
        this.rgProvider = rgProvider;
    }

    @Override
    protected String execute(String action, Map<String,String[]> params, String method) throws Exception {
        // Only "import" is handled; any other action falls through to the exception below.
        switch(action){
            case "import": return onImport(params);
        }
        throw new Exception(L.t("Unknown command '%s'.", action));
    }

    private String onImport(Map<String,String[]> params) throws Exception {
        // raw strategy XML (+ optional last-settings XML)
        String strategyXML = paramValue(params, "strategyXML");
        String lastSettingsXML = paramValue(params, "lastSettingsXML");
        String strategyName = paramValue(params, "strategyName");

        // otherwise the strategy is given by reference
        if (strategyXML == null || strategyXML.trim().isEmpty()) {
            // Blank raw XML (null or whitespace only) switches to reference mode; file or strategy
            // take priority over backtestID when both are sent.
            String file = paramValue(params, "file");
            String project = paramValue(params, "project");
            String databank = paramValue(params, "databank");
            String srcStrategy = paramValue(params, "strategy");
            String backtestID = paramValue(params, "backtestID");

            JSONObject src;
            if (notEmpty(file) || notEmpty(srcStrategy)) {
                src = MCPTools.strategySource(file, project, databank, srcStrategy);
            } else if (notEmpty(backtestID)) {
                src = fromResultsGroup(params);
            } else {
                return apiErrorJSONNoLog(L.t("There is no strategy to open in AlgoCloud."), null);
            }
            // A resolver result carrying "error" goes back to the client as an API error instead
            // of being imported.
            if (src.has("error")) {
                return apiErrorJSONNoLog(src.getString("error"), null);
            }
            strategyXML = src.getString("strategyXML");
            // Only absent parameters are filled from the source, so an explicitly sent empty
            // string is kept; optString with a null default leaves them null when the source lacks
            // the key.
            if (lastSettingsXML == null) lastSettingsXML = src.optString("lastSettingsXML", null);
            if (strategyName == null) strategyName = src.optString("fileName", null);
        }

        JSONObject ret = AlgoCloudImport.run(strategyXML, lastSettingsXML, strategyName);
        if (ret.has("error")) {
            return apiErrorJSONNoLog(ret.getString("error"), null);
        }
        return ret.toString();
    }

    private JSONObject fromResultsGroup(Map<String,String[]> params) throws Exception {
        Map<String,String[]> rgParams = getRgParams(getParameters(null, params));
        ResultsGroup rg = rgProvider.get(rgParams, LOCK);
        // A missing result returns before the try, so no lock release is attempted for it.
        if (rg == null) {
            return new JSONObject().put("error", L.t("The backtest result was not found."));
        }
        // The finally block releases LOCK on every path after a successful get, including the
        // no-strategy error and any exception.
        try {
            Element el = rg.portfolio().getStrategyXml();
            if (el == null) {
                return new JSONObject().put("error", L.t("The result contains no strategy."));
            }
            JSONObject out = new JSONObject();
            // A clone of the element is serialized, so the group's own XML tree is left untouched.
            out.put("strategyXML", XMLUtil.elementToString(el.clone()));
            out.put("fileName", rg.getName());
            String last = rg.getLastSettings();
            // Empty last settings are omitted, so onImport sees the key as absent and passes null.
            if (last != null && !last.isEmpty()) out.put("lastSettingsXML", last);
            return out;
        } finally {
            rg.releaseLock(LOCK);
        }
    }

    private static String paramValue(Map<String,String[]> params, String name) {
        try {
            String[] v = params.get(name);
            // Takes the first value of a multi-valued parameter, e.g. {"file": ["a","b"]} gives
            // "a"; a missing key, an empty array or a failing lookup such as a null map yields
            // null.
            return (v == null || v.length == 0) ? null : v[0];
        } catch (Exception e) { return null; }
    }

    private static boolean notEmpty(String s){
        // Whitespace-only strings count as empty, e.g. "  " gives false.
        return s != null && !s.trim().isEmpty();
    }
}
