// Stand-in for the web host's com.sysarex.tradinglib.SQStats: the statistics of a result (values by name).
package com.sysarex.tradinglib;

import java.util.HashMap;

public class SQStats {

	private final HashMap<String, Double> values = new HashMap<>();

	public SQStats set(String name, double value) {
		values.put(name, value);
		return this;
	}

	/** @return the value, 0 when it was not computed */
	public double getDouble(String name) {
		return values.getOrDefault(name, 0d);
	}

	public int getInt(String name) {
		return (int) getDouble(name);
	}
}
