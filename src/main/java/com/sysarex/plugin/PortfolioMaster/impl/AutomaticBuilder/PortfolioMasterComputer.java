package com.sysarex.plugin.PortfolioMaster.impl.AutomaticBuilder;

import com.sysarex.lib.computers.PMComputationListener;
import com.sysarex.lib.correlation.CorrelationType;
import com.sysarex.lib.databank.DatabanksRegistry;
import com.sysarex.lib.fitness.FitnessFunction;
import com.sysarex.lib.language.L;
import com.sysarex.lib.results.SQResultsGroup;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A search for portfolios of the selected strategies (brute force or genetic) that runs in the background. It checks
 * the rules of a portfolio (correlation between any two members, strategies of the same sector), adds the portfolios
 * to the "Portfolios" databank and shows its progress in the panel's progress bar, labels and log.
 */
public abstract class PortfolioMasterComputer extends SwingWorker<Void, Void> implements PMComputationListener {

	public static final Logger Log = LoggerFactory.getLogger("PortfolioMasterComputer");

	protected volatile boolean userAbort = false;
	private boolean failed = false;

	protected final ArrayList<SQResultsGroup> strategies;
	protected final int min, max;
	protected final BigInteger possiblePortfolios;
	protected final FitnessFunction fitnessFunction;
	private final int period;
	private final CorrelationType correlationType;
	private final double maxCorrelation;
	private final boolean allowNegativeCorrelation, addEmptyPeriods;
	private final int maxStrategiesFromSameSector;

	private final JProgressBar progressBar;
	private final JLabel lblTask, lblComputed, lblSpeed, lblRemaining, lblLocally, lblOnGrid, lblSkipped;
	private final JButton btnStart, btnStop;
	private final JTextArea logArea;
	private final Timer timer = new Timer(500, e -> showProgress());

	private double[][] correlations;
	private String[] sectors;
	protected final AtomicLong computed = new AtomicLong();
	private final AtomicLong skipped = new AtomicLong();
	private long startTime;
	protected final ExecutorService pool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

	public PortfolioMasterComputer(ArrayList<SQResultsGroup> strategies, int min, int max, BigInteger possiblePortfolios, FitnessFunction fitnessFunction,
			int period, CorrelationType correlationType, double maxCorrelation, boolean allowNegativeCorrelation, boolean addEmptyPeriods,
			int maxStrategiesFromSameSector, JProgressBar progressBar, JLabel lblTask, JLabel lblComputed, JLabel lblSpeed, JLabel lblRemaining,
			JLabel lblLocally, JLabel lblOnGrid, JLabel lblSkipped, JButton btnStart, JButton btnStop, JTextArea logArea) {
		this.strategies = strategies;
		this.min = min;
		this.max = max;
		this.possiblePortfolios = possiblePortfolios;
		this.fitnessFunction = fitnessFunction;
		this.period = period;
		this.correlationType = correlationType;
		this.maxCorrelation = maxCorrelation;
		this.allowNegativeCorrelation = allowNegativeCorrelation;
		this.addEmptyPeriods = addEmptyPeriods;
		this.maxStrategiesFromSameSector = maxStrategiesFromSameSector;
		this.progressBar = progressBar;
		this.lblTask = lblTask;
		this.lblComputed = lblComputed;
		this.lblSpeed = lblSpeed;
		this.lblRemaining = lblRemaining;
		this.lblLocally = lblLocally;
		this.lblOnGrid = lblOnGrid;
		this.lblSkipped = lblSkipped;
		this.btnStart = btnStart;
		this.btnStop = btnStop;
		this.logArea = logArea;
	}

	/** Computes the portfolio of the strategies with these indexes */
	public abstract void computePortfolio(int[] indexes) throws Exception;

	/** The search itself; it ends early when userAbort is set */
	protected abstract void compute() throws Exception;

	/** Done part of the search, 0 to 1, or -1 when it runs until stopped */
	protected abstract double getDonePart();

	public void stop() {
		userAbort = true;
	}

