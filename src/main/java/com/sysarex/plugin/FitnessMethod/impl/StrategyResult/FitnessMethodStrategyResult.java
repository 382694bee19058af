/*
 * Computes a fitness score between 0 and 1 for a strategy's results group, either from one
 * databank column or as a weighted average of several goal columns. initFitnessFromXml fills the
 * column name and the goal list, and computeFitness then branches on whether that name is
 * "Weighted". Each column value is looked up through DatabankColumns, transformed, clamped and, by
 * default, scaled down for strategies with few trades. The same settings also drive the metric,
 * column and type queries, and getHandler serves a servlet context that clones share with the
 * original.
 */
package com.sysarex.plugin.FitnessMethod.impl.StrategyResult;

import com.sysarex.lib.language.L;
import com.sysarex.lib.XMLUtil;
import com.sysarex.lib.snippets.NonexistingCustomClassException;
import com.sysarex.plugin.annotations.Category;
import com.sysarex.pluginlib.annotations.HideDatabankChoice;
import com.sysarex.plugin.annotations.License;
import com.sysarex.plugin.annotations.Name;
import com.sysarex.plugin.annotations.ShortDesc;
import com.sysarex.tradinglib.DatabankColumn;
import com.sysarex.tradinglib.ResultsGroup;
import com.sysarex.tradinglib.SQStats;
import com.sysarex.tradinglib.databank.DatabankColumns;
import com.sysarex.tradinglib.fitnessfunction.IFitnessFunction;
import com.sysarex.tradinglib.optimization.MetricForFitness;
import com.sysarex.tradinglib.results.stats.StatsComputer;
import com.sysarex.tradinglib.servlet.IServletPlugin;

import java.util.ArrayList;

import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.annotations.meta.Author;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Author(name = "Alex Example")
@Name(name = "Fitness Function StrategyResult plugin")
@Category(name = "FitnessFunction")
@License(text = "")
@ShortDesc(text = "Short description")
@HideDatabankChoice
@PluginImplementation
public class FitnessMethodStrategyResult implements IFitnessFunction, IServletPlugin {

	/**
	 * Used to report goals skipped while loading settings from XML.
	 */
	public static final Logger Log = LoggerFactory.getLogger(FitnessMethodStrategyResult.class);

	/**
	 * Created lazily by getHandler and copied by reference in clone, so copies return the same
	 * handler.
	 */
	private ServletContextHandler dataContext;

	/**
	 * Holds either one column name or "Weighted"; it stays null until the constructor or
	 * initFitnessFromXml sets it, and the methods that compare it call equals on it, so it must be
	 * set before they run.
	 */
	private String databankColumnName = null;
	/**
	 * After loading, holds only goals whose use flag was true and whose column name resolved.
	 */
	private ArrayList<Goal> weightedGoals = new ArrayList<Goal>();


	public FitnessMethodStrategyResult() {
	}

	public FitnessMethodStrategyResult(String databankColumnName) {
		this.databankColumnName = databankColumnName;
	}

	@Override
	public String getProduct() {
		return "SQUANTAlgoWizardBACKTESTNODEAlgoWizardStandalone";
	}

	@Override
	public int getPreferredPosition() {
		return 0;
	}

	@Override
	public void initPlugin() throws Exception {
	}


	/**
	 * This interface entry point always applies the trade-count scaling.
	 */
	@Override
	public double computeFitness(ResultsGroup results, byte direction, byte sampleType) throws Exception {
		return computeFitness(results, direction, sampleType, true);
	}

	public double computeFitness(ResultsGroup results, byte direction, byte sampleType, boolean useRatioByTrades) throws Exception {
		// With weighted goals, a sum of exactly zero falls back to NetProfit; for example, an
		// empty goal list gives a total weight of 0, adds nothing and returns 0, so NetProfit with
		// target 0 is used.
		if (databankColumnName.equals("Weighted")) {
			double fitness = computeWeightedFitness(results, direction, sampleType, useRatioByTrades);
			if (fitness == 0) {
				return getFitnessValue(results, direction, sampleType, "NetProfit", 0, (byte) 0, useRatioByTrades);
			}
			return fitness;

		} else {
			return getFitnessValue(results, direction, sampleType, databankColumnName, 0, (byte) 0, useRatioByTrades);
		}
	}

