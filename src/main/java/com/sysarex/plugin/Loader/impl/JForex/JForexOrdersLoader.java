/*
 * Extracts trades from the report body. loadOrders walks each "<h2>Instrument" section, takes the
 * instrument name from the heading and the section's third table as its trade table, and adds one
 * order per data row. One DateTimeParser is shared: each table's open and close time columns set
 * its format before that table's rows are parsed, and commission rows reuse whatever format was
 * set last. Commission rows from the last section's event log become extra zero-profit orders, and
 * all orders are then sorted by close time and renumbered.
 */
package com.sysarex.plugin.Loader.impl.JForex;

import com.sysarex.core.utils.HtmlTableParser;
import com.sysarex.lib.comparators.OrderComparatorByCloseTime;
import com.sysarex.lib.loader.LoaderProgress;
import com.sysarex.lib.results.SQOrder;
import com.sysarex.lib.results.SQOrderList;
import com.sysarex.lib.time.DateTimeParser;
import com.sysarex.lib.utils.SQUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JForexOrdersLoader
{	
	public static final Logger Log = LoggerFactory.getLogger("JForexOrdersLoader");
	
	/**
	 * Filled by the per-table loadOrders and read by the caller once loadOrders returns; it is
	 * never cleared, so a second report on the same instance adds to it.
	 */
	public ArrayList<String> symbols = new ArrayList<String>();
	
	private DateTimeParser fdtp = new DateTimeParser();

	public SQOrderList loadOrders(String txt, LoaderProgress progressBar) throws Exception 
	{
		SQOrderList orders = new SQOrderList();

		int pos = 0;
		
		String sTable = null;
		String symbol = null;
		String eventLog = null;

		while(true)
		{
			
			int p1 = txt.indexOf("<h2>Instrument", pos);					
			if (p1 == -1)
				break;
			
			// A section ends at the next heading or just before the last character of the text;
			// with 500 characters and one heading at 100, the section is characters 100 to 498.
			int p2 = txt.indexOf("<h2>Instrument", p1+1);
			
			if(p2 == -1)
				p2 = txt.length()-1;
			
			eventLog = txt.substring(p1, p2);
			
			symbol = parseSymbol(eventLog);
			
			Log.info("Parse instrument '"+symbol+"'");
			
			sTable = findOrdersTable(eventLog);
			
			loadOrders(sTable, symbol, orders, progressBar);			
			
			// The next search starts on the next heading itself, so it is found again as p1; after
			// the last section the search from length-1 finds nothing and the loop ends.
			pos = p2;
		}
		
		if (orders.isEmpty())
			throw new Exception("No trades found.");

		
		// eventLog still holds the last instrument's section here, so only that section's event
		// log is read, and commission orders are given the first symbol.
		eventLog = findEventLogTable(eventLog);
		SQOrderList comms = loadCommissions(eventLog, symbols.get(0));
		
		// With one instrument and no commissions, orders keep the numbering from their own table.
		if (!comms.isEmpty() || symbols.size() > 1)
		{
			addCommissions(comms, orders);
		}
			
		return orders;
	}


	private void addCommissions(SQOrderList comms, SQOrderList orders)
    {
		orders.addAll(comms);
		
		orders.sort(new OrderComparatorByCloseTime());
		
		// After sorting, orders are numbered 1..n with Ticket equal to Order; three orders get 1,
		// 2 and 3.
		for(int i=0; i < orders.size(); i++)
		{
			SQOrder order = orders.get(i);
			
			order.Order = i+1;
			order.Ticket = order.Order;
		}
    }


	private SQOrderList loadCommissions(String txt, String symbol) throws Exception
    {
		String line = "?";

		try
		{
			
	    	HtmlTableParser htp = new HtmlTableParser(txt);
	    
	    	String[] parts = null;
	    	int ticket = 0;
	    	
	    	SQOrderList orders = new SQOrderList();
	    	
	    	while(htp.hasNextRow())
	    	{
	    		line = htp.getNextParsedRow();
	    		
	    		// The -1 limit keeps trailing empty cells, so column indexes stay fixed: 0 is the
	    		// time, 1 the event type, 2 text such as "Commissions [1.5]".
	    		parts = line.split(";", -1);
	    		
	    		if (parts[1].toLowerCase().trim().equals("commissions"))
	    		{
		    		long openTime = fdtp.parse(parts[0]).getMilis();
		    		double amount = parseCommision(parts[2]);
		    		
		    		SQOrder order = new SQOrder();
		    		
		    		order.PL = 0.0;
		    		order.Symbol = symbol;
		    		order.Size = 1d;
		    		order.Type = 27;
		    		order.OriginalType = order.Type;
		    		
		    		order.OpenTime = openTime;
		    		order.CloseTime = order.OpenTime;
		    		order.CloseType = 12;
		    		// The reported amount is stored with its sign flipped: "Commissions [1.5]"
		    		// gives CommSwap -1.5.
		    		order.CommSwap = amount * -1;		// negative		
		    		order.Order = ticket+1;
		    		order.Ticket=ticket;
		    		order.Comment = "commission";
					
					orders.add(order);
	    		}
	    	}
	    	
	    	return orders;
		}
		catch(Exception ex)
		{
			throw new Exception("Failed to load commissions. Line: "+line, ex);
		}
    }
    

    /**
     * Strips the label and brackets before parsing: "Commissions [2.25]" becomes 2.25.
     */
    private double parseCommision(String txt)
    {
		txt = txt.replaceAll("Commissions \\[", "");
		txt = txt.replaceAll("\\]", "");
		txt = txt.trim();
		
		return Double.valueOf(txt);
    }

	private String parseSymbol(String txt)
	{
		String tmp = null;

		tmp = txt.replaceFirst("<h2>Instrument", "");
		// Keeps the text up to the first closing heading tag: "<h2>Instrument EUR/USD</h2>" gives
		// "EUR/USD".
		tmp = tmp.substring(0, tmp.indexOf("</h2>"));
		tmp = tmp.trim();
		
		return tmp;
	}

	/**
	 * The date format is set from this table before any row is parsed. The first non-empty row is
	 * skipped as the header, and every row's length advances the progress.
	 */
	public void loadOrders(String tableTxt, String symbol, SQOrderList orders, LoaderProgress progressBar) throws Exception
	{
		recognizeDateFormat(tableTxt, symbol);
		
    	HtmlTableParser htp = new HtmlTableParser(tableTxt);
    	
    	boolean first = true; 
    	int ticket = 0;
    	
		String line = null;
		SQOrder order = null;
		
		while(htp.hasNextRow())
		{
			line = htp.getNextParsedRow();
			
			if (progressBar != null)
				progressBar.increaseReadLength(line.length());
			
			if (line.equals(""))
				continue;
			
			if (first)
			{
				first = !first; 
				continue;
			}
			
			order = parseOrder(line, symbol);
			
			// Numbering restarts at 0 for each table, so orders from different instruments can
			// share numbers until addCommissions renumbers them.
			order.Order = ticket+1;
			order.Ticket = ticket;
			
			orders.add(order);
			
			if (!order.Symbol.equals("Balance") && !symbols.contains(order.Symbol))
			{
				symbols.add(order.Symbol);
			}

			ticket++;							
		}
	}
	
	private void recognizeDateFormat(String tableTxt, String symbol) throws Exception
	{
		try
		{
			HtmlTableParser htp = new HtmlTableParser(tableTxt);
			
			String line = null;
			
			boolean first = true; 
			String[] parts = null;
			
			List<String> values = new ArrayList<String>();
			
			while(htp.hasNextRow())
			{
				line = htp.getNextParsedRow();
							
				if (first)
				{
					first = !first; 
					continue;
				}
				
				if (line.equals(""))
					continue;
				
				parts = line.split(";", -1);
				
				// Columns 7 and 8 hold the open and close times, the same ones parseOrder reads.
				values.add(parts[7]);
				values.add(parts[8]);
			}
			
			if (values.isEmpty())
			{
				Log.info("No trades found for symbol '"+symbol+"'");
				return;
			}
			
			try
			{
				fdtp.recognizeDateFormat(values);
			}
			catch(Exception ex)
			{
				throw new Exception(ex.getMessage()+"\nSample: "+values.get(0), ex);
			}
		}
		catch(Exception ex)
		{
			throw new Exception("Automatic detection of date format failed. Reason: "+ex.getMessage(), ex);
		}
	}

	/**
	 * Columns: 1 size, 2 type, 3 open price, 4 close price, 5 profit, 7 open time, 8 close time, 9
	 * comment; column 6 is not read. CloseType is 3 when profit is positive and 2 when it is zero
	 * or negative.
	 */
	private SQOrder parseOrder(String line, String symbol) throws Exception
	{
		try
		{
			SQOrder order = new SQOrder();
			String[] parts = line.split(";", -1);
	    	
			order.Symbol = symbol;
			order.Size = SQUtils.parseDoubleStr(parts[1]);
			order.Type = SQOrder.getOpenType(parts[2]);
			order.OriginalType = order.Type;
			order.OpenPrice = Double.valueOf(parts[3]);
			order.ClosePrice = Double.valueOf(parts[4]);				
			order.PL = Double.valueOf(parts[5]);
			order.OpenTime = fdtp.parse(parts[7]).getMilis();
			order.CloseTime = fdtp.parse(parts[8]).getMilis();
			
			if (order.PL > 0) order.CloseType = 3;
			else order.CloseType = 2;
			
			order.Comment = parts[9];
			
			return order;
		}
		catch(Exception ex)
		{
			Log.error("Load trades failed! Reason: "+ex.getMessage()+"\nLine='"+line+"'", ex);
			throw new Exception("Load trades failed! Reason: "+ex.getMessage()+"\nLine='"+line+"'", ex);			
		}
	}

	/**
	 * Each pass starts searching at the previous closing tag; the first pass passes -1, which
	 * indexOf treats as 0. The result excludes the closing tag.
	 */
	private String findOrdersTable(String txt) throws Exception
	{
		int p1 = -1;
		int p2 = -1;
		
		// the orders table is the third table, skip the two before it
		for(int i=0;i<3;i++)
		{
			p1 = txt.indexOf("<table", p2);
			p2 = txt.indexOf("</table>", p1);

			if (p1 == -1 || p2 == -1)
				throw new Exception("Cannot find Orders table.");
		}
					
		String sTable = txt.substring(p1, p2);
		return sTable;
	}
	
	private String findEventLogTable(String txt) throws Exception
	{
		int p1 = -1;
		int p2 = -1;
		
		// table following the 'Event log' heading
		p1 = txt.indexOf("Event log");
		if (p1 == -1)
			throw new Exception("Cannot find 'Event log' table.");
		p1 = txt.indexOf("<table", p1);
		
		p2 = txt.indexOf("</table>", p1);
		
		if (p1 == -1 || p2 == -1)
			throw new Exception("Cannot find 'Event log' table.");
					
		return txt.substring(p1, p2);
	}

	
}
