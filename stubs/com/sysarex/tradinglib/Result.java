// Stand-in for the web host's com.sysarex.tradinglib.Result: one result of a ResultsGroup, with its stats
// by direction, P/L type and sample type.
package com.sysarex.tradinglib;

import java.util.HashMap;

import org.jdom2.Element;

public class Result {

	private final HashMap<String, SQStats> stats = new HashMap<>();

	public Result setStats(byte direction, byte plType, byte sampleType, SQStats s) {
		stats.put(direction + "/" + plType + "/" + sampleType, s);
		return this;
	}

	/** @return the stats, or null when they were not computed */
	public SQStats statsOrNull(byte direction, byte plType, byte sampleType) {
		return stats.get(direction + "/" + plType + "/" + sampleType);
	}

	private Element strategyXml;

	/** @return the strategy (XML) behind the result, or null */
	public Element getStrategyXml() {
		return strategyXml;
	}

	public Result setStrategyXml(Element strategyXml) {
		this.strategyXml = strategyXml;
		return this;
	}
}
