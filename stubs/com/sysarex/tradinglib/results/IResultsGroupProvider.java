// Stand-in for the web host's com.sysarex.tradinglib.results.IResultsGroupProvider: finds the results group
// the request parameters name and locks it for the caller (lockId) until it calls releaseLock.
package com.sysarex.tradinglib.results;

import com.sysarex.tradinglib.ResultsGroup;

import java.util.Map;

public interface IResultsGroupProvider {

	/** @return the results group, locked for lockId, or null when there is none */
	public ResultsGroup get(Map<String, String[]> params, String lockId) throws Exception;
}
