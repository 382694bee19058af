package com.sysarex.futurelib.backtester;

/** Money value of a price move of 1.0 for a size of 1, and the price step of a symbol. */
public class SymbolInfo {

	public double pointValue;
	public double tickSize;
	/** true when guessed from the orders' prices and P/L, so the user should check it */
	public boolean recognizedFromOrders;

	public SymbolInfo(double pointValue, double tickSize, boolean recognizedFromOrders) {
		this.pointValue = pointValue;
		this.tickSize = tickSize;
		this.recognizedFromOrders = recognizedFromOrders;
	}
}
