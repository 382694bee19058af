/*
 * Typed accessors over a FlexibleSettings store for one pasted report. Each getter and setter pair
 * reads and writes a single fixed key: report name, symbol, timeframe, description, pasted data
 * and initial deposit.
 */
package com.sysarex.plugin.PasteReport;

import com.sysarex.lib.utils.FlexibleSettings;

public class PasteReportData extends FlexibleSettings {

	/**
	 * A getter and its setter share the same key string. Renaming the key on one side alone leaves
	 * the getter reading a key that nothing writes.
	 */
	public String getName() {
		return getString("reportName");
	}
	
	public void setName(String name) {
		set("reportName", name);
	}
	
	// -------------------------------------

	public String getSymbol() {
		return getString("symbol");
	}
	
	public void setSymbol(String symbol) {
		set("symbol", symbol);
	}

	// -------------------------------------

	public int getTimeframe() {
		// The timeframe is stored as an int, so it must be read with getInt to match the setter.
		return getInt("timeframe");
	}
	
	public void setTimeframe(int tf) {
		set("timeframe", tf);
	}

	// -------------------------------------

	public String getDescription() {
		return getString("description");
	}
	
	public void setDescription(String description) {
		set("description", description);
	}

	// -------------------------------------

	public String getPastedData() {
		return getString("pastedData");
	}
	
	public void setPastedData(String pastedData) {
		set("pastedData", pastedData);
	}
	
	// -------------------------------------
	
	public double getInitialDeposit() {
		return getDouble("initialDeposit");
	}
	
	public void setInitialDeposit(double deposit) {
		set("initialDeposit", deposit);
	}

}