	/**
	 * Reads the column value for the main result, transforms it with the goal's target and value
	 * type, clamps it to 0-1 and then optionally scales it by trade count.
	 */
	private double getFitnessValue(ResultsGroup results, byte direction, byte sampleType, String databankColumnName, double target, byte valueType, boolean useRatioByTrades) throws Exception {
		// Find the statsValue for the selectedStatsValue
		DatabankColumn c = (DatabankColumn) DatabankColumns.get().findClassByName(databankColumnName);

		// Get the databank column value from given results
		double val = c.getNumericValue(results, results.getMainResultKey(), direction, (byte) 10, sampleType);

		// Transform the db column value into 0-1 range
		double fitness = c.transformToFitnessRange(val, target, valueType);

		// Clamp the value into 0-1 range
		if (fitness < 0) {
			fitness = 0;
		}
		if (fitness > 1) {
			fitness = 1;
		}

		if (!useRatioByTrades) {
			return fitness;
		}

		// Trades are read from the stats for direction 0; if no stats exist, the count stays 0 and
		// the strongest reduction applies.
		SQStats stats = results.mainResult().statsOrNull((byte) 0, (byte) 10, sampleType);
		int trades = 0;
		if (stats != null)
			trades = stats.getInt("NumberOfTrades");


		// Lower the fitness of strategies with few trades
		if (trades < 20) {
			// For example, a fitness of 0.8 with 45 trades falls into the under-50 band and
			// becomes 0.8 * 0.6 = 0.48; 150 or more trades leave it unchanged.
			fitness *= 0.3;
		} else if (trades < 30) {
			fitness *= 0.4;
		} else if (trades < 50) {
			fitness *= 0.6;
		} else if (trades < 70) {
			fitness *= 0.8;
		} else if (trades < 100) {
			fitness *= 0.85;
		} else if (trades < 150) {
			fitness *= 0.9;
		}

		return fitness;
	}

	/**
	 * Averages the used goals' fitness values, each weighted by its share of the total used
	 * weight; for example, weights 2 and 1 with fitness values 0.9 and 0.3 give 2/3 * 0.9 + 1/3 *
	 * 0.3 = 0.7.
	 */
	private double computeWeightedFitness(ResultsGroup results, byte direction, byte sampleType, boolean useRatioByTrades) throws Exception {
		// The first pass sums only the weights of used goals, so the second pass can normalize
		// each weight against that sum.
		float totalWeight = 0;
		for (int i = 0; i < weightedGoals.size(); i++) {
			if (weightedGoals.get(i).use) {
				totalWeight += weightedGoals.get(i).weight;
			}
		}

		float weightedFitness = 0;
		for (int i = 0; i < weightedGoals.size(); i++) {
			Goal goal = weightedGoals.get(i);
			if (goal.use) {

				// Compute the ranking fitness
				double rankingFitness = getFitnessValue(results, direction, sampleType, goal.statsValueName, goal.target, goal.valueType, useRatioByTrades);

				// Apply the weight to the final fitness
				weightedFitness += (goal.weight / totalWeight) * rankingFitness;
			}
		}

		return weightedFitness;
	}


	/**
	 * Replaces any previously loaded goals with those read from the Goal children of the Ranking
	 * element; a missing weight defaults to 1, and a missing valueType or target defaults to 0.
	 */
	@Override
	public void initFitnessFromXml(Element elSettings) {
		weightedGoals.clear();

		Element elRanking = elSettings.getChild("Ranking");

		databankColumnName = elRanking.getAttributeValue("type");

		for (Element elGoal: elRanking.getChildren("Goal")) {
			Goal goal = new Goal();
			String use = elGoal.getAttributeValue("use");
			// Only "true" or "1" mark a goal as used; any other value leaves it out of the list.
			goal.use = use.equals("true") || use.equalsIgnoreCase("1");
			goal.statsValueName = elGoal.getAttributeValue("type");
			goal.weight = XMLUtil.getDoubleAttr(elGoal, "weight", 1);
			goal.valueType = XMLUtil.getByteAttr(elGoal, "valueType", (byte) 0);
			goal.target = XMLUtil.getDoubleAttr(elGoal, "target", 0);

			try {
				if (goal.use) {
					// The lookup fails for unknown columns, so such goals are skipped
					DatabankColumn c = (DatabankColumn) DatabankColumns.get().findClassByName(goal.statsValueName);
					weightedGoals.add(goal);
				}
			} catch (Exception e) {
				Log.error("Ranking Criterium SKIPPED. Reason: ", e);
			}
		}


	}


	/**
	 * Built once, with session support, and routes every request under its context path to the
	 * plugin's servlet.
	 */
	@Override
	public Handler getHandler() {
		if (dataContext == null) {
			dataContext = new ServletContextHandler(ServletContextHandler.SESSIONS);
			dataContext.setContextPath("/fitnessMethodStrategyResult/");
			dataContext.addServlet(new ServletHolder(new FitnessMethodStrategyResultServlet()), "/*");
		}

		return dataContext;
	}


	private class Goal{
		public byte valueType;
		public boolean use;
		public String statsValueName;
		public double weight;
		public double target;
	}

