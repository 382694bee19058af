package com.sysarex.lib.correlation;

import com.sysarex.lib.results.SQOrder;
import com.sysarex.lib.snippets.SnippetClassesRegistry;

/** The available correlation types: built-in ones and the user's compiled snippets */
public class CorrelationTypes extends SnippetClassesRegistry<CorrelationType> {

	private static final CorrelationTypes instance = new CorrelationTypes();

	public static CorrelationTypes getInstance() {
		return instance;
	}

	private CorrelationTypes() {
		super(CorrelationType.class, ProfitLoss.class);
	}

	/** Profit/loss (with commission and swap) of the trades */
	public static class ProfitLoss extends CorrelationType {
		@Override
		public double getValue(SQOrder order) {
			return order.getPL(true);
		}

		@Override
		public String getName() {
			return "Profit/Loss";
		}
	}
}
