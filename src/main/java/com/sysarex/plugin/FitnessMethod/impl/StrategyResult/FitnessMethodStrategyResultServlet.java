package com.sysarex.plugin.FitnessMethod.impl.StrategyResult;

import com.sysarex.tradinglib.PrecachedRequest;
import com.sysarex.tradinglib.fitnessfunction.FitnessOptions;
import com.sysarex.webguilib.servlet.HttpJSONServlet;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FitnessMethodStrategyResultServlet extends HttpJSONServlet {
	private static final long serialVersionUID = 1L;

	private static final Logger Log = LoggerFactory.getLogger(FitnessMethodStrategyResultServlet.class);

	@Override
	protected String execute(String command, Map<String, String[]> parameterMap, String method) throws Exception {
		switch (command) {
			case "list":
				return onList();

			default:
				throw new Exception("Unknown command '" + command + "'.");
		}
	}

	@PrecachedRequest(relativeURL = "/fitnessMethodStrategyResult/list")
	private String onList() throws Exception {
		return FitnessOptions.list();
	}
}