	/**
	 * The weighted mode reports type 1; a single column reports that column's own value type.
	 */
	@Override
	public byte getFitnessType() throws Exception {
		if (databankColumnName.equals("Weighted")) {
			return 1;
		} else {
			return ((DatabankColumn) DatabankColumns.get().findClassByName(databankColumnName)).valueType;
		}
	}

	@Override
	public String getFitnessKey() {
		return "ComputeFromStrategyResult";
	}

	@Override
	public String getFitnessName() {
		return L.tsq("Main data backtest");
	}

	@Override
	public String getFitnessDatabankColumnName() {
		return databankColumnName;
	}

	/**
	 * Gathers the single column or the column of each used goal, then lets StatsComputer expand
	 * the list with the values those columns depend on.
	 */
	@Override
	public ArrayList<DatabankColumn> getUsedStatValues() throws NonexistingCustomClassException {
		ArrayList<DatabankColumn> columnsUsed = new ArrayList<DatabankColumn>();
		if (!databankColumnName.equals("Weighted")) {
			columnsUsed.add((DatabankColumn) DatabankColumns.get().findClassByName(databankColumnName));
		} else {
			for (int i = 0; i < weightedGoals.size(); i++) {
				Goal goal = weightedGoals.get(i);
				if (goal.use) {
					columnsUsed.add((DatabankColumn) DatabankColumns.get().findClassByName(goal.statsValueName));
				}
			}
		}
		return StatsComputer.getAllDependentStatValues(columnsUsed);
	}

	/**
	 * Joins the names of used goals, separating them with a comma and a space.
	 */
	public String printWeightedGoals() {
		String goals = "";
		Goal goal;
		for (int i = 0; i < weightedGoals.size(); i++) {
			goal = weightedGoals.get(i);
			if (goal.use) {

				goals += weightedGoals.get(i).statsValueName;
				if (i < weightedGoals.size() - 1) {
					goals += ", ";
				}
			}
		}
		return goals;
	}

	/**
	 * The weighted mode yields one metric per used goal with that goal's weight, value type and
	 * target; a single column yields one metric with weight 1, value type 1 and target 0.
	 */
	@Override
	public ArrayList<MetricForFitness> getMetricsForFitness() {
		ArrayList<MetricForFitness> metrics = new ArrayList<MetricForFitness>();
		if (databankColumnName.equals("Weighted")) {
			MetricForFitness m;
			for (int i = 0; i < weightedGoals.size(); i++) {
				Goal goal = weightedGoals.get(i);
				if (goal.use) {
					m = new MetricForFitness();
					m.metric = weightedGoals.get(i).statsValueName;
					m.weight = weightedGoals.get(i).weight;
					m.valueType = weightedGoals.get(i).valueType;
					m.target = weightedGoals.get(i).target;
					metrics.add(m);
				}
			}
		} else {
			MetricForFitness m = new MetricForFitness();
			m.metric = databankColumnName;
			m.weight = 1;
			m.valueType = 1;
			m.target = 0;
			metrics.add(m);
		}
		return metrics;
	}

	/**
	 * Returns the raw column value for the main result, without the transform, clamping or trade
	 * scaling that the fitness path applies.
	 */
	public double getMetricValue(ResultsGroup results, byte direction, byte sampleType, String databankColumnName) throws Exception {
		// Find the statsValue for the selectedStatsValue
		DatabankColumn c = (DatabankColumn) DatabankColumns.get().findClassByName(databankColumnName);
		// Get the databank column value from given results
		double val = c.getNumericValue(results, results.getMainResultKey(), direction, (byte) 10, sampleType);
		return val;
	}


	/**
	 * The copy shares the column name and handler, but gets its own goal list, so changing the
	 * copy's goals leaves the original unchanged.
	 */
	@Override
	public IFitnessFunction clone() {
		FitnessMethodStrategyResult obj = new FitnessMethodStrategyResult();
		obj.dataContext = dataContext;
		obj.databankColumnName = databankColumnName;
		obj.weightedGoals = cloneGoals();

		return obj;
	}

	/**
	 * Copies every goal field by field, including goals whose use flag is false.
	 */
	private ArrayList<Goal> cloneGoals() {
		ArrayList<Goal> newWeightedGoals = new ArrayList<Goal>();
		for (int i = 0; i < weightedGoals.size(); i++) {
			Goal g = weightedGoals.get(i);
			Goal gNew = new Goal();
			gNew.valueType = g.valueType;
			gNew.use = g.use;
			gNew.statsValueName = g.statsValueName;
			gNew.weight = g.weight;
			gNew.target = g.target;
			newWeightedGoals.add(gNew);
		}
		return newWeightedGoals;
	}

}
