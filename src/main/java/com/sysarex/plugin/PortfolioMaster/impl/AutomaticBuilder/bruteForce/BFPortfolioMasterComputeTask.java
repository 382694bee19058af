/*
 * Scores one candidate portfolio as a Callable for an executor. The listener checks the index set
 * and supplies the matching results, which are combined into a portfolio that receives its
 * fitness. A skipped candidate returns null, so callers collecting the results must handle null.
 */
package com.sysarex.plugin.PortfolioMaster.impl.AutomaticBuilder.bruteForce;

import com.sysarex.lib.computers.PMComputationListener;
import com.sysarex.lib.computers.SQPortfolioComputer;
import com.sysarex.lib.fitness.FitnessFunction;
import com.sysarex.lib.results.SQResultsGroup;

import java.util.concurrent.Callable;

public class BFPortfolioMasterComputeTask implements Callable<SQResultsGroup> {

    private int[] indexes;
    private PMComputationListener listener;
    private FitnessFunction fitnessFunction;

    public BFPortfolioMasterComputeTask(int[] indexes, PMComputationListener listener, FitnessFunction fitnessFunction) {
        this.indexes = indexes;
        this.listener = listener;
        this.fitnessFunction = fitnessFunction;
    }

    @Override
    public SQResultsGroup call() throws Exception {

        // Each call builds its own computer, so concurrent tasks never share one.
        SQPortfolioComputer computer = new SQPortfolioComputer();
        String rule = listener.checkPortfolio(indexes);
        // "skip" means the listener rejected this index set; any other string is passed on as the
        // rule for building the portfolio.
        if (rule.equals("skip")) {
            return null;
        }
        SQResultsGroup result = computer.createPortfolio(listener.getResults(indexes), rule);
        result.setFitness(fitnessFunction.computeFitness(result));
        return result;
    }

}
