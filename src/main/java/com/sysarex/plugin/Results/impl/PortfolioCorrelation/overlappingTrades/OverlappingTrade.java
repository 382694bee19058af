/*
 * Holds the open and close times of both orders in one overlapping pair, plus how long they
 * overlap.
 */
package com.sysarex.plugin.Results.impl.PortfolioCorrelation.overlappingTrades;

/**
 * Information about one overlapping trade between two strategies
 */
public class OverlappingTrade {

    public long from1;
    public long to1;
    public long from2;
    public long to2;
    /**
     * This is the formatted overlap length, not a point in time.
     */
    public String time;

    public OverlappingTrade(long from1, long to1, long from2, long to2, String duration) {
        this.from1 = from1;
        this.to1 = to1;
        this.from2 = from2;
        this.to2 = to2;
        time = duration;
    }
}
