/*
 * Lists Binance USDT-M futures symbols, looks up a symbol's tick size and listing date from the
 * exchangeInfo endpoint, and downloads klines into the inherited data merger. The constructor
 * starts a background fetch of the symbol list so that later getSymbols calls can return the
 * cached array. download walks forward from a start time in request windows capped by bar count
 * and by days. It parses each kline array with a streaming parser, queues the bars, then moves
 * past the last bar received. Symbol info lookups use a separate cached copy of the raw
 * exchangeInfo response.
 */
package com.sysarex.plugin.CryptoExchange.impl.BinanceUsdtM;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.sysarex.datalib.TimeframeManager;
import com.sysarex.datalib.data.io.VersatileData;
import com.sysarex.lib.L;
import com.sysarex.lib.SQTime;
import com.sysarex.pluginlib.annotations.Category;
import com.sysarex.pluginlib.annotations.License;
import com.sysarex.pluginlib.annotations.Name;
import com.sysarex.pluginlib.annotations.ShortDesc;
import com.sysarex.tradinglib.exchange.Exchange;
import com.sysarex.tradinglib.exchange.IExchange;
import com.sysarex.tradinglib.exchange.SymbolInfo;
import com.sysarex.tradinglib.historyData.HttpApacheManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import net.xeoh.plugins.base.annotations.PluginImplementation;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONObject;

@Name(name = "BinanceUsdtM")
@Category(name = "Server Extension")
@License(text = "")
@ShortDesc(text = "Server API for managing Binance Usd-M data")
@PluginImplementation
public class CryptoExchangeBinanceUsdtMPlugin extends Exchange {
    
    /**
     * Sent as the limit query parameter and also used to size each request window in download.
     */
    private static final long MAX_BARS_PER_REQUEST = 1500;
    /**
     * Caps the window for long timeframes; for D1, 1500 days would exceed this, so the window
     * becomes 200 days.
     */
    private static final long MAX_RANGE_MS = Duration.ofDays(200).toMillis();
    /**
     * Raw exchangeInfo text for getSymbolInfo, fetched once by the synchronized getter and then
     * reused.
     */
    private String exchangeInfo;
    /**
     * Stays null until a getSymbols call completes, so a failed fetch leaves it null and the next
     * call tries again.
     */
    private JSONArray availableSymbols = null;
   
    public CryptoExchangeBinanceUsdtMPlugin() {
        // Errors from this prefetch are swallowed, so construction never fails because of the
        // network.
        new Thread() {
            @Override
            public void run() {
                try {
                    getSymbols();
                } catch (Exception e) {
                	// ignore
                }
            }
        }.start();
    }
    
    @Override
    public String getName() {
        return "Binance USDT-M";
    }
    
    @Override
    public JSONArray getSymbols() throws Exception {
        if (availableSymbols != null) {
            return availableSymbols;
        } else {
            JSONArray symbols = new JSONArray();
            String exchangeInfo = new String(HttpApacheManager.getInstance().getData("https://fapi.binance.com/fapi/v1/exchangeInfo"), StandardCharsets.UTF_8);
            JSONArray symbolsArray = new JSONObject(exchangeInfo).getJSONArray("symbols");
            for (int i = 0; i < symbolsArray.length(); i++) {
                String symbol = symbolsArray.getJSONObject(i).getString("symbol");
                // Drops any symbol containing a character at or above code 128.
                if (symbol.chars().allMatch(c -> c < 128)) { // keep only ASCII symbols
                    symbols.put(symbol);
                }
            }
            
            availableSymbols = symbols;
            return availableSymbols;
        }
    }
    
    @Override
    public IExchange clone() {
        // The copy starts with empty caches and launches its own prefetch thread.
        return new CryptoExchangeBinanceUsdtMPlugin();
    }
    
    private String getStartEndParams(long startTime, long endTime) {
        // When the window would end at or after the present, only startTime is sent, leaving the
        // request open-ended.
        if (endTime >= System.currentTimeMillis()) { // dont enter endTime for current time!
            return "startTime=" + startTime;
        } else {
            return "startTime=" + startTime + "&endTime=" + endTime;    
        }
    }