	@Override
	protected Void doInBackground() {
		startTime = System.currentTimeMillis();
		SwingUtilities.invokeLater(() -> {
			btnStart.setEnabled(false);
			btnStop.setEnabled(true);
			progressBar.setValue(0);
			timer.start();
		});
		try {
			if (fitnessFunction == null) throw new Exception(L.t("No fitness function is available."));
			log(L.t("Computing correlations of %d strategies", strategies.size()));
			computeCorrelations();
			log(L.t("Searching %s possible portfolios of %d to %d strategies", possiblePortfolios, min, max));
			compute();
			log(L.t(userAbort ? "Stopped by user." : "Finished.") + " " + L.t("Portfolios computed: %d, skipped: %d", computed.get(), skipped.get()));
		} catch (Throwable e) {
			Log.error("Exc.", e);
			failed = true;
			log(L.t("Error") + ": " + e.getMessage());
		} finally {
			pool.shutdownNow();
		}
		return null;
	}

	@Override
	protected void done() {
		timer.stop();
		showProgress();
		if (!userAbort && !failed) progressBar.setValue(100);
		lblRemaining.setText("-");
		lblTask.setText(L.t(failed ? "Error" : userAbort ? "Stopped" : "Finished"));
		btnStart.setEnabled(true);
		btnStop.setEnabled(false);
	}

	/** A portfolio has been computed: null when it was skipped by the rules */
	protected void portfolioComputed(SQResultsGroup portfolio) {
		computed.incrementAndGet();
		if (portfolio == null)
			skipped.incrementAndGet();
		else
			DatabanksRegistry.get("Portfolios").add(portfolio);
	}

	private void computeCorrelations() {
		int n = strategies.size();
		ArrayList<TreeMap<Long, Double>> values = new ArrayList<>();
		sectors = new String[n];
		for (int i = 0; i < n; i++) {
			SQResultsGroup s = strategies.get(i);
			values.add(correlationType.computePeriodValues(s.getOrdersForResultKey("Portfolio"), period));
			// the sector of a strategy: the symbols it trades
			ArrayList<String> symbols = s.getResultKeysList();
			if (symbols.size() > 1) symbols.remove("Portfolio");
			symbols.sort(null);
			sectors[i] = String.join(",", symbols);
		}
		correlations = new double[n][n];
		for (int i = 0; i < n; i++) {
			for (int j = i + 1; j < n; j++) {
				correlations[i][j] = correlations[j][i] = CorrelationType.correlation(values.get(i), values.get(j), addEmptyPeriods);
			}
		}
	}

	@Override
	public String checkPortfolio(int[] indexes) {
		double highest = 0;
		HashMap<String, Integer> perSector = new HashMap<>();
		for (int a = 0; a < indexes.length; a++) {
			for (int b = a + 1; b < indexes.length; b++) {
				double c = correlations[indexes[a]][indexes[b]];
				if (!allowNegativeCorrelation) c = Math.abs(c);
				if (c > maxCorrelation) return "skip";
				highest = Math.max(highest, c);
			}
			if (maxStrategiesFromSameSector > 0 && perSector.merge(sectors[indexes[a]], 1, Integer::sum) > maxStrategiesFromSameSector) return "skip";
		}
		return String.format("%s %s: %.2f", L.t("Correlation of"), correlationType, highest);
	}

	@Override
	public ArrayList<SQResultsGroup> getResults(int[] indexes) {
		ArrayList<SQResultsGroup> list = new ArrayList<>();
		for (int i : indexes) list.add(strategies.get(i));
		return list;
	}

	protected void log(String text) {
		Log.info(text);
		SwingUtilities.invokeLater(() -> logArea.append(text + "\n"));
	}

	protected void setTask(String text) {
		SwingUtilities.invokeLater(() -> lblTask.setText(text));
	}

	private void showProgress() {
		double seconds = Math.max(0.001, (System.currentTimeMillis() - startTime) / 1000.0);
		double progress = getDonePart();
		lblComputed.setText(computed.get() + "");
		lblSkipped.setText(skipped.get() + "");
		lblLocally.setText(computed.get() + "");
		lblOnGrid.setText("0");
		lblSpeed.setText(String.format("%.1f ", computed.get() / seconds) + L.t("portfolios / s"));
		if (progress >= 0) progressBar.setValue((int) (progress * 100));
		if (progress > 0 && progress < 1) {
			long remaining = (long) (seconds * (1 - progress) / progress);
			lblRemaining.setText(String.format("%d:%02d:%02d", remaining / 3600, remaining / 60 % 60, remaining % 60));
		} else {
			lblRemaining.setText("-");
		}
	}
}
