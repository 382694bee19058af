package com.sysarex.plugin.DataManager.impl.Instruments;

import com.sysarex.webguilib.servlet.HttpJSONServlet;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstrumentsServlet extends HttpJSONServlet {
	private static final long serialVersionUID = 1L;

	private static final Logger Log = LoggerFactory.getLogger(InstrumentsServlet.class);

	protected String execute(final String command, final Map<String, String[]> args, final String method) throws Exception {
		switch (command) {
			default:
				throw new Exception("Unknown command '" + command + "'.");
		}
	}

}
