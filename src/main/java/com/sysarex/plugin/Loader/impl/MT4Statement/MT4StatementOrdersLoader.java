/*
 * Parses the table rows of an MT4 statement into an ordered list of closed trades and balance
 * entries. sortOrdersByTicket reads table rows as ";"-joined strings and keys every row that
 * starts with a numeric ticket in a TreeMap, so orders come out in ascending ticket order.
 * recognizeDateFormat then trains the shared DateTimeParser on the second column of every row,
 * which parseOrder needs before it converts times. loadOrders runs these three steps in that order
 * and also fills symbols, initialDeposit and containsCommSwap, which callers read after the call.
 * These fields are not reset, so a second call on the same instance appends to symbols.
 */
package com.sysarex.plugin.Loader.impl.MT4Statement;

import com.sysarex.core.utils.HtmlTableParser;
import com.sysarex.lib.loader.LoaderProgress;
import com.sysarex.lib.results.SQOrder;
import com.sysarex.lib.results.SQOrderList;
import com.sysarex.lib.time.DateTimeParser;
import com.sysarex.lib.utils.SQUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Loads orders
 */
public class MT4StatementOrdersLoader {

    public static final org.slf4j.Logger Log = org.slf4j.LoggerFactory.getLogger("MT4StatementOrdersLoader");

    // symbol list
    public ArrayList<String> symbols = new ArrayList<String>();

    // default initial deposit
    public double initialDeposit = 10000;

    // contains commission swap
    public boolean containsCommSwap = false;

    /**
     * DateTimeParser
     */
    private DateTimeParser fdtp;

    /**
     * Constructor
     */
    public MT4StatementOrdersLoader()  {
        // One parser per instance; the format it recognizes is reused by every parseOrder call.
        fdtp = new DateTimeParser();
    }

    /**
     * LoadOrders
     * @param filetext
     * @return
     * @throws Exception
     */
    public SQOrderList loadOrders(String filetext, LoaderProgress progressBar) throws Exception {
        if(progressBar != null) {
            progressBar.printTask("Sorting orders.");
        }

        // A repeated ticket number keeps only the later row, since put replaces the earlier value.
        TreeMap<Integer,String> orders = sortOrdersByTicket(filetext, progressBar);

        if(progressBar != null) {
            progressBar.printTask("Recognizing orders.");
        }

        // This must run before parseOrder, whose fdtp.parse calls depend on the recognized format.
        recognizeDateFormat(orders);

        // only closed orders
        SQOrderList orderList = new SQOrderList();

        // Numbering starts at 1 and advances only for kept orders, so skipped rows and the leading
        // deposit take no number.
        int Ordernum = 1;
        for (Map.Entry<Integer, String> entry : orders.entrySet()) {
            if(progressBar != null) {
                progressBar.increaseReadLength(entry.getValue().length());
            }

            SQOrder order = parseOrder(entry.getValue()); // parse order line

            // parseOrder returns null for expiration, cancelled or gap rows and for rows whose
            // profit cannot be parsed.
            if (order == null)
                continue;

            // skip initial balance
            if(orderList.isEmpty() && order.Type == 7) {
                initialDeposit = order.PL;
                continue;
            }

            order.Order = Ordernum++;
            orderList.add(order);

            // Balance rows are kept as orders but are not added to symbols.
            if (!symbols.contains(order.Symbol) && !order.Symbol.equals("Balance"))
                symbols.add(order.Symbol);

        }

        // A file whose only row is the opening deposit ends up here.
        if(orderList.isEmpty()) {
            throw new Exception("No orders found!");
        }

        return orderList;
    }


    private void recognizeDateFormat(TreeMap<Integer, String> orders)
            throws Exception {

        try {
            List<String> lines = new ArrayList<String>();
            String failedLine = "?";
            for (Map.Entry<Integer, String> entry : orders.entrySet())
                try {
                    failedLine = entry.getValue();
                    // Column 1 is the open time. A row without ";" fails here, and the message
                    // names that row.
                    lines.add(entry.getValue().split(";")[1]);
                } catch (Exception e) {
                    throw new Exception("Incorrect trade definition!?\nLine: "
                            + failedLine, e);
                }

            if (lines.isEmpty())
                throw new Exception("No trades found.");

            try {
                fdtp.recognizeDateFormat(lines);
            } catch (Exception e) {
                // The first sample row is appended to help identify the unrecognized format.
                throw new Exception(e.getMessage() + "\nSample: " + lines.get(0), e);
            }
        } catch (Exception e) {
            // All failures above are wrapped again, so the final message nests each reason behind
            // this prefix.
            throw new Exception("Automatic detection of date format failed. Reason: " + e.getMessage(), e);
        }
    }


