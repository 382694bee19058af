package com.sysarex.lib.loader;

import com.sysarex.lib.settings.SQSettings;

/**
 * Choices of the loader's advanced panel. Each property is kept under its own key
 * (e.g. "InitialDeposit"), so set("InitialDeposit", x) and getInitialDeposit() meet.
 */
public class AdvancedLoadSettings extends SQSettings {

	/** 0 = portfolio, 1 = single result */
	public int getLoadType() {
		return getInt("LoadType", 0);
	}

	public void setLoadType(int loadType) {
		set("LoadType", loadType);
	}

	/** bit 1 = recognized by symbol, bit 2 = recognized by comment */
	public int getPortfolioRecognition() {
		return getInt("PortfolioRecognition", 1);
	}

	public void setPortfolioRecognition(int recognition) {
		set("PortfolioRecognition", recognition);
	}

	public String getSymbol() {
		return getString("Symbol", null);
	}

	public void setSymbol(String symbol) {
		set("Symbol", symbol);
	}

	public double getInitialDeposit() {
		return getDouble("InitialDeposit", 10000);
	}

	public void setInitialDeposit(Double initialDeposit) {
		set("InitialDeposit", initialDeposit);
	}

	public boolean getAddCommSwapToPL() {
		return getBoolean("AddCommSwapToPL", true);
	}

	public void setAddCommSwapToPL(boolean add) {
		set("AddCommSwapToPL", add);
	}
}
