// Stand-in for the web host's com.sysarex.tradinglib.fitnessfunction.FitnessOptions: the choices of a fitness
// method's settings (its Ranking type): "Weighted" and each databank column.
package com.sysarex.tradinglib.fitnessfunction;

import com.sysarex.tradinglib.DatabankColumn;
import com.sysarex.tradinglib.databank.DatabankColumns;

import org.json.JSONArray;
import org.json.JSONObject;

public class FitnessOptions {

	public static String list() {
		JSONArray options = new JSONArray();
		options.put(new JSONObject().put("key", "Weighted"));
		for (DatabankColumn c : DatabankColumns.get().getColumns()) {
			options.put(new JSONObject().put("key", c.name).put("valueType", c.valueType));
		}
		return new JSONObject().put("options", options).toString();
	}
}