    @Override
    public void download() throws Exception {

        long timeframeMillis = TimeframeManager.getMillis(dataInfo.timeframe); 
        String timeframe = convertTimeframe(dataInfo.timeframe);
        int j = 0;
        
        // A positive dateFrom from the import settings wins; otherwise the symbol's onboard date
        // from exchangeInfo is used.
        long fromTime = importInfo.dateFrom > 0 ? importInfo.dateFrom : getSymbolInfo(dataInfo.uSymbol).getDateFrom();
        fromTime = dataMerger.checkDate(fromTime);
        VersatileData tmpData;
        
        // For M1, 1500 × 60,000 ms = 90,000,000 ms (25 hours), which is under 200 days, so 25
        // hours is used.
        long rangeMS = Math.min(MAX_BARS_PER_REQUEST * timeframeMillis, MAX_RANGE_MS);
        
        JsonFactory factory = new JsonFactory();
        
        // Also left early when a response yields no bars.
        while (fromTime <= importInfo.dateTo) {
            String requestUrl = "https://fapi.binance.com/fapi/v1/klines?symbol=" + dataInfo.uSymbol + "&interval=" + timeframe + "&limit="+MAX_BARS_PER_REQUEST+"&" + getStartEndParams(fromTime, fromTime + rangeMS);
        
            long registeredDays = dataMerger.getPerformedDays();
            long startTime = System.currentTimeMillis();

            // fromTime is in milliseconds and is passed here in seconds.
            dataMerger.register(0, fromTime / 1000);
            dataMerger.reset(1);
            
            // download data
            String initialData = doDownload(requestUrl);
            long fetchTime = System.currentTimeMillis() - startTime;
            
            JsonParser parser = factory.createParser(initialData);
            // Moves onto the outer array's START_ARRAY.
            parser.nextToken();
            
            tmpData = null;
            while (parser.currentToken() != null) {
                // Lands either on the next kline's START_ARRAY or on the outer END_ARRAY once the
                // response is used up.
                parser.nextToken();
                if (parser.currentToken() == JsonToken.END_ARRAY) {
                    break;
                }
                
                tmpData = parseData2(parser);
                
                // A bar past dateTo stops parsing; tmpData keeps that bar, so fromTime moves
                // beyond dateTo and the outer loop ends too.
                if (tmpData.time > importInfo.dateTo) {
                    break;
                }
                dataMerger.storeToQueue(0, tmpData);
                parser.nextToken(); // this is needed to fetch END_ARRAY symbol after each datapoint, 
                // then I call nextToken and array starts from the beginning
            }
            
            // An empty response means no data remains from fromTime onward, so the download stops.
            if (tmpData == null) {
                break;
            }
            
            dataMerger.tryToSaveQueue(fromTime);
            
            // set new startTime for next iteration
            fromTime = tmpData.time + timeframeMillis;
            checkPaused();
        
            if (canceled) {
                // On cancel, dateTo is cut to the end of the current day so the loop finishes that
                // day and stops; the stopping flag keeps this from happening more than once.
                if (!stopping) {
                    importInfo.dateTo = SQTime.correctDayEnd(fromTime);        
                    stopping = true;
                }                
            }
            
            evaluateSpeed(startTime, registeredDays, initialData.getBytes().length, fetchTime);
            
            // every 25 iterations do 2s pause
            j++;
            // After every 25 requests the loop waits 2 s before continuing.
            if (j % 25 == 0) {
                Thread.sleep(2000); // sleep 2s            
            }
            
            // Only done when the merger has a reader attached.
            if (dataMerger.getReader() != null) {
                dataMerger.readTill(fromTime, false);
            }
        }
    }
    
    /**
     * Assumes each kline is a flat array of twelve scalars: the open time as a number, then price
     * and volume fields as strings. If one of those fields is not a string, nextTextValue returns
     * null and Double.valueOf fails. The six trailing nextToken calls step over the remaining six
     * fields, leaving the parser on the last element so the caller's next call reaches the kline's
     * END_ARRAY.
     */
    private VersatileData parseData2(JsonParser parser) throws IOException {
        VersatileData data = new VersatileData();
        
        data.time = parser.nextLongValue(-1);
        data.open = Double.valueOf(parser.nextTextValue());
        data.high = Double.valueOf(parser.nextTextValue());
        data.low = Double.valueOf(parser.nextTextValue());
        data.close = Double.valueOf(parser.nextTextValue());
        data.volume = Double.valueOf(parser.nextTextValue());
        // from here on skip all
        parser.nextToken();
        parser.nextToken();
        parser.nextToken();
        parser.nextToken();
        parser.nextToken();
        parser.nextToken();
        
        return data;
    }
    
