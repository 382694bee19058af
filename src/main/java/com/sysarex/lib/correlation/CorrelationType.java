package com.sysarex.lib.correlation;

import com.sysarex.lib.language.L;
import com.sysarex.lib.results.SQOrder;
import com.sysarex.lib.results.SQOrderList;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TreeMap;

/**
 * What is correlated: a value of each trade, summed per period (hour, day, week, month) by the close time.
 * User snippets may extend it.
 */
public abstract class CorrelationType {

	private static final int PERIOD_HOUR = 5;
	private static final int PERIOD_DAY = 10;
	private static final int PERIOD_WEEK = 20;

	/** The value of one trade */
	public abstract double getValue(SQOrder order);

	/** Name shown to the user */
	public abstract String getName();

	@Override
	public String toString() {
		return L.t(getName());
	}

	/** Sums of the trades' values per period; the key counts periods, so consecutive periods have consecutive keys */
	public TreeMap<Long, Double> computePeriodValues(SQOrderList orders, int period) {
		TreeMap<Long, Double> values = new TreeMap<>();
		for (SQOrder o : orders) {
			if (o.isRealOrder()) values.merge(periodKey(o.CloseTime, period), getValue(o), Double::sum);
		}
		return values;
	}

	/**
	 * Pearson correlation of two strategies' period values. Periods in which neither traded count only when
	 * addEmptyPeriods (from the first to the last period of both), a period in which just one traded counts as 0
	 * for the other.
	 */
	public static double correlation(TreeMap<Long, Double> v1, TreeMap<Long, Double> v2, boolean addEmptyPeriods) {
		TreeMap<Long, Boolean> keys = new TreeMap<>();
		for (Long k : v1.keySet()) keys.put(k, true);
		for (Long k : v2.keySet()) keys.put(k, true);
		if (keys.isEmpty()) return 0;
		if (addEmptyPeriods) {
			for (long k = keys.firstKey(); k <= keys.lastKey(); k++) keys.put(k, true);
		}
		int n = keys.size();
		double sx = 0, sy = 0, sxx = 0, syy = 0, sxy = 0;
		for (Long k : keys.keySet()) {
			double x = v1.getOrDefault(k, 0.0), y = v2.getOrDefault(k, 0.0);
			sx += x;
			sy += y;
			sxx += x * x;
			syy += y * y;
			sxy += x * y;
		}
		double cov = sxy - sx * sy / n, varX = sxx - sx * sx / n, varY = syy - sy * sy / n;
		if (varX <= 0 || varY <= 0) return 0;
		return cov / Math.sqrt(varX * varY);
	}

	static long periodKey(long time, int period) {
		switch (period) {
		case PERIOD_HOUR:
			return Math.floorDiv(time, 3600000L);
		case PERIOD_DAY:
			return Math.floorDiv(time, 86400000L);
		case PERIOD_WEEK:
			return Math.floorDiv(Math.floorDiv(time, 86400000L) + 3, 7); // weeks from Monday (1.1.1970 is a Thursday)
		default:
			ZonedDateTime d = Instant.ofEpochMilli(time).atZone(ZoneOffset.UTC);
			return d.getYear() * 12L + d.getMonthValue() - 1;
		}
	}
}
