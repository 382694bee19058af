/*
 * Finds overlapping trades for every unordered pair of result keys and lays out their counts as a
 * JSON matrix. Keys "Portfolio" and "CrossCheck_HigherPrecision", and keys starting with "WF:",
 * are left out. compute submits one task per pair to a thread pool sized to the processor count.
 * It gathers the results into the shared results map. list then pages through one pair's trades
 * from that map, so it depends on an earlier compute.
 */
package com.sysarex.plugin.Results.impl.PortfolioCorrelation.overlappingTrades;

import com.sysarex.lib.SQTime;
import com.sysarex.lib.utils.JsonCreator;
import com.sysarex.tradinglib.OrdersList;
import com.sysarex.tradinglib.ResultsGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OverlappingTradesComputer {

    private static final Logger Log = LoggerFactory.getLogger(OverlappingTradesComputer.class);

    /**
     * Keyed by key(), so A/B and B/A share one entry. A null value marks a pair that has been
     * submitted but not yet collected.
     */
    private HashMap<String, OverlappingResult> results = new HashMap<String, OverlappingResult>();

    public JSONObject compute(ResultsGroup rg) throws Exception {

        ExecutorService pool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        try {

            // Dropping pairs from an earlier call keeps them from blocking submission or leaking
            // into the output.
            results.clear();

            List<Future<OverlappingResult>> threads = new ArrayList<Future<OverlappingResult>>();

            String key1, key2;
            List<String> keys = rg.getResultKeys();

            for (int i1 = 0; i1 < keys.size(); i1++) {

                key1 = keys.get(i1);
                if (key1.equals("Portfolio") || key1.equals("CrossCheck_HigherPrecision") || key1.startsWith("WF:"))
                    continue;

                for (int i2 = 0; i2 < keys.size(); i2++) {

                    key2 = keys.get(i2);
                    if (key2.equals("Portfolio") || key2.equals("CrossCheck_HigherPrecision") || key2.startsWith("WF:"))
                        continue;

                    if (key1.equals(key2))
                        continue;

                    // With keys [A, B], the pass (A, B) stores "B-A" and the pass (B, A) finds it
                    // and skips, so each pair is computed once.
                    if (results.containsKey(key(key1, key2)))
                        continue;

                    results.put(key(key1, key2), null);

                    OverlappingTradesTask task = new OverlappingTradesTask(key1, key2, rg);
                    threads.add(pool.submit(task));
                }
            }


            // Futures are awaited in submission order. A failing task surfaces here, is logged
            // below and rethrown, and leaves any later results uncollected.
            for (Future<OverlappingResult> t : threads) {

                OverlappingResult res = t.get();
                // The map slot is found again from the result's own symbol fields rather than from
                // the loop keys.
                String k = key(res.symbol1, res.symbol2);

                results.put(k, res);
            }

            return printResults(keys);
        }
        catch (Exception e) {
            Log.error("Error while computing overlapping trades.", e);
            throw e;
        }
        finally {
            pool.shutdown();
        }
    }

    private OrdersList cloneOrders(ResultsGroup rg, String key) throws Exception {
        Log.debug("Cloning orders: {}", key);
        return rg.orders().filter(key, (byte)0, (byte)127);
    }

    /**
     * The header row is an empty corner cell followed by each included key. Each row holds its
     * key, then one count per included key, with an empty string on the diagonal.
     */
    private JSONObject printResults(List<String> keys) {

        JSONObject result = new JSONObject();

        String key1;
        String key2 = null;
        String resKey;

        OverlappingResult res = null;


        JSONArray columns = new JSONArray();
        columns.put("");

        JSONArray rows = new JSONArray();

        for (int i1=0; i1<keys.size(); i1++) {

            key1 = keys.get(i1);
            if (key1.equals("Portfolio") || key1.equals("CrossCheck_HigherPrecision") || key1.startsWith("WF:"))
                continue;

            columns.put(key1);

            JSONArray cols = new JSONArray();

            cols.put(key1);

            for (int i2=0; i2<keys.size(); i2++) {

                key2 = keys.get(i2);
                if (key2.equals("Portfolio") || key2.equals("CrossCheck_HigherPrecision") || key2.startsWith("WF:"))
                    continue;

                if (key1.equals(key2)) {
                    cols.put("");
                }
                else {
                    resKey = key(key1, key2);
                    res = results.get(resKey);
                    // Each off-diagonal pair was filled during compute, so this lookup finds a
                    // result as long as the same key list is used.
                    cols.put(res.count);
                }
            }

            JSONObject row = new JSONObject();

            // Row ids use the index in the full key list. With keys [Portfolio, A, B] the rows are
            // r1 and r2.
            row.put("id", "r" + i1);
            row.put("data", cols);

            rows.put(row);
        }


        result.put("columns", columns);
        result.put("rows", rows);

        return result;
    }

    /**
     * The larger string always comes first, so key("A","B") and key("B","A") both give "B-A".
     */
    private String key(String key1, String key2) {
        if (key1.compareTo(key2)>0)
            return key1+"-"+key2;
        else
            return key2+"-"+key1;
    }

    /**
     * Returns up to count overlapping trades for one pair, starting at index start. Each row holds
     * a 1-based number, the four open/close times and the overlap duration.
     */
    public String list(String key1, String key2, int start, int count) {

        JsonCreator json = new JsonCreator();
        json.beginObject();

        json.put("rows");

        String k = key(key1, key2);
        OverlappingResult res = results.get(k);

        json.beginArray();

        // total_count reports every trade of the pair, not just the page returned.
        int total = res.data.size();
        boolean sep = true;

        OverlappingTrade item;

        // With start=20 and count=10, indices 20 to 29 are sent as rows numbered 21 to 30. A start
        // past the end yields an empty array.
        for (int i=start; i<res.data.size(); i++) {

            item = res.data.get(i);

            // send only requested number of records
            if (i>=start+count)
                break;

            // A separator goes before every row except the first one sent.
            if (i!=start)
                json.separator();

            json.beginObject();
            json.put("data");
            json.beginArray();

            sep = true;

            //@formatter:off
            json.setValue(i+1, sep);
            json.setValue(SQTime.toString(item.from1), sep);
            json.setValue(SQTime.toString(item.to1), sep);
            json.setValue(SQTime.toString(item.from2), sep);
            json.setValue(SQTime.toString(item.to2), sep);
            json.setValue(item.time, !sep);
            //@formatter:on

            json.endArray(sep);
            json.put("id", "r"+i, !sep);
            json.endObject(false);
        }

        json.endArray(sep);

        json.put("pos", start, sep);
        json.put("total_count", total, sep);
        json.put("success", "ok", !sep);

        json.endObject(!sep);




        return json.toJson();
    }
}
