/*
 * Abstract Monte Carlo tab base that reports product "EAA" and holds a shared logger and a panel
 * reference for subclasses.
 */
package com.sysarex.plugin.MonteCarlo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MonteCarloTabPluginClass implements MonteCarloTabPlugin {
    public static final Logger Log = LoggerFactory.getLogger(MonteCarloTabPluginClass.class.getSimpleName());

    protected MonteCarloTabPanel panel = null;

    public String getProduct() {
        return "EAA";
    }
}
