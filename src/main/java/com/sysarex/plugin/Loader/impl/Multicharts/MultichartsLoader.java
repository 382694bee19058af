/*
 * Turns a spreadsheet trading report into one results group. The workbook is opened read-only, or
 * reused from the load cache. Name/value settings are read from its fifth sheet (index 4) and
 * paired entry/exit order rows from its second sheet (index 1). The date range and initial deposit
 * are then derived from those, symbol info is recognized from the orders, and settings and orders
 * are wrapped into a single result keyed by symbol name. Progress messages appear only when
 * setProgressBar was called with a non-null value before load.
 */
package com.sysarex.plugin.Loader.impl.Multicharts;

import com.sysarex.futurelib.backtester.SymbolInfo;
import com.sysarex.futurelib.backtester.SymbolsTable;
import com.sysarex.lib.app.MultiLanguageConstants;
import com.sysarex.lib.loader.LoadCache;
import com.sysarex.lib.loader.LoaderProgress;
import com.sysarex.lib.results.SQOrder;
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

import javax.swing.JMenuBar;
import javax.swing.JToolBar;

import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.annotations.meta.Author;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Author(name = "John Doe")
@Name(name = "Multicharts loader")
@Category(name = "Loaders")
@License(text = "Starter + Pro")
@ShortDesc(text = "Loads Multicharts reports")
@PluginImplementation
public class MultichartsLoader extends EAALoaderClass {

    public final static Logger Log = LoggerFactory.getLogger("MultichartsLoader");

    @Override
    public void init() {
        super.init();
        // Runs after super.init() so this loader's setting, commission and swap not added to PL,
        // is what remains in effect.
        advancedLoadSettings.setAddCommSwapToPL(false);
    }


    @Override
    public String[] getFileExtensions() {
        // Extensions are given without a leading dot.
        return new String[]{"xls", "xlsx"};
    }

    @Override
    public SQResultsGroup load(String fileName, LoadCache loadCache) throws Exception {

        Workbook workbook = null;
        try {

            if (progressBar != null) progressBar.printTask("Loading file.");
            File reportFile = new File(fileName);

            // A workbook stored under this key is reused instead of reading the file again;
            // otherwise the file is opened with no password and read-only, then stored for later
            // loads.
            if (loadCache != null && loadCache.containsKey("ms_excel_xlsx")) {
                workbook = (Workbook) loadCache.get("ms_excel_xlsx");
            } else {

                workbook =
                        WorkbookFactory.create(reportFile, null, true);

                if (loadCache != null)
                    loadCache.put("ms_excel_xlsx", workbook);
            }

            SQResultsGroup resultsGroup = new SQResultsGroup();
            resultsGroup.set("SourceType", "Multicharts");
            resultsGroup.set("StrategyName", SQUtils.stripExtension(reportFile.getName()));

            if (progressBar != null) progressBar.printTask("Recognizing settings.");

            MultichartsSettingsLoader settingsLoader = new MultichartsSettingsLoader();
            // Sheet indexes are zero-based, so 4 is the fifth sheet.
            SQSettings settings = settingsLoader.load(workbook.getSheetAt(4));

            if (progressBar != null) progressBar.printTask("Recognizing orders.");

            // The symbol name comes from the parsed settings, with "?" passed as the fallback; it
            // also tags every order and keys the result.
            String symName = MultiLanguageConstants.getInstance().getSettingValue("Symbol Name", settings, "?");

            MultichartsOrdersLoader ordersLoader = new MultichartsOrdersLoader();
            SQOrderList orders = ordersLoader.loadOrders(workbook.getSheetAt(1), symName, progressBar);

            // Guards the get(0) and get(size - 1) calls below, which would fail on an empty list.
            if (orders.isEmpty()) {
                throw new Exception("No orders found!");
            }

            // The range spans the first order's open time to the last order's close time, so it
            // relies on the sheet listing trades in time order.
            settings.set("DateFrom", new SQTime(orders.get(0).OpenTime));
            settings.set("DateTo", new SQTime(orders.get(orders.size() - 1).CloseTime));

            // A value that Double.valueOf cannot parse, such as "10,000", raises an exception and
            // falls back to 10000.0.
            try {
                settings.set("InitialDeposit", Double.valueOf(MultiLanguageConstants.getInstance().getSettingValue("Initial Capital", settings, "10000")));
            } catch (Exception ex) {
                settings.set("InitialDeposit", 10000.0);
            }


            //recognize symbol info
            SymbolsTable symbolsTable = new SymbolsTable();
            resultsGroup.setSymbolsTable(symbolsTable);

            // Recognition may return null; the outcome is only logged below and does not stop the
            // load.
            SymbolInfo symInfo = symbolsTable.recognizeSymbolInfo(symName, orders, "Multicharts");
            symbolsTable.addToSymbolInfo(symName, symInfo);

            if (symInfo != null)
                Log.debug("Symbol Info recognized for '" + symName + "' : Point value: " + symInfo.pointValue + ", Tick size:" + symInfo.tickSize);
            else
                Log.debug("Symbol Info not recognized for '" + symName + "'");

            SQResult result = new SQResult();
            result.setSettings(settings);
            result.setOrders(orders);

            resultsGroup.addResult(symName, result);

            return resultsGroup;

        } catch (Exception ex) {
            // Logged, then rethrown unchanged.
            Log.error("Exc.", ex);
            throw ex;
        } catch (NoClassDefFoundError p) {
            Log.error("Exc.", p);
            throw new Exception("NoClassDefFoundError: " + p.getMessage());
        } finally {

            // Runs on every exit path, both after a successful return and after an exception.
            if (workbook != null)
                workbook.close();
        }
    }

    public void changeEvent(String message, Object eventChanger) {

    }

    public String registerForChangeEvents() {
        // Returning null registers for no change events.
        return null;
    }

    public String getProduct() {
        return "EAA";
    }

    public int getPreferredPosition() {
        return 0;
    }

    public void manageMenuToolbar(JMenuBar menuBar, JToolBar toolBar) {

    }

    /**
     * Stays null until setProgressBar is called; every use in load checks for null first.
     */
    private LoaderProgress progressBar = null;

    @Override
    public void setProgressBar(LoaderProgress progress) {
        this.progressBar = progress;
    }
}
