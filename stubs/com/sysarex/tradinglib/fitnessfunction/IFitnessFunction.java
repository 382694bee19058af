// Stand-in for the web host's com.sysarex.tradinglib.fitnessfunction.IFitnessFunction: a fitness method plugin.
package com.sysarex.tradinglib.fitnessfunction;

import com.sysarex.lib.snippets.NonexistingCustomClassException;
import com.sysarex.tradinglib.DatabankColumn;
import com.sysarex.tradinglib.ResultsGroup;
import com.sysarex.tradinglib.optimization.MetricForFitness;

import java.util.ArrayList;

import org.jdom2.Element;

public interface IFitnessFunction {

	public double computeFitness(ResultsGroup results, byte direction, byte sampleType) throws Exception;

	public double computeFitness(ResultsGroup results, byte direction, byte sampleType, boolean useRatioByTrades) throws Exception;

	public void initFitnessFromXml(Element elSettings);

	public byte getFitnessType() throws Exception;

	public String getFitnessKey();

	public String getFitnessName();

	public String getFitnessDatabankColumnName();

	public ArrayList<DatabankColumn> getUsedStatValues() throws NonexistingCustomClassException;

	public ArrayList<MetricForFitness> getMetricsForFitness();

	public double getMetricValue(ResultsGroup results, byte direction, byte sampleType, String databankColumnName) throws Exception;

	public IFitnessFunction clone();
}
