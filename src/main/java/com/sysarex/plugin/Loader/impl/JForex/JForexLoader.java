/*
 * Turns an HTML backtest report into a results group with one result per instrument, plus a
 * combined "Portfolio" result when more than one instrument traded. load reads the file text, or
 * reuses a copy cached under the "text" key, and cuts it at the body tag. It passes that body to
 * JForexSettingsParser for summary and parameter values and to JForexOrdersLoader for trades and
 * commissions. The orders loader's symbols list then drives a loop that copies the shared settings
 * for each symbol and sets its dates from that symbol's orders. setProgressBar must be called
 * before load for progress to be reported.
 */
package com.sysarex.plugin.Loader.impl.JForex;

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
import com.sysarex.plugin.annotations.Name;
import com.sysarex.plugin.annotations.ShortDesc;

import java.io.File;
import java.util.ArrayList;

import javax.swing.JMenuBar;
import javax.swing.JToolBar;

import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.annotations.meta.Author;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JForex loader
 */
@Author(name="Alex Rowan")
@Name(name="JForex loader")
@Category(name="Loaders")
@License(text="Starter + Pro")
@ShortDesc(text="Loads JForex reports")
@PluginImplementation
public class JForexLoader extends EAALoaderClass
{
	public static final Logger Log = LoggerFactory.getLogger("JForexLoader");
	
    @Override
    public void init()
    {
    	super.init();
    	advancedLoadSettings.setAddCommSwapToPL(true);
    }
    
    @Override
    public String[] getFileExtensions() 
    {
    	return new String[] {"html"};
    }
	
	@Override
	public SQResultsGroup load(String path, LoadCache cache) throws Exception 
	{		
		File file = new File(path);
		SQResultsGroup group = new SQResultsGroup();
		
		group.set("SourceType", "JForex");
		group.set("StrategyName", SQUtils.stripExtension(file.getName()));
		
		// load file to string
        if (progressBar != null) progressBar.printTask("Loading file.");
		
		String txt;
		if (cache == null || !cache.containsKey("text"))
		{
	        // Reading the file and later parsing order rows both advance the progress, so the
	        // total is twice the file size; on the cached path no reading happens and only parsing
	        // advances it.
	        if (progressBar != null) progressBar.setTotalLength(file.length()*2); 
	        
			txt = SQUtils.fileToString(file, progressBar);
			// Storing the raw text lets a later load with the same cache skip reading the file.
			if (cache != null) cache.put("text", txt);
		}
		else
		{
	        if (progressBar != null) progressBar.setTotalLength(file.length()); 
	        
			txt = (String)cache.get("text");
		}

		int ix;
		
		// The settings and orders parsers take their first tables from this point, so any table
		// before the body tag is never seen.
		ix = txt.indexOf("<body>");
		String bodyTxt = txt.substring(ix);
		
		// parse settings
		JForexSettingsParser jsp = new JForexSettingsParser();
		SQSettings settings = jsp.parseSettings(bodyTxt);
		
		// fix initial deposit
		String deposit = settings.getString("Initial deposit", "10000");
		try
		{
			settings.set("InitialDeposit", Double.valueOf(deposit));
		}
		catch(Exception ex)
		{
			settings.set("InitialDeposit", 10000.0);
		}
		// parse orders
        if (progressBar != null) progressBar.printTask("Recognizing orders.");
		
		JForexOrdersLoader jfol = new JForexOrdersLoader();
		SQOrderList orders = jfol.loadOrders(bodyTxt, progressBar);
		
		if (orders.isEmpty())
		{
			throw new Exception("No orders found!");
		}
		
		// The list holds each instrument in the order first seen, without "Balance". "Portfolio"
		// goes last so that pfDateFrom and pfDateTo are already filled from every real symbol when
		// it is reached; for example, [EUR/USD, GBP/USD] yields three results.
		ArrayList<String> symbols = jfol.symbols;
		
		// add Portfolio if there's more symbols
		if (symbols.size() > 1)
			symbols.add("Portfolio");
		
    	SymbolsTable symbolsTable = new SymbolsTable(); 		
		group.setSymbolsTable(symbolsTable);
		group.setBalanceOrders(orders.getBalanceOrders());

    	long pfDateFrom = -1;
    	long pfDateTo = -1;
    	
		for(int i=0;i<symbols.size();i++)
		{
			String symbol = symbols.get(i);
			SQOrderList symbolOrders = orders.filterBySymbol(symbol, false);
			
			symbolsTable.addToSymbolInfo(symbol, symbolsTable.recognizeSymbolInfo(symbol, symbolOrders));
			
			// create settings for current symbol
			SQSettings currentSettings = new SQSettings();
			currentSettings.setAll(settings.getAll());
			
			currentSettings.set("Symbol", symbol);
			currentSettings.set("Timeframe", "unknown");
			
	    	if (symbol.equals("Portfolio"))
	    	{
	    		currentSettings.set("DateFrom", new SQTime(pfDateFrom));
	    		currentSettings.set("DateTo", new SQTime(pfDateTo));
	    	}
	    	else
	    	{
				// The range runs from the first order's open time to the last order's close time,
				// in list order.
				currentSettings.set("DateFrom", new SQTime(symbolOrders.get(0).OpenTime));
				currentSettings.set("DateTo", new SQTime(symbolOrders.get(symbolOrders.size()-1).CloseTime));
				
				// remember min and max dates
				if (pfDateFrom == -1 || pfDateFrom > symbolOrders.get(0).OpenTime)
					pfDateFrom = symbolOrders.get(0).OpenTime;
				
				if (pfDateTo == -1 || pfDateTo < symbolOrders.get(symbolOrders.size()-1).CloseTime)
					pfDateTo = symbolOrders.get(symbolOrders.size()-1).CloseTime;
	    	}
			
			currentSettings.set("InitialDeposit", settings.getDouble("InitialDeposit"));	
			
			SQResult result = new SQResult();		
			result.setSettings(currentSettings);
			result.setOrders(symbolOrders);
			
			group.addResult(symbol, result);				
		}
		
		return group;
	}
	

	@Override
	public void changeEvent(String attributeName, Object value) 
	{
		
	}

	@Override
	public String registerForChangeEvents() 
	{
		return null;
	}

	@Override
	public String getProduct() 
	{
		return "EAA";
	}
	
	@Override
	public int getPreferredPosition() 
	{
		return 0;
	}


	@Override
	public void manageMenuToolbar(JMenuBar menuBar, JToolBar toolBar) 
	{		
	}
	
	/**
	 * Null means no progress is reported; every use in load checks for it.
	 */
	private LoaderProgress progressBar = null;
	
	@Override
	public void setProgressBar(LoaderProgress progress)
    {
		progressBar = progress;
    }
}
