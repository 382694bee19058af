package com.sysarex.lib.computers;

import com.sysarex.lib.results.SQResultsGroup;

import java.util.ArrayList;

/** The Portfolio Master computation that the strategies of a portfolio (indexes of its strategies) come from */
public interface PMComputationListener {

	/** "skip" when the portfolio breaks a rule of the computation, else the rules it keeps (a text) */
	String checkPortfolio(int[] indexes);

	/** The strategies of the portfolio */
	ArrayList<SQResultsGroup> getResults(int[] indexes);
}
