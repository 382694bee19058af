// Stand-in for the web host's com.sysarex.tradinglib.ResultsGroup: the results of one strategy
// (main backtest, other markets, "Portfolio") by key.
package com.sysarex.tradinglib;

import java.util.LinkedHashMap;

public class ResultsGroup {

	public static final String PORTFOLIO = "Portfolio";

	private final LinkedHashMap<String, Result> results = new LinkedHashMap<>();
	private String mainResultKey;

	/** Adds a result; the first one added that is not the portfolio is the main result */
	public ResultsGroup addResult(String key, Result result) {
		results.put(key, result);
		if (mainResultKey == null && !PORTFOLIO.equals(key)) {
			mainResultKey = key;
		}
		return this;
	}

	public Result result(String key) {
		return results.get(key);
	}

	public Result portfolio() {
		return result(PORTFOLIO);
	}

	public String getMainResultKey() {
		return mainResultKey;
	}

	public Result mainResult() {
		return result(mainResultKey);
	}

	private String name, lastSettings, lockedBy;

	public String getName() {
		return name;
	}

	public ResultsGroup setName(String name) {
		this.name = name;
		return this;
	}

	/** @return the last settings (XML) the strategy was built with, or null */
	public String getLastSettings() {
		return lastSettings;
	}

	public ResultsGroup setLastSettings(String lastSettings) {
		this.lastSettings = lastSettings;
		return this;
	}

	/** Locks the group for lockId (it waits while another holder has it) */
	public synchronized void lock(String lockId) throws InterruptedException {
		while (lockedBy != null && !lockedBy.equals(lockId)) {
			wait();
		}
		lockedBy = lockId;
	}

	public synchronized void releaseLock(String lockId) {
		if (lockId.equals(lockedBy)) {
			lockedBy = null;
			notifyAll();
		}
	}
}