    private SQOrder parseOrder(String orderStr) throws Exception {
        try {

            // order
            SQOrder order = null;

            // create order
            order = new SQOrder();

            // ticket;open-time;type;size;symbol;price;s/l;t/p;close-time;p;commission;taxes;swap;profit
            String[] splitted = orderStr.split(";");

            // skip cancelled orders
            if(orderStr.toLowerCase().contains("expiration") || orderStr.toLowerCase().contains("cancelled") || orderStr.toLowerCase().contains("gap"))
                return null;

            // balance and credit lines
            if(orderStr.toLowerCase().contains("balance") || orderStr.toLowerCase().contains("credit")) {

                // 1515015309;2017.12.13 20:38:29;;;;;;;;;;0.00;0.00;0.00;453.00

                order.Ticket = Integer.parseInt(splitted[0]);
                // Balance and credit rows are matched by substring anywhere in the lowercased row.
                // The expiration, cancelled and gap check runs first, so a row matching both is
                // skipped.
                order.Symbol = "Balance";
                order.OpenTime = fdtp.parse(splitted[1]).getMilis();
                order.CloseTime = order.OpenTime;

                // Whitespace is removed first, so "1 000.00" becomes "1000.00" before parsing.
                order.PL = SQUtils.parseDoubleStr(splitted[splitted.length-1].replaceAll("\\s", "").trim());

                if(order.PL > 0) {
                    order.OriginalType = 7;
                    order.Type = 7;
                }
                else {
                    // An amount of zero also falls here and gets type 8.
                    order.OriginalType = 8;
                    order.Type = 8;
                }

                order.CloseType = 10; // closed by balance

                return order;
            }

            // Fewer than 11 columns cannot hold the close price (index 9) and the commission
            // (index 10).
            if (splitted.length < 11)
                throw new Exception("No Order data?!");

            order.Symbol = splitted[4].trim();
            order.Ticket = Integer.parseInt(splitted[0]);
            order.OpenTime = fdtp.parse(splitted[1]).getMilis();

            order.OriginalType = SQOrder.getOpenType(splitted[2]);
            order.Type = SQOrder.getOpenType(splitted[2]);

            order.Size = SQUtils.parseDoubleValueWithK(splitted[3]);
            order.OpenPrice = Double.valueOf(splitted[5]);
            order.CloseTime = fdtp.parse(splitted[8]).getMilis();
            order.ClosePrice = Double.valueOf(splitted[9]);
            order.PL = 0;

            // limit and stop orders - set OpenStopLimitTime flag
            if(order.Type==4 || order.Type==6 || order.Type==3 || order.Type==5)
                order.OpenStopLimitTime = order.OpenTime;

            try {
                String profit = splitted[splitted.length-1]; // last column
                // Spaces are removed before parsing; a failure here skips only this row instead of
                // aborting the load.
                order.PL =  SQUtils.parseDoubleStr(profit.replaceAll(" ", ""));
            } catch(Exception e) {
                Log.info("Order skipped. Line: " + orderStr, e);
                return null;
            }

            if(order.PL > 0) {
                order.CloseType = 3;
            }
            else {
                // A profit of exactly 0 also gets CloseType 2.
                order.CloseType = 2;
            }

            // commission for MT4 orders
            order.CommSwap = SQUtils.parseDoubleStr(splitted[10]);

            // swap for MT4 orders
            if (splitted.length > 12) order.CommSwap += SQUtils.parseDoubleStr(splitted[12]);

            // Once set, the flag stays true for later orders.
            if(order.CommSwap != 0)
                containsCommSwap = true;

            return order;
        } catch (Exception e) {
            Log.error("Unable to parse order. Line: " + orderStr, e);
            // Any other failure aborts the whole load; the rethrown exception carries the row but
            // not the cause.
            throw new Exception("Unable to parse order. Line: " + orderStr);
        }

    }

    /**
     * Get order lines sorted by ticket
     * @param filetext
     * @return TreeMap of order lines keyed by ticket
     * @throws Exception
     */
    private TreeMap<Integer,String> sortOrdersByTicket(String filetext, LoaderProgress progressBar) throws Exception {

        TreeMap<Integer,String> ticketOrders = new TreeMap<Integer,String>();

        String line = null;
        String[] splitted = null;
        // True when the previous non-empty row was not an order row.
        boolean firstError = false;

        HtmlTableParser htmlParser = new HtmlTableParser(filetext);
        while(htmlParser.hasNextRow()) {

            try {
                line = htmlParser.getNextParsedRow();

                if(progressBar != null) {
                    progressBar.increaseReadLength(line.length());
                }

                // Empty rows leave firstError unchanged, so they neither end the scan nor break a
                // run of non-order rows.
                if(line.equals("")) continue;

                splitted = line.split(";");

                try {
                    // Rows whose first cell is not an integer, such as headers or totals, land in
                    // the catch below.
                    ticketOrders.put(Integer.parseInt(splitted[0]), line);
                    firstError = false;
                } catch (Exception e) {
                    // stop at the second consecutive non-order row once orders were found
                    if (!firstError || ticketOrders.size() <= 0) {
                        firstError = true;
                    } else {
                        break;
                    }
                }
            } catch (Exception e) {
                // A failure reading or splitting a row aborts the scan and reports the last row
                // read.
                throw new Exception("Failed to parse order. Line: " + line);
            }
        }

        return ticketOrders;
    }

}
