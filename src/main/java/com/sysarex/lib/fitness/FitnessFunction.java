package com.sysarex.lib.fitness;

import com.sysarex.lib.language.L;
import com.sysarex.lib.results.SQResultsGroup;

/** Ranks strategy results: the higher the fitness, the better. User snippets may extend it. */
public abstract class FitnessFunction {

	/** Fitness of a result whose statistics are computed */
	public abstract double computeFitness(SQResultsGroup result) throws Exception;

	/** Name shown to the user */
	public abstract String getName();

	@Override
	public String toString() {
		return L.t(getName());
	}
}
