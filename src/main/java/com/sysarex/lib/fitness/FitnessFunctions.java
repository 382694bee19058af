package com.sysarex.lib.fitness;

import com.sysarex.lib.results.SQResultsGroup;
import com.sysarex.lib.snippets.SnippetClassesRegistry;

/** The available fitness functions: built-in ones and the user's compiled snippets */
public class FitnessFunctions extends SnippetClassesRegistry<FitnessFunction> {

	private static final FitnessFunctions instance = new FitnessFunctions();

	public static FitnessFunctions getInstance() {
		return instance;
	}

	private FitnessFunctions() {
		super(FitnessFunction.class, NetProfit.class);
	}

	public static class NetProfit extends FitnessFunction {
		@Override
		public double computeFitness(SQResultsGroup result) {
			return result.getMainResult().getNetProfit();
		}

		@Override
		public String getName() {
			return "Net profit";
		}
	}
}
