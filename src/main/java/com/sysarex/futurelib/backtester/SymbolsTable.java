package com.sysarex.futurelib.backtester;

import com.sysarex.lib.results.SQOrder;
import com.sysarex.lib.results.SQOrderList;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Point value and tick size of each symbol of a loaded result.
 */
public class SymbolsTable {

	private static final List<String> CURRENCIES = Arrays.asList("EUR", "USD", "GBP", "JPY", "CHF", "AUD", "NZD", "CAD",
			"NOK", "SEK", "DKK", "PLN", "CZK", "HUF", "SGD", "HKD", "MXN", "ZAR", "TRY", "CNH", "RUB");

	private final LinkedHashMap<String, SymbolInfo> symbols = new LinkedHashMap<>();

	public void addToSymbolInfo(String symbol, SymbolInfo info) {
		if (info != null)
			symbols.put(symbol, info);
	}

	public SymbolInfo getSymbolInfoFor(String symbol) {
		return symbols.get(symbol);
	}

	public Set<String> getSymbolsSet() {
		return symbols.keySet();
	}

	public boolean containsInfoRecognizedFromOrders() {
		for (SymbolInfo si : symbols.values()) {
			if (si.recognizedFromOrders)
				return true;
		}
		return false;
	}

	public SymbolInfo recognizeSymbolInfo(String symbol, SQOrderList orders) {
		return recognizeSymbolInfo(symbol, orders, null);
	}

	/**
	 * Forex pairs of MetaTrader get the lot size of 100 000 and the pip size; other symbols (or other/unknown
	 * platforms) are recognized from the orders:
	 * tick size from the prices' decimals, point value from P/L / (price move * size).
	 * Returns null for "Portfolio" or when nothing can be recognized.
	 */
	public SymbolInfo recognizeSymbolInfo(String symbol, SQOrderList orders, String platform) {
		if (symbol == null || symbol.equals("Portfolio") || symbol.equals("Balance"))
			return null;

		String pair = symbol.toUpperCase().replaceAll("[^A-Z]", "");
		if (platform != null && platform.startsWith("MetaTrader") && pair.length() >= 6 && CURRENCIES.contains(pair.substring(0, 3)) && CURRENCIES.contains(pair.substring(3, 6)))
			return new SymbolInfo(100000, pair.startsWith("JPY", 3) ? 0.01 : 0.0001, false);

		int decimals = 0, trades = 0;
		ArrayList<Double> values = new ArrayList<>();
		for (SQOrder o : orders) {
			if (!o.isRealOrder())
				continue;
			trades++;
			decimals = Math.max(decimals, Math.max(decimals(o.OpenPrice), decimals(o.ClosePrice)));
			double move = (o.ClosePrice - o.OpenPrice) * (o.isLong() ? 1 : -1) * o.Size;
			if (move != 0 && o.PL != 0)
				values.add(o.PL / move);
		}
		if (values.isEmpty())
			return trades == 0 ? null : new SymbolInfo(1, Math.pow(10, -decimals), true);

		Collections.sort(values);
		double pointValue = values.get(values.size() / 2);
		return new SymbolInfo(Math.round(pointValue * 1e6) / 1e6, Math.pow(10, -decimals), true);
	}

	private static int decimals(double price) {
		return Math.max(0, BigDecimal.valueOf(price).stripTrailingZeros().scale());
	}
}
