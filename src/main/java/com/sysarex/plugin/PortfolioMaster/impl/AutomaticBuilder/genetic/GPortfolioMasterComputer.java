package com.sysarex.plugin.PortfolioMaster.impl.AutomaticBuilder.genetic;

import com.sysarex.lib.correlation.CorrelationType;
import com.sysarex.lib.fitness.FitnessFunction;
import com.sysarex.lib.language.L;
import com.sysarex.lib.results.SQResultsGroup;
import com.sysarex.plugin.PortfolioMaster.impl.AutomaticBuilder.PortfolioMasterComputer;
import com.sysarex.plugin.PortfolioMaster.impl.AutomaticBuilder.bruteForce.BFPortfolioMasterComputeTask;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Future;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;

/**
 * Genetic search over the portfolios of min to max strategies: a population of portfolios evolves by tournament
 * selection, crossover (members picked from both parents) and mutation (one member replaced), the best one always
 * kept. Settings: population size, generations, run continually (start again until stopped) and restart after the
 * given number of generations without improvement.
 */
public class GPortfolioMasterComputer extends PortfolioMasterComputer {

	private static final double MUTATION_PROBABILITY = 0.3;

	private final int populationSize, generations, generationLimit;
	private final boolean runContinually, restartAfterStagnation;
	private final Random random = new Random();
	/** fitness of each portfolio computed so far (NEGATIVE_INFINITY when skipped), by its sorted indexes */
	private final HashMap<String, Double> fitnessCache = new HashMap<>();
	private volatile int generation = 0;

	public GPortfolioMasterComputer(ArrayList<SQResultsGroup> strategies, int min, int max, BigInteger possiblePortfolios, FitnessFunction fitnessFunction,
			int period, CorrelationType correlationType, double maxCorrelation, boolean allowNegativeCorrelation, boolean addEmptyPeriods,
			int maxStrategiesFromSameSector, PMGeneticSettings settings, JProgressBar progressBar, JLabel lblTask, JLabel lblComputed, JLabel lblSpeed,
			JLabel lblRemaining, JLabel lblLocally, JLabel lblOnGrid, JLabel lblSkipped, JButton btnStart, JButton btnStop, JTextArea logArea) {
		super(strategies, min, max, possiblePortfolios, fitnessFunction, period, correlationType, maxCorrelation, allowNegativeCorrelation, addEmptyPeriods,
				maxStrategiesFromSameSector, progressBar, lblTask, lblComputed, lblSpeed, lblRemaining, lblLocally, lblOnGrid, lblSkipped, btnStart, btnStop, logArea);
		this.populationSize = (int) settings.getLong(PMGeneticSettings.KEY_POPULATIONS, 1000);
		this.generations = (int) settings.getLong(PMGeneticSettings.KEY_GENERATIONS, 10);
		this.generationLimit = (int) settings.getLong(PMGeneticSettings.KEY_GENERATION_LIMIT, 10);
		this.runContinually = !"false".equals(settings.getString(PMGeneticSettings.KEY_RUN_CONTINUALLY));
		this.restartAfterStagnation = "true".equals(settings.getString(PMGeneticSettings.KEY_RESTART_AFTER_STAGNATION));
	}

	private static class Individual {
		final int[] indexes;
		double fitness;

		Individual(int[] indexes) {
			this.indexes = indexes;
			Arrays.sort(indexes);
		}
	}

	@Override
	protected void compute() throws Exception {
		log(L.t("Genetic search: population %d, generations %d", populationSize, generations));
		for (int run = 1; !userAbort && !allComputed(); run++) {
			if (run > 1 && !runContinually) break;
			ArrayList<Individual> population = new ArrayList<>();
			while (population.size() < populationSize) {
				population.add(new Individual(randomMembers(min + random.nextInt(max - min + 1), new int[0])));
			}
			evaluate(population);
			double best = population.get(0).fitness;
			int stagnation = 0;
			for (generation = 1; generation <= generations && !userAbort && !allComputed(); generation++) {
				setTask(L.t("Genetic search: run %d, generation %d of %d", run, generation, generations));
				ArrayList<Individual> next = new ArrayList<>();
				next.add(population.get(0)); // the best one is kept
				while (next.size() < populationSize) {
					Individual child = crossover(tournament(population), tournament(population));
					if (random.nextDouble() < MUTATION_PROBABILITY) mutate(child);
					next.add(child);
				}
				evaluate(next);
				population = next;
				if (population.get(0).fitness > best) {
					best = population.get(0).fitness;
					stagnation = 0;
				} else if (++stagnation >= generationLimit && runContinually && restartAfterStagnation) {
					log(L.t("No improvement for %d generations, restarting.", stagnation));
					break;
				}
			}
			log(L.t("Run %d finished, best fitness %.2f", run, best));
		}
	}

