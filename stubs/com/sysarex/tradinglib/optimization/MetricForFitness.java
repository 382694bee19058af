// Stand-in for the web host's com.sysarex.tradinglib.optimization.MetricForFitness: one metric a fitness is made of.
package com.sysarex.tradinglib.optimization;

public class MetricForFitness {
	public String metric;
	public double weight;
	public byte valueType;
	public double target;
}
