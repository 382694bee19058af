package com.sysarex.plugin.FitnessMethod.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sysarex.lib.plugin.SQPluginManager;
import com.sysarex.lib.snippets.NonexistingCustomClassException;
import com.sysarex.tradinglib.Result;
import com.sysarex.tradinglib.ResultsGroup;
import com.sysarex.tradinglib.SQStats;
import com.sysarex.tradinglib.fitnessfunction.IFitnessFunction;
import com.sysarex.webhost.Runner;

import java.io.StringReader;

import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.Test;

/** The fitness methods ExistingPortfolio and ComputeFromStrategyResult, found and set up as the host does */
class FitnessPluginsTest {

	static IFitnessFunction fitness(String key, String settingsXml) throws Exception {
		SQPluginManager.initForProduct(Runner.PRODUCT);
		SQPluginManager.loadPlugins(IFitnessFunction.class);
		for (IFitnessFunction f : SQPluginManager.getPlugins(IFitnessFunction.class)) {
			if (f.getFitnessKey().equals(key)) {
				IFitnessFunction fitness = f.clone();
				fitness.initFitnessFromXml(new SAXBuilder().build(new StringReader(settingsXml)).getRootElement());
				return fitness;
			}
		}
		throw new AssertionError(key);
	}

	static ResultsGroup results(SQStats main, SQStats portfolio) {
		return new ResultsGroup()
				.addResult("Main: EURUSD_H1", new Result().setStats((byte) 0, (byte) 10, (byte) 0, main))
				.addResult(ResultsGroup.PORTFOLIO, new Result().setStats((byte) 0, (byte) 10, (byte) 0, portfolio));
	}

	static double compute(IFitnessFunction f, ResultsGroup results, boolean useRatioByTrades) throws Exception {
		return f.computeFitness(results, (byte) 0, (byte) 0, useRatioByTrades);
	}

	@Test
	void singleColumnFromTheirResultClampedAndRatedByTrades() throws Exception {
		String xml = "<Settings><Ranking type=\"NetProfit\"/></Settings>";
		IFitnessFunction portfolio = fitness("ExistingPortfolio", xml);
		IFitnessFunction strategy = fitness("ComputeFromStrategyResult", xml);

		ResultsGroup rg = results(new SQStats().set("NetProfit", 0.25).set("NumberOfTrades", 200),
				new SQStats().set("NetProfit", 0.5).set("NumberOfTrades", 200));
		assertEquals(0.5, compute(portfolio, rg, true), 1e-9);
		assertEquals(0.25, compute(strategy, rg, true), 1e-9);

		// clamped to 0..1
		assertEquals(1.0, compute(strategy, results(new SQStats().set("NetProfit", 5000).set("NumberOfTrades", 500), new SQStats()), true), 1e-9);
		assertEquals(0.0, compute(strategy, results(new SQStats().set("NetProfit", -40).set("NumberOfTrades", 500), new SQStats()), true), 1e-9);

		// fewer trades, smaller fitness
		double[][] ratios = { { 10, 0.3 }, { 25, 0.4 }, { 40, 0.6 }, { 60, 0.8 }, { 90, 0.85 }, { 120, 0.9 }, { 150, 1 } };
		for (double[] r : ratios) {
			ResultsGroup few = results(new SQStats(), new SQStats().set("NetProfit", 0.5).set("NumberOfTrades", r[0]));
			assertEquals(0.5 * r[1], compute(portfolio, few, true), 1e-9, "trades " + r[0]);
			assertEquals(0.5, compute(portfolio, few, false), 1e-9);
		}
	}

	@Test
	void weightedGoalsAndFallBackToNetProfit() throws Exception {
		IFitnessFunction f = fitness("ComputeFromStrategyResult", "<Settings><Ranking type=\"Weighted\">"
				+ "<Goal use=\"true\" type=\"NetProfit\" weight=\"1\" valueType=\"0\" target=\"1000\"/>"
				+ "<Goal use=\"1\" type=\"ReturnDDRatio\" weight=\"3\" valueType=\"0\" target=\"4\"/>"
				+ "<Goal use=\"false\" type=\"NumberOfTrades\" weight=\"5\" target=\"10\"/>"
				+ "<Goal use=\"true\" type=\"NoSuchColumn\" weight=\"5\"/>"
				+ "</Ranking></Settings>");
		SQStats stats = new SQStats().set("NetProfit", 500).set("ReturnDDRatio", 6).set("NumberOfTrades", 300);
		assertEquals(0.25 * 0.5 + 0.75 * 1, compute(f, results(stats, new SQStats()), true), 1e-6);

		// the goals sum to 0: NetProfit alone
		SQStats zero = new SQStats().set("NetProfit", 0.7).set("ReturnDDRatio", 0).set("NumberOfTrades", 300);
		IFitnessFunction onlyRatio = fitness("ExistingPortfolio", "<Settings><Ranking type=\"Weighted\">"
				+ "<Goal use=\"true\" type=\"ReturnDDRatio\" weight=\"2\" valueType=\"0\" target=\"4\"/></Ranking></Settings>");
		assertEquals(0.7, compute(onlyRatio, results(new SQStats(), zero), true), 1e-9);
	}

	@Test
	void columnThatDoesNotExistEndsInError() throws Exception {
		for (String key : new String[] { "ExistingPortfolio", "ComputeFromStrategyResult" }) {
			IFitnessFunction f = fitness(key, "<Settings><Ranking type=\"NoSuchColumn\"/></Settings>");
			ResultsGroup rg = results(new SQStats().set("NetProfit", 1), new SQStats().set("NetProfit", 1));
			assertThrows(NonexistingCustomClassException.class, () -> compute(f, rg, true));
		}
	}
}
