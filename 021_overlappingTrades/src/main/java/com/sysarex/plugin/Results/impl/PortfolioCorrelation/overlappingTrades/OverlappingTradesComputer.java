/*
 * Builds a matrix of overlapping-trade counts for every unordered pair of strategy keys in a
 * ResultsGroup. Keys named "Portfolio" or "CrossCheck_HigherPrecision", or starting with "WF:",
 * are skipped. One OverlappingTradesTask per pair runs on a thread pool sized to the processor
 * count. Finished results stay in a map under an order-independent pair key, so list() can page
 * one pair's trades afterwards until clear() or the next compute. stop() sets a flag that the
 * submit and collect loops check, ending the run with PortfolioCorrelationInterruptException.
 */
package com.sysarex.plugin.Results.impl.PortfolioCorrelation.overlappingTrades;

import com.sysarex.lib.SQTime;
import com.sysarex.lib.utils.JsonCreator;
import com.sysarex.plugin.Results.impl.PortfolioCorrelation.PortfolioCorrelationInterruptException;
import com.sysarex.plugin.Results.impl.PortfolioCorrelation.PortfolioCorrelationResultsSender;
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

public class OverlappingTradesComputer 
{
	private static final Logger Log = LoggerFactory.getLogger(OverlappingTradesComputer.class);
	
	private HashMap<String, OverlappingResult> results;
	
	/**
	 * Volatile because stop() is called from another thread while compute loops read it.
	 */
	public volatile boolean stopped;

	public OverlappingTradesComputer()
	{
		results = new HashMap<String, OverlappingResult>();
	}
	
    public JSONObject compute(ResultsGroup group, PortfolioCorrelationResultsSender sender) throws Exception 
    {          
    	// Reset first so a stop from a previous run does not abort this one.
    	stopped = false;
    	int nthreads = Runtime.getRuntime().availableProcessors();
    	ExecutorService executor = Executors.newFixedThreadPool(nthreads);
    	
    	try
    	{
	    	// create tasks and compute 
	    	results.clear();
	    	
	    	java.util.List<java.util.concurrent.Future<OverlappingResult>> list = new ArrayList<java.util.concurrent.Future<OverlappingResult>>();
	    	
	    	List<String> keys = group.getResultKeys();
	    	
	    	for(String key1 : keys)
	    	{
	            if (stopped) throw new PortfolioCorrelationInterruptException();
	
	    		if (key1.equals("Portfolio") || key1.equals("CrossCheck_HigherPrecision") || key1.startsWith("WF:")) continue;
	    		
	    		for(String key2 : keys)
	        	{
	            	if (stopped) throw new PortfolioCorrelationInterruptException();
	
	            	if (key2.equals("Portfolio") || key2.equals("CrossCheck_HigherPrecision") || key2.startsWith("WF:")) continue;
	        		
	    			// skip pairing a key with itself
	    			if (key1.equals(key2)) continue;
	    			
	    			// already computed
	    			String key = key(key1, key2);
	    			if (results.containsKey(key)) continue;
	    			
	    			// A null placeholder marks the pair as submitted, so the reversed order is
	    			// skipped: keys A, B, C yield three tasks, under "B-A", "C-A" and "C-B".
	    			results.put(key, null);
	    			
	    			list.add(executor.submit(new OverlappingTradesTask(key1, key2, group)));
	        	}
	    	}
	    	
	    	int i = 0;
	    	for(Future<OverlappingResult> future : list)
	    	{
	            if (stopped) throw new PortfolioCorrelationInterruptException();
	    		
	    		// Blocks in submission order; a task failure surfaces here as an exception that
	    		// the generic catch logs and rethrows.
	    		OverlappingResult item = future.get();
	    		
	            i++;
				// Maps collection to the 50–100 range; results.size() equals the task count since
				// each pair key was added once. With 4 tasks, the second gives 50 + 0.5 * 50 = 75.
				sender.progress((int)(50+(i/(double)results.size())*100/2));	    		

				String key = key(item.symbol1, item.symbol2);
	    		results.put(key, item);
	    	}
	    	
	    	return printResults(keys);
    	}
    	catch(PortfolioCorrelationInterruptException e)
    	{
    		// Interrupts running tasks; the finally block's shutdown afterwards has no further
    		// effect.
    		executor.shutdownNow();
    		throw e;
    	}
    	catch(Exception e)
    	{
    		Log.error("Error while computing overlapping trades.", e);
    		throw e;
    	}
    	finally
    	{
    		executor.shutdown();
    	}
    }	
	
