/*
 * Turns an MT4 account statement HTML file into a results group with one result per traded symbol,
 * plus a "Portfolio" result when more than one symbol traded. The load method reads the file text,
 * or reuses it from the cache, and hands it to MT4StatementOrdersLoader. It then splits that
 * loader's order list by symbol and records recognized symbol properties in one SymbolsTable
 * shared by the group. Each result gets settings holding the date range and the initial deposit
 * the orders loader found. Progress is reported only if setProgressBar was called with a non-null
 * bar before load.
 */
package com.sysarex.plugin.Loader.impl.MT4Statement;

import com.sysarex.futurelib.backtester.SymbolsTable;
import com.sysarex.lib.loader.LoadCache;
import com.sysarex.lib.loader.LoaderProgress;
import com.sysarex.lib.results.SQOrderList;
import com.sysarex.lib.results.SQResult;
import com.sysarex.lib.results.SQResultsGroup;
import com.sysarex.lib.settings.SQSettings;
import com.sysarex.lib.time.SQTime;
import com.sysarex.lib.utils.SQUtils;
import com.sysarex.plugin.Loader.EAALoaderClass;
import com.sysarex.plugin.annotations.Category;
import com.sysarex.plugin.annotations.License;
import com.sysarex.plugin.annotations.LongDesc;
import com.sysarex.plugin.annotations.Name;
import com.sysarex.plugin.annotations.PageUrl;
import com.sysarex.plugin.annotations.ShortDesc;

import java.io.File;
import java.util.ArrayList;

import javax.swing.JMenuBar;
import javax.swing.JToolBar;

import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.annotations.meta.Author;

@Author(name = "John Doe")
@Name(name = "MT4 Statement loader")
@Category(name="Loaders")
@License(text = "Starter + Pro")
@ShortDesc(text = "Loads MT4 account statements")
@LongDesc(text = "Long description text <br><br>new line...")
@PageUrl(url = "http://www.plugins.example/wiki/SomePlugin.htm")
@PluginImplementation
public class MT4StatementLoader extends EAALoaderClass {

    public static final org.slf4j.Logger Log = org.slf4j.LoggerFactory.getLogger("MT4StatementLoader");

    /**
     * Extensions
     * @return
     */
    @Override
    public String[] getFileExtensions() {
        // The statement is parsed as an HTML table, so only htm and html files are offered to this
        // loader.
        return new String[] {"htm", "html"};
    }

