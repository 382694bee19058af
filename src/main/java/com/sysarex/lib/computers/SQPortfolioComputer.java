package com.sysarex.lib.computers;

import com.sysarex.lib.results.SQResult;
import com.sysarex.lib.results.SQResultsGroup;
import com.sysarex.lib.settings.SQSettings;

import java.util.ArrayList;

/** Makes one portfolio result of strategies: a result for each strategy and the "Portfolio" of all their orders */
public class SQPortfolioComputer {

	public SQResultsGroup createPortfolio(ArrayList<SQResultsGroup> strategies, String rule) {
		SQResultsGroup portfolio = new SQResultsGroup();
		ArrayList<String> names = new ArrayList<>();
		double deposit = 0;
		for (SQResultsGroup s : strategies) {
			String name = s.getName();
			for (int i = 2; names.contains(name); i++) name = s.getName() + " (" + i + ")";
			names.add(name);
			SQResult main = s.getMainResult();
			SQSettings settings = new SQSettings();
			settings.setAll(main.getSettings().getAll());
			SQResult r = new SQResult();
			r.setSettings(settings);
			r.setOrders(s.getOrdersForResultKey("Portfolio"));
			portfolio.addResult(name, r);
			deposit = Math.max(deposit, main.getInitialDeposit());
		}
		SQResult all = new SQResult(); // its orders are those of all the strategies
		all.getSettings().set("Symbol", "Portfolio");
		all.getSettings().set("InitialDeposit", deposit);
		portfolio.addResult("Portfolio", all);
		portfolio.set("StrategyName", "Portfolio " + String.join(" + ", names));
		portfolio.set("SourceType", "Portfolio");
		portfolio.set("PortfolioRule", rule);
		portfolio.computeResultsStats();
		return portfolio;
	}
}
