/*
 * Handles JSON commands for the fitness function's servlet context. "list" returns
 * FitnessOptions.list() and any other command throws an exception naming it.
 */
package com.sysarex.plugin.FitnessMethod.impl.ExistingPortfolio;

import com.sysarex.tradinglib.PrecachedRequest;
import com.sysarex.tradinglib.fitnessfunction.FitnessOptions;
import com.sysarex.webguilib.servlet.HttpJSONServlet;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FitnessExistingPortfolioServlet extends HttpJSONServlet {
    private static final Logger Log = LoggerFactory.getLogger(FitnessExistingPortfolioServlet.class);

    @Override
    protected String execute( String command, Map<String, String[]> parameterMap, String method ) throws Exception {

        switch( command ) {

            case "list":
                return onList();

            default:
                throw new Exception( "Unknown command '" + command + "'." );
        }
    }

    /**
     * The relative URL matches the context path set in getHandler plus the "list" command.
     */
    @PrecachedRequest(relativeURL = "/fitnessExistingPortfolio/list")
    private String onList() throws Exception {
        return FitnessOptions.list();
    }
}
