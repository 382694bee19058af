package com.sysarex.lib.results;

import com.sysarex.lib.comparators.OrderComparatorByCloseTime;
import com.sysarex.lib.settings.SQSettings;

/**
 * Result of one symbol (or of the whole "Portfolio"): its settings, orders and the statistics that
 * SQResultsGroup.computeResultsStats() computes. The orders of a "Portfolio" result may be null:
 * then they are the orders of all the group's results (SQResultsGroup.getOrdersForResultKey).
 */
public class SQResult {

	private SQSettings settings = new SQSettings();
	private SQOrderList orders;

	private int trades;
	private double netProfit, maxDrawdown;

	public SQSettings getSettings() {
		return settings;
	}

	public void setSettings(SQSettings settings) {
		this.settings = settings;
	}

	public SQOrderList getOrders() {
		return orders;
	}

	public void setOrders(SQOrderList orders) {
		this.orders = orders;
	}

	/** Computes the statistics of the orders (balance and credit orders left out). */
	public void computeStats(SQOrderList orderList) {
		trades = 0;
		netProfit = maxDrawdown = 0;
		if (orderList == null)
			return;

		SQOrderList sorted = new SQOrderList();
		sorted.addAll(orderList);
		sorted.sort(new OrderComparatorByCloseTime());

		boolean addCommSwap = settings.getBoolean("AddCommSwapToPL", true);
		double equity = 0, peak = 0;
		for (SQOrder o : sorted) {
			if (o.Type == 7 || o.Type == 8)
				continue;
			double pl = o.getPL(addCommSwap);
			if (o.isRealOrder())
				trades++;
			netProfit += pl;
			equity += pl;
			peak = Math.max(peak, equity);
			maxDrawdown = Math.max(maxDrawdown, peak - equity);
		}
	}

	public double getInitialDeposit() {
		return settings.getDouble("InitialDeposit", 10000);
	}

	public int getNumberOfTrades() {
		return trades;
	}

	public double getNetProfit() {
		return netProfit;
	}

	/** Largest fall of the closed-trade balance from its peak, in money. */
	public double getMaxDrawdown() {
		return maxDrawdown;
	}
}
