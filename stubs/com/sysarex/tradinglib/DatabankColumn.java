// Stand-in for the web host's com.sysarex.tradinglib.DatabankColumn: a databank column reading the stat of its
// name from a result, and mapping it into the fitness range.
package com.sysarex.tradinglib;

public class DatabankColumn {

	/** Ways a value becomes fitness: the higher (also 0: none set), the lower, the closer to the target the better */
	public static final byte MAXIMIZE = 1, MINIMIZE = 2, TARGET = 3;

	public final String name;
	public byte valueType;

	public DatabankColumn(String name, byte valueType) {
		this.name = name;
		this.valueType = valueType;
	}

	/** @return the column's value in the stats of the result, 0 when it has no stats */
	public double getNumericValue(ResultsGroup results, String resultKey, byte direction, byte plType, byte sampleType) throws Exception {
		Result result = results.result(resultKey);
		if (result == null) {
			throw new Exception("Result '" + resultKey + "' doesn't exist");
		}
		SQStats stats = result.statsOrNull(direction, plType, sampleType);
		return stats == null ? 0 : stats.getDouble(name);
	}

	/** @return the value as fitness, 1 meaning the target (or, without a target, the value 1) is reached; not clamped */
	public double transformToFitnessRange(double value, double target, byte valueType) {
		switch (valueType) {
			case MINIMIZE:
				return target == 0 ? -value : target / value;
			case TARGET:
				return target == 0 ? 1 - Math.abs(value) : 1 - Math.abs(value - target) / Math.abs(target);
			default:
				return target == 0 ? value : value / target;
		}
	}
}
