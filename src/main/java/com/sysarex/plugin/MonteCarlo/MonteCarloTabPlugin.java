package com.sysarex.plugin.MonteCarlo;

import com.sysarex.lib.plugin.SQPlugin;
import com.sysarex.lib.results.SQResultsGroup;
import com.sysarex.lib.snippets.MonteCarloSim.MonteCarloSimulationResults;

/**
 * Plugin side of a Monte Carlo tab, mirroring the panel's initForNewResult and reload.
 */
public interface MonteCarloTabPlugin extends SQPlugin {

    public String getTabName();

    public MonteCarloTabPanel getPanel(String product);

    /**
     * Set result that will be simulated in this panel
     */
    public void initForNewResult(SQResultsGroup result);

    /**
     * Reload view with given simulation results
     */
    public void reload(SQResultsGroup result, MonteCarloSimulationResults mcSimulationResults);

}
