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

	private int trades, wins, losses;
	private double netProfit, grossProfit, grossLoss, maxDrawdown, maxDrawdownPct;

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

	/** P/L of an order as this result counts it (setting "AddCommSwapToPL"). */
	public double getPL(SQOrder o) {
		return o.getPL(settings.getBoolean("AddCommSwapToPL", true));
	}

	/** Computes the statistics of the orders on a balance that starts at initialDeposit. */
	public void computeStats(SQOrderList orderList, double initialDeposit) {
		trades = wins = losses = 0;
		netProfit = grossProfit = grossLoss = maxDrawdown = maxDrawdownPct = 0;
		if (orderList == null)
			return;

		SQOrderList sorted = new SQOrderList();
		sorted.addAll(orderList);
		sorted.sort(new OrderComparatorByCloseTime());

		double equity = initialDeposit, peak = initialDeposit;
		for (SQOrder o : sorted) {
			if (o.Type == 7 || o.Type == 8)
				continue;
			double pl = getPL(o);
			if (o.isRealOrder()) {
				trades++;
				if (pl > 0)
					wins++;
				else if (pl < 0)
					losses++;
			}
			if (pl > 0)
				grossProfit += pl;
			else
				grossLoss += pl;
			netProfit += pl;

			equity += pl;
			peak = Math.max(peak, equity);
			maxDrawdown = Math.max(maxDrawdown, peak - equity);
			if (peak > 0)
				maxDrawdownPct = Math.max(maxDrawdownPct, (peak - equity) / peak * 100);
		}
	}

	public double getInitialDeposit() {
		return settings.getDouble("InitialDeposit", 10000);
	}

	public int getNumberOfTrades() {
		return trades;
	}

	public int getWinningTrades() {
		return wins;
	}

	public int getLosingTrades() {
		return losses;
	}

	public double getWinningPct() {
		return trades == 0 ? 0 : wins * 100.0 / trades;
	}

	public double getNetProfit() {
		return netProfit;
	}

	public double getGrossProfit() {
		return grossProfit;
	}

	/** Sum of the losses, a negative number. */
	public double getGrossLoss() {
		return grossLoss;
	}

	public double getProfitFactor() {
		return grossLoss == 0 ? 0 : grossProfit / -grossLoss;
	}

	public double getAvgTrade() {
		return trades == 0 ? 0 : netProfit / trades;
	}

	/** Largest fall of the closed-trade balance from its peak, in money. */
	public double getMaxDrawdown() {
		return maxDrawdown;
	}

	public double getMaxDrawdownPct() {
		return maxDrawdownPct;
	}

	public double getReturnDDRatio() {
		return maxDrawdown == 0 ? 0 : netProfit / maxDrawdown;
	}
}
