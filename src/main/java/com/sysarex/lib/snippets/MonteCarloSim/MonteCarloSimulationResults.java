package com.sysarex.lib.snippets.MonteCarloSim;

/** Results of a Monte Carlo simulation (only named by the MonteCarlo plugin types). */
public class MonteCarloSimulationResults {
}