	/** Computes the portfolios not computed yet (on the pool) and sorts the population by fitness, best first */
	private void evaluate(List<Individual> population) throws Exception {
		LinkedHashMap<String, Future<SQResultsGroup>> tasks = new LinkedHashMap<>();
		for (Individual ind : population) {
			String key = Arrays.toString(ind.indexes);
			if (!fitnessCache.containsKey(key) && !tasks.containsKey(key)) {
				tasks.put(key, pool.submit(new BFPortfolioMasterComputeTask(ind.indexes.clone(), this, fitnessFunction)));
			}
		}
		for (Map.Entry<String, Future<SQResultsGroup>> task : tasks.entrySet()) {
			if (userAbort) {
				task.getValue().cancel(true);
				continue;
			}
			SQResultsGroup portfolio = task.getValue().get();
			fitnessCache.put(task.getKey(), portfolio == null ? Double.NEGATIVE_INFINITY : portfolio.getFitness());
			portfolioComputed(portfolio);
		}
		for (Individual ind : population) {
			ind.fitness = fitnessCache.getOrDefault(Arrays.toString(ind.indexes), Double.NEGATIVE_INFINITY);
		}
		population.sort((a, b) -> Double.compare(b.fitness, a.fitness));
	}

	@Override
	public void computePortfolio(int[] indexes) throws Exception {
		Individual ind = new Individual(indexes.clone());
		evaluate(new ArrayList<>(List.of(ind)));
	}

	private Individual tournament(ArrayList<Individual> population) {
		Individual best = null;
		for (int i = 0; i < 3; i++) {
			Individual ind = population.get(random.nextInt(population.size()));
			if (best == null || ind.fitness > best.fitness) best = ind;
		}
		return best;
	}

	/** A child of min to max members taken from both parents (random ones added when they have too few) */
	private Individual crossover(Individual a, Individual b) {
		ArrayList<Integer> genes = new ArrayList<>();
		for (int i : a.indexes) genes.add(i);
		for (int i : b.indexes) if (!genes.contains(i)) genes.add(i);
		Collections.shuffle(genes, random);
		int size = min + random.nextInt(max - min + 1);
		int[] picked = new int[Math.min(size, genes.size())];
		for (int i = 0; i < picked.length; i++) picked[i] = genes.get(i);
		return new Individual(randomMembers(size, picked));
	}

	/** Replaces one member by a strategy that is not in the portfolio */
	private void mutate(Individual ind) {
		if (ind.indexes.length >= strategies.size()) return;
		int gene;
		do {
			gene = random.nextInt(strategies.size());
		} while (Arrays.binarySearch(ind.indexes, gene) >= 0);
		ind.indexes[random.nextInt(ind.indexes.length)] = gene;
		Arrays.sort(ind.indexes);
	}

	/** The given members plus random other strategies, size in all */
	private int[] randomMembers(int size, int[] given) {
		LinkedHashSet<Integer> set = new LinkedHashSet<>();
		for (int i : given) set.add(i);
		while (set.size() < size) set.add(random.nextInt(strategies.size()));
		return set.stream().mapToInt(Integer::intValue).toArray();
	}

	private boolean allComputed() {
		return BigInteger.valueOf(fitnessCache.size()).compareTo(possiblePortfolios) >= 0;
	}

	@Override
	protected double getDonePart() {
		if (runContinually) return -1;
		return Math.max(0, Math.min(1, (generation - 1) / (double) generations));
	}
}
