/*
 * Compares every order in one list with every order in the other and records each pair whose
 * open-to-close intervals intersect, with the formatted length of the shared interval. Both lists
 * are cleared afterwards, even when an exception is thrown.
 */
package com.sysarex.plugin.Results.impl.PortfolioCorrelation.overlappingTrades;

import com.sysarex.lib.SQTime;
import com.sysarex.tradinglib.Order;
import com.sysarex.tradinglib.OrdersList;
import com.sysarex.tradinglib.ResultsGroup;

/**
 * Main class that computes overlapping trades
 */
public class OverlappingTrades {

    public OverlappingResult compute(ResultsGroup rg, String key1, String key2, OrdersList o1, OrdersList o2) throws Exception {

        try {

            OverlappingResult result = new OverlappingResult(key1, key2);

            Order ord1, ord2;
            int count = 0;

            String val;
            String na = "N/A";

            for (int i1 = 0; i1 < o1.size(); i1++) {

                ord1 = o1.get(i1);

                for (int i2 = 0; i2 < o2.size(); i2++) {

                    ord2 = o2.get(i2);

                    // The test is strict, so orders that only touch do not count: one closing at
                    // 20 and the other opening at 20 is no overlap.
                    if (ord1.OpenTime < ord2.CloseTime && ord1.CloseTime > ord2.OpenTime) {

                        count++;

                        // from < to !!!

                        long from = ord1.OpenTime > ord2.OpenTime ? ord1.OpenTime : ord2.OpenTime;
                        long to = ord1.CloseTime < ord2.CloseTime ? ord1.CloseTime : ord2.CloseTime;;

                        // The shared span runs from the later open to the earlier close. It is
                        // divided by 1000 and cast to int before formatting, so opens 5000 and
                        // 8000 with closes 65000 and 70000 give 65000-8000 = 57000, which becomes
                        // 57.
                        val = SQTime.formatDateTime((int)((to - from)/1000));

                        result.data.add(new OverlappingTrade(ord1.OpenTime, ord1.CloseTime, ord2.OpenTime, ord2.CloseTime, val));
                    }
                }
            }

            result.count = count;

            return result;

        }
        finally {
            // Callers must not reuse either list after this call, because the finally block
            // empties both of them.
            o1.clear();
            o2.clear();
        }
    }
}
