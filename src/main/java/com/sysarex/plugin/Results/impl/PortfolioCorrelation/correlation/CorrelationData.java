package com.sysarex.plugin.Results.impl.PortfolioCorrelation.correlation;

public class CorrelationData {
    public String symbol1;
    public String symbol2;
    public String period;
    public double value1;
    public double value2;
    public CorrelationData(String symbol1, String symbol2, String period, double value1, double value2) {
        this.symbol1 = symbol1;
        this.symbol2 = symbol2;
        this.period = period;
        this.value1 = value1;
        this.value2 = value2;
    }
}
