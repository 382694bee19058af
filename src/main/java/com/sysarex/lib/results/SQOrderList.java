package com.sysarex.lib.results;

import java.util.ArrayList;

public class SQOrderList extends ArrayList<SQOrder> {

	/** Orders of the symbol ("Portfolio" = of all symbols); balance/credit orders only when includeBalance. */
	public SQOrderList filterBySymbol(String symbol, boolean includeBalance) {
		SQOrderList list = new SQOrderList();
		for (SQOrder o : this) {
			boolean balance = "Balance".equals(o.Symbol);
			if (balance ? includeBalance : ("Portfolio".equals(symbol) || o.Symbol.equals(symbol)))
				list.add(o);
		}
		return list;
	}

	/** Orders with the comment, and of the symbol when the symbol is not null. */
	public SQOrderList filterBySymbolAndComment(String symbol, String comment) {
		SQOrderList list = new SQOrderList();
		for (SQOrder o : this) {
			if ((symbol == null || symbol.equals(o.Symbol)) && comment.equals(o.Comment))
				list.add(o);
		}
		return list;
	}

	/** Deposits, withdrawals and credits of the account (orders of "symbol" Balance). */
	public SQOrderList getBalanceOrders() {
		SQOrderList list = new SQOrderList();
		for (SQOrder o : this) {
			if ("Balance".equals(o.Symbol))
				list.add(o);
		}
		return list;
	}
}
