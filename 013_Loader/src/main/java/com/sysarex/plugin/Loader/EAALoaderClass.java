/*
 * Base loader plugin that post-processes a loaded results group using the settings gathered by the
 * advanced panel. finishLoad runs comment-based portfolio splitting, then load-type filtering,
 * then copies the commission flag to every result and the initial deposit to the Portfolio result,
 * and finally recomputes the statistics. Splitting does nothing for load type 1, and the load-type
 * step acts only on type 1, so each load type goes through one of the two. Any failure other than
 * a LoadException is logged and wrapped in a LoadException.
 */
package com.sysarex.plugin.Loader;

import com.sysarex.lib.loader.AdvancedLoadSettings;
import com.sysarex.lib.loader.LoadException;
import com.sysarex.lib.results.SQOrder;
import com.sysarex.lib.results.SQOrderList;
import com.sysarex.lib.results.SQResult;
import com.sysarex.lib.results.SQResultsGroup;
import com.sysarex.lib.settings.SQSettings;
import com.sysarex.lib.time.SQTime;

import java.util.ArrayList;
import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for EA loaders.
 */
public abstract class EAALoaderClass implements EAALoaderPlugin {

    /**
     * The logger is named by the simple class name rather than the full one.
     */
    public static final Logger Log = LoggerFactory.getLogger(EAALoaderClass.class.getSimpleName());
    /**
     * Contains advanced settings for loading.
     */
    protected AdvancedLoadSettings advancedLoadSettings = null;
    /**
     * Stands in for null or empty comments so that those orders form one group of their own.
     */
    private String EMPTY_COMMENT_TEXT = "[Empty comment]";

    @Override
    public void init() {
        // getAdvancedLoadSettings returns null until init has run.
        advancedLoadSettings = new AdvancedLoadSettings();
    }

    @Override
    public EAALoaderAdvancedPanel getAdvancedPanel(SQResultsGroup result) {
        // Each call builds a new panel for the given group.
        return new EAADefaultAdvancedPanel(result);
    }

    @Override
    public boolean processException(Exception e) {
        // Returns true for every exception.
        return true;
    }

    /**
     * The settings object ALWAYS have to be filled in and passed as parameter.
     * AdvancedLoadSettings can never be null!
     *
     * @return the post-processed results
     */
    @Override
    public SQResultsGroup finishLoad(SQResultsGroup results, AdvancedLoadSettings settings) throws LoadException {

        if (settings == null) {
            throw new LoadException("AdvancedLoadSettings can never be null!");
        }

        try {
            processPortfolioRecognition(results, settings);

            processLoadType(results, settings);

            boolean addCommSwap = settings.getAddCommSwapToPL();

            for (String resKey : results.getResultKeysList()) {
                results.getResult(resKey).getSettings().set("AddCommSwapToPL", addCommSwap);
            }

            double depo = settings.getInitialDeposit();

            // The deposit is written only to the result under the "Portfolio" key.
            results.getResult("Portfolio").getSettings().set("InitialDeposit", depo);

            // Statistics are computed last, after every setting they may read has been written.
            results.computeResultsStats();

            return results;
        } catch (LoadException de) {
            Log.error("Failed to load report. Exc: ", de);
            throw de;
        } catch (Exception de) {
            Log.error("Failed to load report. Exc: ", de);
            throw new LoadException("Failed to load report. Exc: " + de.getMessage(), de);
        }

    }

