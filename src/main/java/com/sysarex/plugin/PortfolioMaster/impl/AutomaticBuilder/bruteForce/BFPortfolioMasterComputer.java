package com.sysarex.plugin.PortfolioMaster.impl.AutomaticBuilder.bruteForce;

import com.sysarex.lib.correlation.CorrelationType;
import com.sysarex.lib.fitness.FitnessFunction;
import com.sysarex.lib.language.L;
import com.sysarex.lib.results.SQResultsGroup;
import com.sysarex.plugin.PortfolioMaster.impl.AutomaticBuilder.PortfolioCombinator;
import com.sysarex.plugin.PortfolioMaster.impl.AutomaticBuilder.PortfolioMasterComputer;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.concurrent.Future;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;

/** Computes every portfolio of min to max of the strategies, each by a BFPortfolioMasterComputeTask on the thread pool */
public class BFPortfolioMasterComputer extends PortfolioMasterComputer {

	/** tasks waiting in the pool at most, so that the combinations are not all queued at once */
	private static final int MAX_PENDING = 1000;

	private final ArrayDeque<Future<SQResultsGroup>> pending = new ArrayDeque<>();

	public BFPortfolioMasterComputer(ArrayList<SQResultsGroup> strategies, int min, int max, BigInteger possiblePortfolios, FitnessFunction fitnessFunction,
			int period, CorrelationType correlationType, double maxCorrelation, boolean allowNegativeCorrelation, boolean addEmptyPeriods,
			int maxStrategiesFromSameSector, JProgressBar progressBar, JLabel lblTask, JLabel lblComputed, JLabel lblSpeed, JLabel lblRemaining,
			JLabel lblLocally, JLabel lblOnGrid, JLabel lblSkipped, JButton btnStart, JButton btnStop, JTextArea logArea) {
		super(strategies, min, max, possiblePortfolios, fitnessFunction, period, correlationType, maxCorrelation, allowNegativeCorrelation, addEmptyPeriods,
				maxStrategiesFromSameSector, progressBar, lblTask, lblComputed, lblSpeed, lblRemaining, lblLocally, lblOnGrid, lblSkipped, btnStart, btnStop, logArea);
	}

	@Override
	protected void compute() throws Exception {
		PortfolioCombinator combinator = new PortfolioCombinator(this, strategies);
		for (int k = min; k <= max && !userAbort; k++) {
			setTask(L.t("Brute force: portfolios of %d strategies", k));
			log(L.t("Computing portfolios of %d strategies", k));
			combinator.combination(k);
		}
		while (!pending.isEmpty()) {
			finish(pending.poll());
		}
	}

	@Override
	public void computePortfolio(int[] indexes) throws Exception {
		pending.add(pool.submit(new BFPortfolioMasterComputeTask(indexes.clone(), this, fitnessFunction)));
		while (pending.size() > MAX_PENDING) {
			finish(pending.poll());
		}
	}

	private void finish(Future<SQResultsGroup> task) throws Exception {
		if (userAbort) {
			task.cancel(true);
			return;
		}
		portfolioComputed(task.get());
	}

	@Override
	protected double getDonePart() {
		return possiblePortfolios.signum() == 0 ? 1 : computed.get() / possiblePortfolios.doubleValue();
	}
}
