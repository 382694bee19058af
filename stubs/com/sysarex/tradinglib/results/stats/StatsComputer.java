// Stand-in for the web host's com.sysarex.tradinglib.results.stats.StatsComputer.
package com.sysarex.tradinglib.results.stats;

import com.sysarex.tradinglib.DatabankColumn;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public class StatsComputer {

	/** @return the columns with those they depend on, each once; the stand-in's columns read plain stats and depend on none */
	public static ArrayList<DatabankColumn> getAllDependentStatValues(ArrayList<DatabankColumn> columns) {
		return new ArrayList<>(new LinkedHashSet<>(columns));
	}
}
