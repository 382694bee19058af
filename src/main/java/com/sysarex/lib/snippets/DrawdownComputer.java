package com.sysarex.lib.snippets;

import com.sysarex.lib.plugins.SQGlobalEventListener;
import com.sysarex.lib.results.SQResultsGroup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Global change listener: (re)computes the statistics, drawdown included, of each results group that was loaded */
public class DrawdownComputer implements SQGlobalEventListener {

	public static final Logger Log = LoggerFactory.getLogger("DrawdownComputer");

	@Override
	public void changeEvent(String eventName, Object info) {
		if (info instanceof SQResultsGroup) {
			SQResultsGroup group = (SQResultsGroup) info;
			group.computeResultsStats();
			if (group.getMainResult() != null) {
				Log.debug("Max drawdown of '" + group.getName() + "': " + group.getMainResult().getMaxDrawdown());
			}
		}
	}

	@Override
	public String registerForChangeEvents() {
		return "LoadFinished";
	}
}
