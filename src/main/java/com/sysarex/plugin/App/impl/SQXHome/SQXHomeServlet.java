/*
 * Answers JSON servlet requests by dispatching on the command name, but since no command is
 * matched, each call ends in a translated unknown-command error.
 */
package com.sysarex.plugin.App.impl.SQXHome;

import com.sysarex.lib.language.L;
import com.sysarex.webguilib.servlet.HttpJSONServlet;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQXHomeServlet extends HttpJSONServlet
{
	private static final Logger Log = LoggerFactory.getLogger(SQXHomeServlet.class);

    public SQXHomeServlet()
    {
        super();
    }
    
    
	@Override
	protected String execute(String command, Map<String, String[]> args, String method) throws Exception
	{
		switch (command)
		{
				
			default:
				// A null command never reaches this line, because switching on a null String
				// throws NullPointerException.
				throw new Exception(L.t("Unknown command '%s'.", command));
		}
	}
}