    private VersatileData parseData(JSONArray data) {
        VersatileData versatileData = new VersatileData();
    
        versatileData.time = data.getLong(0);
        versatileData.open = data.getDouble(1);
        versatileData.high = data.getDouble(2);
        versatileData.low = data.getDouble(3);
        versatileData.close = data.getDouble(4);
        versatileData.volume = data.getDouble(5);
    
        return versatileData;
    }

    /**
     * The codes use the letter-plus-count form that convertTimeframe accepts.
     */
    @Override
    public JSONArray availableTimeframes() {
        // returns timeframes supported by the exchange
        return new JSONArray()
                .put("M1")
                .put("M3")
                .put("M5")
                .put("M15")
                .put("M30")
                .put("H1")
                .put("H2")
                .put("H4")
                .put("H6")
                .put("H8")
                .put("H12")
                .put("D1");
    }
    
    /**
     * The first character picks the unit and the rest must be an integer: "H12" gives "12h" and
     * "M5" gives "5m". A bare "M" fails because the count is empty, and an unknown prefix such as
     * "W1" throws.
     */
    public String convertTimeframe(String timeframe) throws Exception {
        
        // convert M1 => 1m; H4 => 4h; D1 => 1d
        
        String units = timeframe.substring(0, 1);
        int unitsCount = 0;
        
        try {
            unitsCount = Integer.parseInt(timeframe.substring(1));
        } catch (Exception e) {
            throw new Exception(L.t("Invalid timeframe format. Cannot parse time units count.", true));
        }
    
        switch (units) {
            case "M": return unitsCount + "m";
            case "H": return unitsCount + "h";
            case "D": return unitsCount + "d";
            default: throw new Exception(L.t("Invalid timeframe format. Prefix '%s' not recognized.", units));                        
        }
    }

    @Override
    public boolean checkSymbolExists(String symbol) {
        return true; // symbol existence is not checked
    }
    
    /**
     * Synchronized so that concurrent first calls fetch the response only once and then share it.
     */
    private synchronized String getExchangeInfo() throws ClientProtocolException, IOException {
        if (this.exchangeInfo != null) {
            return exchangeInfo;
        }
        
        this.exchangeInfo = new String(HttpApacheManager.getInstance().getData("https://fapi.binance.com/fapi/v1/exchangeInfo"));
        return this.exchangeInfo;
    }

    @Override
    public SymbolInfo getSymbolInfo(String symbol) {
        String exchangeInfo;
        try {
            exchangeInfo = getExchangeInfo();
        } catch (IOException e) {
            // Wrapped as unchecked because getSymbolInfo cannot declare IOException.
            throw new RuntimeException("Error while fetching symbol info", e);
        }
        JSONArray allSymbols = new JSONObject(exchangeInfo).getJSONArray("symbols");
        // Parses the cached text again on every lookup.
        return findSymbolInfo(allSymbols, symbol);
    }
    
    private SymbolInfo findSymbolInfo(JSONArray symbols, String symbol) {
        SymbolInfo info = new SymbolInfo();
        
        for (int i = 0; i < symbols.length(); i++) {
            JSONObject s = symbols.getJSONObject(i);
            String symb = s.getString("symbol");
            // The first exact, case-sensitive match is used; with no match, an unfilled SymbolInfo
            // is returned.
            if (symbol.equals(symb)) {
                fillSymbolInfo(info, s);
                break;
            }
        }
        
        return info;
    }
    
    private void fillSymbolInfo(SymbolInfo info, JSONObject symbol) {
        JSONArray filters = symbol.getJSONArray("filters");
        for (int i = 0; i < filters.length(); i++) {
            JSONObject filter = filters.getJSONObject(i);
            // The PRICE_FILTER tickSize string, for example "0.10", becomes 0.1 and is used for
            // both the tick size and the tick step.
            if ("PRICE_FILTER".equalsIgnoreCase(filter.getString("filterType"))) {
                info.setTickSize(Double.valueOf(filter.getString("tickSize")));
                info.setTickStep(info.getTickSize());
            }
        }

        // The listing time in milliseconds; download uses it as the default start.
        info.setDateFrom(symbol.getLong("onboardDate"));
    }

}