    /**
     * Load results
     * @param filepath
     * @return
     * @throws Exception
     */
    @Override
    public SQResultsGroup load(String filepath, LoadCache cache) throws Exception {

        File file = new File(filepath);

        SQResultsGroup AllResults = new SQResultsGroup();
        AllResults.set("SourceType", "MT4Statement");
        // The strategy name comes from the file name via SQUtils.stripExtension.
        AllResults.set("StrategyName", SQUtils.stripExtension(file.getName()));

        if(progressBar != null)
            progressBar.printTask("Loading file.");

        // read file
        String filetext;
        // The progress total is counted in file lengths. The orders loader advances it once while
        // sorting rows and once while recognizing them, so a cached text needs 2x. Reading from
        // disk also passes the bar to SQUtils.fileToString, which gives 3x.
        if(cache != null && cache.containsKey("text")) {
            if(progressBar != null) {
                progressBar.setTotalLength(file.length()*2);
            }
            filetext = (String)cache.get("text");
        } else {
            if(progressBar != null) {
                progressBar.setTotalLength(file.length()*3);
            }
            filetext = SQUtils.fileToString(file, progressBar);
            if(cache != null) {
                // Storing the text under "text" lets a later load with the same cache skip the
                // disk read.
                cache.put("text", filetext);
            }
        }

        // parse orders
        MT4StatementOrdersLoader ordersLoader = new MT4StatementOrdersLoader();
        SQOrderList OlistAll = ordersLoader.loadOrders(filetext, progressBar);
        if(OlistAll.isEmpty()) {
            throw new Exception("No orders found!");
        }

        // load all symbols
        ArrayList<String> symbols = ordersLoader.symbols;

        // in case of multiple symbols, create a portfolio
        if(symbols.size() > 1)
            symbols.add("Portfolio");

        // create symbols table, for symbol properties
        SymbolsTable symbolsTable = new SymbolsTable();
        // The table is attached before it is filled; the loop below adds an entry for every
        // symbol, Portfolio included.
        AllResults.setSymbolsTable(symbolsTable);

        // save balance orders
        AllResults.setBalanceOrders(OlistAll.getBalanceOrders());

        // portfolio dates init
        long portfolioDateFrom = -1, portfolioDateTo = -1;

        // load results for every symbol
        for(int s=0; s<symbols.size(); s++) {

            // "Portfolio" is appended after the real symbols, so it is handled last, once
            // portfolioDateFrom and portfolioDateTo have been gathered from every real symbol.
            String symbol = symbols.get(s);
            SQOrderList Olist = OlistAll.filterBySymbol(symbol, false);

            // recognize symbol parameters
            symbolsTable.addToSymbolInfo(symbol, symbolsTable.recognizeSymbolInfo(symbol, Olist, "MetaTrader4"));

            // settings
            SQSettings settings = new SQSettings();
            settings.set("Symbol", symbol);
            settings.set("Timeframe", "unknown");

            // unable to get timeframe - unknown set + date range
            if (symbol.equals("Portfolio")) {
                // The portfolio range spans all symbols: EURUSD 1000–5000 and GBPUSD 800–4000 give
                // 800–5000.
                settings.set("DateFrom", new SQTime(portfolioDateFrom));
                settings.set("DateTo", new SQTime(portfolioDateTo));
            } else {
                // The end date is the largest close time, not the last order's. Orders are in
                // ticket order, so a later ticket can close earlier.
                long dateTo = Olist.stream().mapToLong(o -> o.CloseTime).max().getAsLong();
                // DateFrom is the open time of the first order in ticket order.
                settings.set("DateFrom", new SQTime(Olist.get(0).OpenTime));
                settings.set("DateTo", new SQTime(dateTo));

                // -1 marks a bound not yet set by any symbol.
                if(portfolioDateFrom == -1 || portfolioDateFrom > Olist.get(0).OpenTime)
                    portfolioDateFrom = Olist.get(0).OpenTime;

                if(portfolioDateTo == -1 || portfolioDateTo < dateTo)
                    portfolioDateTo = dateTo;
            }

            // This is 10000 unless a leading positive balance row replaced it in the orders
            // loader.
            settings.set("InitialDeposit", ordersLoader.initialDeposit);

            // write results
            SQResult result = new SQResult();
            result.setSettings(settings);
            result.setOrders(Olist);
            AllResults.addResult(symbol, result);

        } // for symbols

        return AllResults;

    }

    /**
     * Change event
     * @param eventName
     * @param eventObject
     */
    public void changeEvent(String eventName, Object eventObject) {

    }

    /**
     * Change events
     * @return
     */
    public String registerForChangeEvents() {
        return null;
    }

    /**
     * Get product
     * @return The product
     */
    public String getProduct() {
        return "EAA";
    }

    /**
     * Get preferred position
     * @return
     */
    public int getPreferredPosition() {
        return 0;
    }

    /**
     * Manage menu toolbar
     * @param mainMenu
     * @param toolbar
     */
    public void manageMenuToolbar(JMenuBar mainMenu, JToolBar toolbar) {
    }

    /**
     * Progressbar instance
     */
    private LoaderProgress progressBar = null;

    /**
     * Set progressbar
     * @param progressBar
     */
    @Override
    public void setProgressBar(LoaderProgress progressBar) {
        // A null bar is allowed; load and the orders loader check for null before each progress
        // call.
        this.progressBar = progressBar;
    }

}
