package com.sysarex.plugin.MonteCarlo;

import com.sysarex.lib.results.SQResultsGroup;
import com.sysarex.lib.snippets.MonteCarloSim.MonteCarloSimulationResults;

import javax.swing.JPanel;

/**
 * initForNewResult is called when the result changes. reload is then called with simulation output
 * for that result.
 */
public abstract class MonteCarloTabPanel extends JPanel {

    /**
     * Set results that will be simulated in this panel
     */
    public abstract void initForNewResult(SQResultsGroup result);

    /**
     * Reload view with given simulation results
     */
    public abstract void reload(SQResultsGroup result, MonteCarloSimulationResults mcSimulationResults);

}
