package com.sysarex.plugin.Results.impl.PortfolioCorrelation.correlation;

import java.util.ArrayList;

public class CorrelationResult {
    public String symbol1;
    public String symbol2;
    public double value = 0;
    String of;
    String by;
    public int dataType;
    public boolean allowNegativeCorrelation = false;
    public ArrayList<CorrelationData> data = new ArrayList<>();
    public boolean selected = false;

    public CorrelationResult(String symbol1, String symbol2, int dataType, boolean allowNegativeCorrelation, String of, String by) {
        this.symbol1 = symbol1;
        this.symbol2 = symbol2;
        this.dataType = dataType;
        this.allowNegativeCorrelation = allowNegativeCorrelation;
        this.of = of;
        this.by = by;
    }   
}
