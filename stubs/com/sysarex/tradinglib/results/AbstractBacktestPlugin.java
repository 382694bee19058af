// Stand-in for the web host's com.sysarex.tradinglib.results.AbstractBacktestPlugin: a servlet plugin working on
// backtest results; the host hands it its results-group provider before initPlugin().
package com.sysarex.tradinglib.results;

import com.sysarex.tradinglib.servlet.IServletPlugin;

public abstract class AbstractBacktestPlugin implements IServletPlugin {

	protected IResultsGroupProvider rgProvider;

	public void setResultsGroupProvider(IResultsGroupProvider rgProvider) {
		this.rgProvider = rgProvider;
	}
}