    /**
     * Portfolio can be recognized based on symbol, based on comment or not at
     * all so it means its just a single result loaded as the portfolio
     */
    private void processPortfolioRecognition(SQResultsGroup result, AdvancedLoadSettings settings) throws Exception {

        if (settings.getLoadType() == 1) {
            return; // single result - do nothing
        }

        int opt = settings.getPortfolioRecognition();

        // Bit 2 requests comment recognition and bit 1 symbol recognition, matching the flags set
        // by the panel.
        if ((opt & 2) == 0) {
            return; // if we should not recognize based on comment, we leave portfolio as it is
        }

        SQOrderList ol = result.getOrdersForResultKey("Portfolio");

        // if not any non-empty comment, we leave portfolio as it is
        if (!someCommentsExist(ol)) {
            return;
        }

        ArrayList<String> orig_keys = result.getResultKeysList();

        // The deposit is read before removeAllResults clears the group; the orders in ol are
        // likewise fetched first and reused below.
        double orig_depo = result.getResult("Portfolio").getSettings().getDouble("InitialDeposit");

        result.removeAllResults();

        HashSet<String> hs = new HashSet<String>(); // result keys built from (symbol and) comment
        // This loop writes the placeholder into the orders themselves. With opt 3, an EURUSD order
        // commented "A" gives key "EURUSD|A"; with opt 2 it gives "A".
        for (SQOrder ord : ol) {

            if (ord.Comment == null || ord.Comment.equalsIgnoreCase("")) {
                ord.Comment = EMPTY_COMMENT_TEXT;
            }

            String comm = "";
            if ((opt & 1) != 0) {
                comm += ord.Symbol + "|";
            }
            comm += ord.Comment;
            hs.add(comm);
        }

        result.getSymbolsTable();

        ArrayList<String> al = new ArrayList(hs);

        if (al.size() > 1) { // do we have general portfolio at all?
            // Portfolio is appended after every split key, so con_from and con_to already span all
            // other results when it is built.
            al.add("Portfolio");
        }

        long con_from = -1;
        long con_to = -1;

        for (int i = 0; i < al.size(); i++) {

            String key = al.get(i);

            String symbol = "";
            String comm = "";

            SQOrderList rep_ol = null;

            if (!key.equals("Portfolio")) {
                if ((opt & 1) != 0) {
                    // The limit of 2 keeps a comment that contains "|" whole: "EURUSD|a|b" gives
                    // symbol "EURUSD" and comment "a|b".
                    String[] ss = key.split("\\|", 2);
                    symbol = ss[0];
                    comm = ss[1];
                } else {
                    // With comment-only recognition, symbol is passed to the filter as null and is
                    // then replaced by the comment for the Symbol setting.
                    symbol = null;
                    comm = key;
                }

                rep_ol = ol.filterBySymbolAndComment(symbol, comm);
            } else {
                symbol = "Portfolio";
            }

            if (symbol == null) {
                symbol = comm;
            }

            // create result for this key
            SQSettings rep_settings = new SQSettings();

            rep_settings.set("Symbol", symbol);
            rep_settings.set("Timeframe", "unknown");
            if (key.equals("Portfolio")) {
                rep_settings.set("DateFrom", new SQTime(con_from));
                rep_settings.set("DateTo", new SQTime(con_to));
            } else {
                // The date range runs from the first filtered order's open time to the last one's
                // close time.
                rep_settings.set("DateFrom", new SQTime(rep_ol.get(0).OpenTime));
                rep_settings.set("DateTo", new SQTime(rep_ol.get(rep_ol.size() - 1).CloseTime));

                // expand portfolio

                if (con_from == -1 || con_from > rep_ol.get(0).OpenTime) {
                    con_from = rep_ol.get(0).OpenTime;
                }
                if (con_to == -1 || con_to < rep_ol.get(rep_ol.size() - 1).CloseTime) {
                    con_to = rep_ol.get(rep_ol.size() - 1).CloseTime;
                }
            }

            rep_settings.set("InitialDeposit", orig_depo);

            SQResult rep = new SQResult();
            rep.setSettings(rep_settings);
            rep.setOrders(rep_ol);

            result.addResult(key, rep);
        }
    }

    private boolean someCommentsExist(SQOrderList ol) {

        for (SQOrder ord : ol) {
            // equalsIgnoreCase("") is simply an emptiness test.
            if (ord.Comment != null && !ord.Comment.equalsIgnoreCase("")) {
                return true;
            }
        }

        return false;
    }
    
    private void processLoadType(SQResultsGroup results, AdvancedLoadSettings settings) throws Exception {

        if (settings.getLoadType() == 1) {

            String symbol = settings.getSymbol();
            if (symbol == null || symbol.equals("")) {
                throw new LoadException("You have to specify a symbol!");
            }

            // This is the special value of the panel's "All - as one single result" entry.
            if (symbol.equalsIgnoreCase("AllAsOneSingleResult")) {

                // With only one key there is nothing to merge.
                if (results.getResultKeysList().size() == 1) { // if there's just a single portfolio, no neeed to do anythig here

                } else {

                    // The Portfolio orders are set back onto the Portfolio result before every
                    // other key is removed and the key list is converted.
                    SQOrderList orders = results.getOrdersForResultKey("Portfolio");
                    SQResult par = results.getResult("Portfolio");
                    if (par != null) {
                        par.setOrders(orders);
                        results.setResult("Portfolio", par);
                    } else {
                        throw new LoadException("Portfolio result empty (1)!");
                    }

                    results.removeAllResultsExcept("Portfolio");
                    results.convertResultKeysListToPortfolio();

                }
            } else {
                // Any other symbol keeps only the result under that key.
                results.removeAllResultsExcept(symbol);
            }
        }
    }

    @Override
    public AdvancedLoadSettings getAdvancedLoadSettings() {
        return advancedLoadSettings;
    }
}
