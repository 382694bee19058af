package com.sysarex.lib.settings;

import com.sysarex.lib.utils.FlexibleSettings;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Settings of a strategy result (Symbol, Timeframe, DateFrom, DateTo, InitialDeposit, ...).
 */
public class SQSettings extends FlexibleSettings {

	public LinkedHashMap<String, Object> getAll() {
		return values;
	}

	/** Copies all the given values into these settings. */
	public void setAll(Map<String, Object> all) {
		values.putAll(all);
	}
}
