/*
 * Reads an HTML deal report and turns it into trade results for each symbol. load parses the file
 * as UTF-16, or takes an already parsed document from the cache, and then calls parseOrders.
 * parseOrders keeps the rows whose second cell is a ticket number, orders them by ticket, learns
 * the date format from their first cells, and pairs entry and exit deals into closed orders
 * through a per-symbol list of open positions. saveOrder fills the shared symbols list and
 * initialDeposit, which load reads afterwards, so one instance serves a single load.
 */
package com.sysarex.plugin.Loader.impl.MT5Report;

import com.sysarex.futurelib.backtester.SymbolsTable;
import com.sysarex.lib.loader.LoadCache;
import com.sysarex.lib.loader.LoaderProgress;
import com.sysarex.lib.results.SQOrder;
import com.sysarex.lib.results.SQOrderList;
import com.sysarex.lib.results.SQResult;
import com.sysarex.lib.results.SQResultsGroup;
import com.sysarex.lib.settings.SQSettings;
import com.sysarex.lib.time.DateTimeParser;
import com.sysarex.lib.time.SQTime;
import com.sysarex.lib.utils.SQUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MT5Report{
  public static final Logger Log = LoggerFactory.getLogger("MT5Report");
  
  /**
   * Symbols in the order their first order is saved, filled by saveOrder; load appends "Portfolio"
   * when more than one symbol traded.
   */
  private ArrayList<String> symbols = new ArrayList<String>();
  /**
   * Default deposit, used when no balance row comes before the first saved order; otherwise
   * saveOrder replaces it.
   */
  private double initialDeposit = 10000;
  
  /**
   * Its format is set by recognizeDateFormat, and every parse of a time cell depends on that
   * having run first.
   */
  DateTimeParser fdtp = new DateTimeParser();

  public SQResultsGroup load(String filePath, LoaderProgress progressBar, LoadCache cache) throws Exception {
    File ff = new File(filePath);

    SQResultsGroup results = new SQResultsGroup();
    results.set("SourceType", "MT5Report");
    results.set("StrategyName", SQUtils.stripExtension(ff.getName()));

    if (progressBar!=null) progressBar.printTask("Loading file.");
    
    Document doc = null;
    // The parsed document is stored under a fixed key, so a later load given the same cache skips
    // parsing.
    if (cache!=null && cache.containsKey("html_document_utf16")) {
      doc = (Document) cache.get("html_document_utf16"); 
    } else {
      // load HTML in correct encoding = UTF16
      doc = Jsoup.parse(ff, "UTF-16");
      if (cache!=null) cache.put("html_document_utf16", doc);
    }


    if (progressBar!=null) progressBar.printTask("Recognizing settings.");
    // parse settings
    parseSettings(doc);

    SQOrderList orders = parseOrders(doc, progressBar);

    if (orders.isEmpty()) throw new Exception("No orders found!");


    // Portfolio is appended after all real symbols, so when its settings are built the date loop
    // below has already seen every symbol.
    if (symbols.size()>1) {
      // add portfolio
      symbols.add("Portfolio");
    }

    SymbolsTable symbolstable = new SymbolsTable();
    results.setSymbolsTable(symbolstable);
    
    // create SQResult for each symbol
    long portfolioFromDate = -1;
    // -1 means unset; the loop keeps the earliest open time of a first order and the latest close
    // time of a last order over the real symbols, e.g. spans 100–500 and 300–900 give 100–900.
    long portfolioToDate = -1;
    
    for (int i=0; i<symbols.size(); i++) {
      String symb = symbols.get(i);
      
      SQOrderList ord = orders.filterBySymbol(symb, false);

      // symbol info
      symbolstable.addToSymbolInfo(symb, symbolstable.recognizeSymbolInfo(symb, ord, "MetaTrader5"));
      
      // settings
      SQSettings symbSettings = new SQSettings();
      
      symbSettings.set("Symbol", symb);
      symbSettings.set("Timeframe", "unknown");
      
      
      if (symb.equals("Portfolio")) {
        symbSettings.set("DateFrom", new SQTime(portfolioFromDate));
        symbSettings.set("DateTo", new SQTime(portfolioToDate));
      } else {
        // A symbol's range runs from its first listed order's open time to its last listed order's
        // close time, in the list order that parseOrders produced.
        symbSettings.set("DateFrom", new SQTime(ord.get(0).OpenTime));
        symbSettings.set("DateTo", new SQTime(ord.get(ord.size()-1).CloseTime));
        
        if (portfolioFromDate==-1 || portfolioFromDate>ord.get(0).OpenTime) portfolioFromDate = ord.get(0).OpenTime;
        if (portfolioToDate==-1 || portfolioToDate<ord.get(ord.size()-1).CloseTime) portfolioToDate = ord.get(ord.size()-1).CloseTime;
        
      }
      symbSettings.set("InitialDeposit", initialDeposit);

      
      // add to results
      SQResult res = new SQResult();
      res.setSettings(symbSettings);
      res.setOrders(ord);
      results.addResult(symb, res);
    }

    return results;
  }

  
  /**
   * Works in two passes. The first keeps rows with at least 13 cells and an integer in cell 1,
   * keyed by ticket, so the second pass runs in ascending ticket order; a repeated ticket keeps
   * the later row. Cells used: 0 time, 1 ticket, 2 symbol, 3 type, 4 direction, 5 volume, 6 price,
   * 8 and 9 summed into CommSwap, 10 profit.
   */
  private SQOrderList parseOrders(Document doc, LoaderProgress progressBar) throws Exception {
    TreeMap<Integer, Elements> lines = new TreeMap<Integer, Elements>();
    if (progressBar!=null) progressBar.printTask("Sorting orders.");
    
    Elements tables = doc.select("table");
    
    // Orders are read from the second table; fewer than two tables means the layout is not the
    // expected one.
    if (tables.size() < 2) {
      Log.error("Invalid MT5 report file. Table with orders not found.");
      throw new Exception("Invalid MT5 report file. Table with orders not found.");
    }
    
    // get tr elements from orders table
    Element table = tables.get(1);
    Elements trs = table.select("tr");
    
    // Two steps per row are budgeted, one per pass, but the second pass advances only for rows the
    // first pass kept.
    if (progressBar!=null) progressBar.setTotalLength(trs.size()*2);

    
    for (Element tr : trs) {
      Elements tds = tr.select("td");
    	
      if (progressBar!=null) progressBar.increaseReadLength(1);

      if (tds.size() < 13) continue;
      Integer ticket;
      
      try {
        // if second td item is integer (ticket number) then it's order, otherwise it's something else
        ticket = Integer.valueOf(tds.get(1).text());
      } catch(Exception e) {
        continue; 
      }

      // save line for later processing
      lines.put(ticket, tds);
    }


    if (progressBar!=null) progressBar.printTask("Recognizing orders.");
    
    recognizeDateFormat(lines);

    SQOrderList res = new SQOrderList();
    // Open positions per symbol, oldest first. A key is removed once its list empties, so a
    // closing row for a symbol with no key is an error.
    HashMap<String, ArrayList<SQOrder>> openOrders = new HashMap<String, ArrayList<SQOrder>>();

    int order = 0;
    
    for (Map.Entry<Integer, Elements> e : lines.entrySet()) {
      Elements tds = e.getValue();

      if (progressBar!=null) progressBar.increaseReadLength(1);

      SQOrder o;
      
      try {
        
        byte type = parseType(tds.get(3).text());
        // Balance rows become orders with no duration. Positive amounts get type 7 and all others
        // type 8, and saveOrder may take the first one as the initial deposit.
        if (type==25) {
          // balance transaction
          o = new SQOrder();
          o.OpenTime = fdtp.parse(tds.get(0).text()).getMilis();
          o.Type = type;
          o.Ticket = Integer.valueOf(tds.get(1).text());
          o.CloseTime = o.OpenTime;
          o.Symbol = "Balance";
          o.PL = SQUtils.parseDoubleStr(tds.get(10).text());

          // 7 = balance, 8 = credit
          if (o.PL>0) {
            o.OriginalType = 7;
            o.Type = 7;
          } else {
            o.OriginalType = 8;
            o.Type = 8;
          }
          
          o.CloseType = 10;
          o.Order = order++;

          saveOrder(o, res);
          
          continue;
        }

        double size = 1;
        String symbol = tds.get(2).text();
        
        // direction - IN/OUT.
        String direction = tds.get(4).text().toLowerCase();
        if (!direction.equals("in") && !direction.equals("out") && !direction.equals("in/out")) {
          throw new Exception("Column 'Direction' contains an unsupported command: " + direction);
        }

        // The matched position gets exit time, price, profit and CommSwap, and then one of three
        // cases decides how much of it closes.
        if (direction.equals("out") || direction.equals("in/out")) {
          if (!openOrders.containsKey(symbol)) {
            throw new Exception("No open orders found for symbol: " + symbol);
          }
          
          size = Double.parseDouble(tds.get(5).text());
          ArrayList<SQOrder> arrayOpenOrders = openOrders.get(symbol);
          
          // Prefers an open position of exactly the closing volume, else the oldest one.
          o = getOrderByVolume(arrayOpenOrders, symbol, size);
          o.CloseTime = fdtp.parse(tds.get(0).text()).getMilis();
          o.ClosePrice = SQUtils.parseDoubleStr(tds.get(6).text());
          o.PL = SQUtils.parseDoubleStr(tds.get(10).text());
          
          // 3 = closed in profit, 2 = closed in loss
          if (o.PL>0) o.CloseType = 3;
          else o.CloseType = 2;
          
          o.CommSwap = SQUtils.parseDoubleStr(tds.get(8).text());
          o.CommSwap += SQUtils.parseDoubleStr(tds.get(9).text());
          
          o.Order = order++;

          // in/out reverses the position: the matched position closes in full and the leftover
          // volume opens the new position below, e.g. 2.0 against 1.0 open closes 1.0 and opens
          // 1.0.
          if (direction.equals("in/out")) {
            size -= o.Size;
            saveOrder(o, res);
            arrayOpenOrders.remove(o);
            if (arrayOpenOrders.isEmpty()) openOrders.remove(symbol);
          } else if(o.Size==size) {
            saveOrder(o, res);
            arrayOpenOrders.remove(o);
            if (arrayOpenOrders.isEmpty()) openOrders.remove(symbol);
          } else if(o.Size>size) {
            o.Size-= size;
            SQOrder closed = o.clone();
            closed.Size = size;
            saveOrder(closed, res);
          } else {
            // Out volume exceeds the matched position, e.g. two 0.5 positions and a 1.0 out: the
            // first is saved, positions are dropped from the front until 1.0 is covered, and the
            // saved order, being the same object, ends with Size 1.0.
            double cumulSize = 0;
            saveOrder(o, res);

            // iterator because we could remove item from arrayOpenOrders
            Iterator<SQOrder> iter = arrayOpenOrders.listIterator();
            while (iter.hasNext()) {
              SQOrder cr = iter.next();
              cumulSize += cr.Size;
              iter.remove();
              if (arrayOpenOrders.isEmpty()) openOrders.remove(symbol);

              if (cumulSize>=size) break;
            }
            o.Size = size;


          }
        }

        // new open order
        if (direction.equals("in") || direction.equals("in/out")) {
          // Entry rows, and the reversing part of in/out, add a position at the end of the
          // symbol's list; for in/out its volume is what remained after closing.
          o = new SQOrder();
          o.OpenTime = fdtp.parse(tds.get(0).text()).getMilis();
          o.Type = parseType(tds.get(3).text());
          o.Ticket = Integer.valueOf(tds.get(1).text());
          o.OpenPrice = Double.parseDouble(tds.get(6).text());
          o.Symbol = symbol;
          
          if (direction.equals("in/out")) {
            o.Size = size;
          } else {
            o.Size = Double.parseDouble(tds.get(5).text());
          }

          ArrayList<SQOrder> arrayOpenOrders = new ArrayList<SQOrder>();
          if (openOrders.containsKey(symbol)) arrayOpenOrders = openOrders.get(symbol);

          // add new order
          arrayOpenOrders.add(o);
          openOrders.put(symbol, arrayOpenOrders);
        }

      } catch(Exception er) {
        
        // Any failure in a row is logged with the row's HTML and rethrown, so one bad row stops
        // the whole load.
        Log.error("Unable to parse order. Reason: " + er.getMessage() + "\nLine: " + tds.html(), er);
        throw new Exception("Unable to parse order. Reason: " + er.getMessage() + "\nLine: " + tds.html(), er);
      }

    }

    return res;
  }

  /**
   * Callers pass a non-empty list, since empty lists are removed from openOrders, so the fallback
   * to index 0 always has an element.
   */
  private SQOrder getOrderByVolume(ArrayList<SQOrder> arrayOpenOrders, String symbol, double size) {
    for (SQOrder ord : arrayOpenOrders) {
      if (ord.Size == size) {
        return ord;
      }
    }
    
    return arrayOpenOrders.get(0);
  }

  // date format used in the report is not known in advance,
  // it is recognized from the open times of all orders
  private void recognizeDateFormat(TreeMap<Integer, Elements> lines) throws Exception {
    // Every failure here, including having no ticket rows, is rethrown with a date-format prefix;
    // when the parser rejects the list, the first open time is attached as a sample.
    try {

      ArrayList<String> opentimes = new ArrayList<>();

      // we can take only "Open" time which is on first place in columns
      Elements tds = null;
      for (Map.Entry<Integer, Elements> e : lines.entrySet()) {
        try {
          tds = e.getValue();
          
          opentimes.add(tds.get(0).text());
        } catch(Exception er) {
          throw new Exception("Incorrect trade definition!?\nLine: " + tds.html(), er);
        }
      }

      // no orders added?
      if (opentimes.isEmpty()) throw new Exception("No trades found.");

      try {
        // Must run before any fdtp.parse in parseOrders, which relies on the format learned here.
        fdtp.recognizeDateFormat(opentimes);
      } catch (Exception exx) {
        throw new Exception(exx.getMessage() + "\nSample: " + opentimes.get(0), exx);
      }

    } catch(Exception er) {
      throw new Exception("Automatic detection of date format failed. Reason: " + er.getMessage(), er);
    }
  }
  
  
  /**
   * Apart from the deposit row, orders are only added here, and this is the only place symbols
   * grows. A symbol therefore appears once an order for it is saved, and later balance rows join
   * the list but never become a symbol.
   */
  private void saveOrder(SQOrder o, SQOrderList res) {
    // first balance/credit transaction is the initial deposit
    if (res.isEmpty() && (o.Type==7 || o.Type==8)) {
      initialDeposit = o.PL;
      return;
    }

    // fill symbol list
    if (!symbols.contains(o.Symbol) && !o.Symbol.equals("Balance")) symbols.add(o.Symbol);

    res.add(o);  
  }
  
  // 1 = buy, 2 = sell, 25 = balance, 0 = unknown
  private byte parseType(String t) {
    // Checked in this order as case-insensitive substrings; a type with none of the words gives 0
    // and is still processed as a trade.
    if (t.toLowerCase().contains("buy")) {
      return 1;
    } else if (t.toLowerCase().contains("sell")) {
      return 2;
    } else if (t.toLowerCase().contains("balance")) {
      return 25;
    } else {
	  return 0;
    }
  }
  
  private SQSettings parseSettings(Document doc) {
    SQSettings s = new SQSettings();

    return s;
  }
  
}
