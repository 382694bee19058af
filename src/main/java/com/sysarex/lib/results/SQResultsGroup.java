package com.sysarex.lib.results;

import com.sysarex.futurelib.backtester.SymbolsTable;
import com.sysarex.lib.comparators.OrderComparatorByCloseTime;
import com.sysarex.lib.settings.SQSettings;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * A loaded strategy: one SQResult per symbol (or per comment) and, with more than one, a "Portfolio"
 * result of all of them. With a single result, "Portfolio" stands for that result.
 * Group values: "StrategyName", "SourceType", "PluginLoaderName".
 */
public class SQResultsGroup {

	private final LinkedHashMap<String, SQResult> results = new LinkedHashMap<>();
	private final SQSettings values = new SQSettings();
	private SymbolsTable symbolsTable = new SymbolsTable();
	private SQOrderList balanceOrders = new SQOrderList();
	private double fitness;

	public void set(String key, Object value) {
		values.set(key, value);
	}

	public String getName() {
		return values.getString("StrategyName", "");
	}

	/** Rank of the result by a fitness function (FitnessFunction.computeFitness) */
	public double getFitness() {
		return fitness;
	}

	public void setFitness(double fitness) {
		this.fitness = fitness;
	}

	public SymbolsTable getSymbolsTable() {
		return symbolsTable;
	}

	public void setSymbolsTable(SymbolsTable symbolsTable) {
		this.symbolsTable = symbolsTable;
	}

	public void setBalanceOrders(SQOrderList balanceOrders) {
		this.balanceOrders = balanceOrders;
	}

	public void addResult(String key, SQResult result) {
		results.put(key, result);
	}

	public void setResult(String key, SQResult result) {
		results.put(key, result);
	}

	/** The result of the key; "Portfolio" gives the only result when there is just one. */
	public SQResult getResult(String key) {
		SQResult r = results.get(key);
		if (r == null && "Portfolio".equals(key) && results.size() == 1)
			r = results.values().iterator().next();
		return r;
	}

	/** The result shown for the whole strategy: "Portfolio" or the only result. */
	public SQResult getMainResult() {
		return getResult("Portfolio");
	}

	/** A new list of the result keys (symbols, "Portfolio"). */
	public ArrayList<String> getResultKeysList() {
		return new ArrayList<>(results.keySet());
	}

	public int getResultsCount() {
		return results.size();
	}

	/** Orders of the result; a "Portfolio" without its own orders gives those of all results, by close time. */
	public SQOrderList getOrdersForResultKey(String key) {
		SQResult r = getResult(key);
		if (r != null && r.getOrders() != null)
			return r.getOrders();
		SQOrderList all = new SQOrderList();
		if (!"Portfolio".equals(key))
			return all;
		for (SQResult res : results.values()) {
			if (res.getOrders() != null)
				all.addAll(res.getOrders());
		}
		all.sort(new OrderComparatorByCloseTime());
		return all;
	}

	public void removeAllResults() {
		results.clear();
	}

	public void removeAllResultsExcept(String key) {
		results.keySet().removeIf(k -> !k.equals(key));
	}

	/** Turns the results into one "Portfolio" result that holds all their orders. */
	public void convertResultKeysListToPortfolio() {
		if (results.isEmpty())
			return;
		SQOrderList orders = getOrdersForResultKey("Portfolio");
		SQResult portfolio = getResult("Portfolio");
		if (portfolio == null) {
			portfolio = results.values().iterator().next();
			portfolio.getSettings().set("Symbol", "Portfolio");
		}
		portfolio.setOrders(orders);
		results.clear();
		results.put("Portfolio", portfolio);
	}

	/** Computes the statistics of each result from its orders. */
	public void computeResultsStats() {
		for (String key : results.keySet())
			results.get(key).computeStats(getOrdersForResultKey(key));
	}
}
