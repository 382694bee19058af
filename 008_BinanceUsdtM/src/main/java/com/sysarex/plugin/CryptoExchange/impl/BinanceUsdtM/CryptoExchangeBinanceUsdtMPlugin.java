/*
 * Downloads USDT-M futures candle history from the Binance futures REST API into the inherited
 * data merger, and supplies the symbol list, timeframe codes and per-symbol tick size and listing
 * date from exchangeInfo. download() walks forward from a start date in capped windows,
 * stream-parses each page of klines with parseData2, queues and saves the bars, then resumes one
 * timeframe after the last bar. Both exchangeInfo-derived caches live per instance and are filled
 * on first use, and clone() hands out a fresh instance with empty caches.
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
     * Sent as the request limit and also used to size each time window as this many bars of the
     * current timeframe.
     */
    private static final long MAX_BARS_PER_REQUEST = 1500;
    /**
     * Caps the window for long timeframes: D1 gives 1500 days, cut to 200; M1 gives 1500 minutes
     * (25 hours) and is kept.
     */
    private static final long MAX_RANGE_MS = Duration.ofDays(200).toMillis();  // 200 days in milliseconds
    /**
     * Raw exchangeInfo text cached by getExchangeInfo; null until the first fetch and never
     * refreshed.
     */
    private String exchangeInfo;
    /**
     * Ticker list cached by getSymbols; null means it has not been fetched yet.
     */
    private JSONArray availableSymbols = null;

    @Override
    public String getName() {
        return "Binance USDT-M";
    }

    @Override
    public JSONArray getSymbols() throws Exception {
        if (availableSymbols != null) {
            return availableSymbols;
        }

        JSONArray symbols = new JSONArray();
        String response = new String(HttpApacheManager.getInstance().getData("https://fapi.binance.com/fapi/v1/exchangeInfo"), StandardCharsets.UTF_8);

        JSONObject obj = new JSONObject(response);
        JSONArray array = obj.getJSONArray("symbols");

        for (int i = 0; i < array.length(); i++) {
            String ticker = array.getJSONObject(i).getString("symbol");

            // Only tickers made entirely of characters below code 128 are listed.
            boolean isAscii = ticker.chars().allMatch(ch -> ch < 128);
            if (isAscii) {
                symbols.put(ticker);
            }
        }

        availableSymbols = symbols;
        return availableSymbols;
    }

    @Override
    public IExchange clone() {
        return new CryptoExchangeBinanceUsdtMPlugin();
    }

    private String getStartEndParams(long startTime, long endTime) {
        // When the window reaches now or later, endTime is left out so the server returns up to
        // the limit from startTime.
        if (endTime >= System.currentTimeMillis()) {
            return "startTime=" + startTime;
        } else {
            return "startTime=" + startTime + "&endTime=" + endTime;
        }
    }

    @Override
    public void download() throws Exception {
        long timeframeMs = TimeframeManager.getMillis(this.dataInfo.timeframe);
        String timeframe = this.convertTimeframe(this.dataInfo.timeframe);
        
        int idx = 0;
        // An import date above zero wins; otherwise the symbol's onboardDate from exchangeInfo is
        // the start, which checkDate may then move.
        long startTime = this.importInfo.dateFrom > 0 ? this.importInfo.dateFrom : this.getSymbolInfo(this.dataInfo.uSymbol).getDateFrom();
        startTime = this.dataMerger.checkDate(startTime);
        // For H1: 1500 × 3,600,000 = 5,400,000,000 ms (62.5 days), under the 200-day cap, so it is
        // used as is.
        long requestedRange = MAX_BARS_PER_REQUEST * timeframeMs; 
        long cappedRange = Math.min(requestedRange, MAX_RANGE_MS);
        JsonFactory jfactory = new JsonFactory();

        while (startTime <= this.importInfo.dateTo) {
            long endTime = startTime + cappedRange;
            String link = "https://fapi.binance.com/fapi/v1/klines" + "?" + "symbol=" + this.dataInfo.uSymbol + "&" + "interval=" + timeframe + "&" + "limit=" + MAX_BARS_PER_REQUEST + "&" + this.getStartEndParams(startTime, endTime);
            
            // Progress and clock are captured before the request so evaluateSpeed can measure this
            // cycle.
            final long startPerformed = this.dataMerger.getPerformedDays();
            final long startCycleTime = System.currentTimeMillis();

            dataMerger.register(0, startTime/1000);
            dataMerger.reset(1);

            String response = this.doDownload(link);

            long downloadedDuration = System.currentTimeMillis() - startCycleTime;
            
            JsonParser jParser = jfactory.createParser(response);

            // Moves onto the start of the outer array of klines.
            jParser.nextToken();

            VersatileData data = null;

            while (jParser.currentToken() != null) {
                // Lands on either the next kline's opening bracket or the outer array's end,
                // because the previous pass ended on the inner closing bracket.
                jParser.nextToken();
                if (jParser.currentToken() == JsonToken.END_ARRAY) {
                    break;
                }
                data = parseData2(jParser);
                // A bar after dateTo ends the page; data still holds it, so startTime moves past
                // dateTo and the outer loop stops.
                if (data.time > this.importInfo.dateTo){
                    break;
                }
                this.dataMerger.storeToQueue(0, data);
                // Steps onto the closing bracket of the kline parseData2 just read.
                jParser.nextToken();
            }
    
            // An empty page means no more bars, so the whole download ends here.
            if (data == null) {
                return;
            }
            
            this.dataMerger.tryToSaveQueue(startTime);
            // Resumes one bar after the last parsed one: an H1 bar at 1,000,000 ms gives a next
            // start of 4,600,000 ms.
            startTime = data.time + timeframeMs;

            this.checkPaused();

            // On cancel, dateTo is cut to the end of the day holding the new start; stopping makes
            // this happen once while the loop finishes that day.
            if (this.canceled && !this.stopping) {
                this.importInfo.dateTo = SQTime.correctDayEnd(startTime);
                this.stopping = true;
            }

            evaluateSpeed(
                startCycleTime,
                startPerformed,
                response.getBytes().length,
                downloadedDuration
            );

            // Every 25th request is followed by a two-second pause to slow the request rate.
            if(++idx % 25 == 0){
                Thread.sleep(2000);
            }
            
            // Only runs when the merger has a reader, reading it up to the new start time.
            if (this.dataMerger.getReader() != null) {
                this.dataMerger.readTill(startTime, false);
            }

        }
    }

    private VersatileData parseData2(JsonParser jParser) throws IOException {
        VersatileData data = new VersatileData();

        // Open time comes first as an integer; -1 is stored if the token is not one.
        data.time = jParser.nextLongValue(-1);
        // Prices and volume arrive as JSON strings, so each is read as text and converted.
        data.open = Double.valueOf(jParser.nextTextValue());
        data.high = Double.valueOf(jParser.nextTextValue());
        data.low = Double.valueOf(jParser.nextTextValue());
        data.close = Double.valueOf(jParser.nextTextValue());
        data.volume = Double.valueOf(jParser.nextTextValue());

        //skip trailing fields
        jParser.nextToken();
        // These six steps, with the one above, pass over the six fields after volume, leaving the
        // parser on the last field.
        jParser.nextToken();
        jParser.nextToken();
        jParser.nextToken();
        jParser.nextToken();
        jParser.nextToken();

        return data;
    }

    private VersatileData parseData(JSONArray jsonArray) {
        VersatileData data = new VersatileData();

        data.time = jsonArray.getLong(0);
        data.open = jsonArray.getDouble(1);
        data.high = jsonArray.getDouble(2);
        data.low = jsonArray.getDouble(3);
        data.close = jsonArray.getDouble(4);
        data.volume = jsonArray.getDouble(5);

        return data;
    }

    @Override
    public JSONArray availableTimeframes() {
        // Labels are a unit letter plus a count, the form convertTimeframe turns into API interval
        // codes.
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

    @Override
    public String convertTimeframe(String tf) throws Exception {

        // "H4" splits into prefix H and count 4 and returns "4h"; "M" alone fails parsing and
        // raises the units-count error.
        String prefix = tf.substring(0, 1);
        int count = 0;
        try {
            count = Integer.parseInt(tf.substring(1));
        } catch (Exception e) {
            throw new Exception(L.t("Invalid timeframe format. Cannot parse time units count.", true));
        }

        switch (prefix) {
            case "M":
                return count + "m";
            case "H":
                return count + "h";
            case "D":
                return count + "d";
            default:
                throw new Exception(L.t("Invalid timeframe format. Prefix '%s' not recognized.", prefix));
        }

    }

    @Override
    public boolean checkSymbolExists(String symbol) {
        // Accepts any symbol without looking it up.
        return true;
    }

    //start region Symbol info
    private synchronized String getExchangeInfo() throws ClientProtocolException, IOException {

        if (this.exchangeInfo != null) {
            return this.exchangeInfo;
        }

        this.exchangeInfo = new String(HttpApacheManager.getInstance().getData("https://fapi.binance.com/fapi/v1/exchangeInfo"));
        return this.exchangeInfo;
    }

    /**
     * Re-parses the whole cached text on each call; an IOException is rethrown unchecked.
     */
    public SymbolInfo getSymbolInfo(String symbol){
        String response;
        try {
            response = this.getExchangeInfo();
        } catch (IOException e) {
            throw new RuntimeException("Error while fetching symbol info", e);
        }

        JSONObject object = new JSONObject(response);
        JSONArray symbols = object.getJSONArray("symbols");
        return this.findSymbolInfo(symbols, symbol);
    }

    private SymbolInfo findSymbolInfo(JSONArray symbols, String symbol) {
        // An unmatched symbol returns this empty SymbolInfo with unset fields; only the first
        // match is used.
        SymbolInfo symbolInfo = new SymbolInfo();
        for (int i = 0; i < symbols.length(); i++) {
            JSONObject symbolJson = symbols.getJSONObject(i);
            if(symbol.equals(symbolJson.getString("symbol"))){
                fillSymbolInfo(symbolInfo, symbolJson);
                break;
            }
        }
        return symbolInfo;
    }

    private void fillSymbolInfo(SymbolInfo symbolInfo, JSONObject symbolJson) {

        JSONArray filtersArray = symbolJson.getJSONArray("filters");
        for (int i = 0; i < filtersArray.length(); i++) {
            JSONObject iFilter = filtersArray.getJSONObject(i);
            String filterType = iFilter.getString("filterType");
            if("PRICE_FILTER".equalsIgnoreCase(filterType)){
                // The PRICE_FILTER tick size string sets both tick size and tick step.
                symbolInfo.setTickSize(Double.valueOf(iFilter.getString("tickSize")));
                symbolInfo.setTickStep(symbolInfo.getTickSize());
            }
        }

        // Listing date that download uses as its default start.
        symbolInfo.setDateFrom(symbolJson.getLong("onboardDate"));

    }
    //end region
}