    /**
     * Emits a header of "" plus each kept key, and one row per kept key holding the key, then the
     * count for each other key or "" on the diagonal. Row ids use the index in the full key list,
     * so skipped keys leave gaps.
     */
    private JSONObject printResults(List<String> keys)
    {
    	int i, k;
    	JSONObject json = new JSONObject();
    	
    	String key;
    	JSONArray cols = null;
    	JSONObject row;
    	JSONArray rows = new JSONArray();
    	
    	JSONArray columns = new JSONArray();
    	columns.put("");

    	for(i=0;i<keys.size();i++)
    	{
    		key = keys.get(i);
    		if (key.equals("Portfolio") || key.equals("CrossCheck_HigherPrecision") || key.startsWith("WF:")) continue;
    		
    		columns.put(key);
			cols = new JSONArray();
			cols.put(key);
			
	    	for(k=0;k<keys.size();k++)
	    	{
	    		key = keys.get(k);
	    		if (key.equals("Portfolio") || key.equals("CrossCheck_HigherPrecision") || key.startsWith("WF:")) continue;

	    		if (cols.get(0).equals(key))
				{
					cols.put("");
					continue;
				}
	    		
	    		key = key(cols.get(0).toString(), key);
    			// Depends on compute having replaced every placeholder for this pair.
    			cols.put(results.get(key).count);
	    	}
    		
			row = new JSONObject();
    		row.put("id", "r" + i);
    		row.put("data", cols);
  
			rows.put(row);
    	}
    	
    	json.put("columns", columns);
    	json.put("rows", rows);
    	
    	return json;
    }
    
    /**
     * Puts the lexically greater name first, so key("A", "B") and key("B", "A") both give "B-A".
     */
    private String key(String key1, String key2)
    {
		if (key1.compareTo(key2) > 0)
			key2 = key1 + "-" + key2;
		else
			key2 = key2 + "-" + key1;

		return key2;
    }    
        
    /**
     * Returns up to `rows` trades starting at index `from`, each numbered 1-based with its four
     * times and overlap length, plus "pos" and the pair's full "total_count".
     */
    public String list(String symbol1, String symbol2, int from, int rows)
    {
    	JsonCreator creator = new JsonCreator();
		creator.beginObject();
		creator.put("rows");
		
		String key = key(symbol1, symbol2);
		OverlappingResult result = results.get(key);
		
		creator.beginArray();
		for(int i=from;i<result.data.size();i++)
		{
			OverlappingTrade item = result.data.get(i);
			
			if (i >= from + rows) break;
			
			// Separator goes before every entry except the first one written.
			if (i != from) creator.separator();
			
			creator.beginObject();
			creator.put("data");
			creator.beginArray();
			
			creator.setValue(i+1, true);
			creator.setValue(SQTime.toString(item.from1), true);
			creator.setValue(SQTime.toString(item.to1), true);
			creator.setValue(SQTime.toString(item.from2), true);
			creator.setValue(SQTime.toString(item.to2), true);
			creator.setValue(item.time, false);
			
			creator.endArray(true);
			creator.put("id", "r" + i, false);

			creator.endObject(false);	
		}
		creator.endArray(true);
		
		creator.put("pos", from, true);
		creator.put("total_count", result.data.size(), true);
		
		
		creator.put("success", "ok", false);
		
		creator.endObject(false);
    	
    	return creator.toJson();
    }
        
    public void stop()
    {
        stopped = true;
    }

	public void clear() 
	{
		results.clear();
	}   
}
