/*
 * Pairs every real order of the first list with every real order of the second and records each
 * pair whose time spans overlap, with the formatted overlap length, into an OverlappingResult
 * along with the match count. The finally block calls clear() on both input lists whether the scan
 * succeeds or throws.
 */
package com.sysarex.plugin.Results.impl.PortfolioCorrelation.overlappingTrades;

import com.sysarex.lib.SQTime;
import com.sysarex.tradinglib.Order;
import com.sysarex.tradinglib.OrdersList;
import com.sysarex.tradinglib.ResultsGroup;

public class OverlappingTrades 
{	
	public OverlappingTrades()
	{	
	}

	public OverlappingResult compute(ResultsGroup group, String name1, String name2, OrdersList orders1, OrdersList orders2) throws Exception
	{   		
		try
		{			
			OverlappingResult result = new OverlappingResult(name1, name2);	
						
			int count = 0;
			Order o1, o2;
			String time = "N/A";
	
			for(int i=0;i<orders1.size();i++)
			{
				o1 = orders1.get(i);
				if (o1.isRealOrder() == false) continue;
	
				for(int k=0;k<orders2.size();k++)
				{
					o2 = orders2.get(k);
	
					if (o2.isRealOrder())
					{
						// Strict comparisons, so trades that only touch are not counted: o1 open
						// 10, close 30 and o2 open 30, close 50 fail because 10 < 30 holds but 30
						// > 30 does not.
						if (o1.OpenTime < o2.CloseTime && o1.CloseTime > o2.OpenTime)
						{
							// the trades overlap between the later open and the earlier close
							long start = o1.OpenTime > o2.OpenTime ? o1.OpenTime : o2.OpenTime;
							long end = o1.CloseTime < o2.CloseTime ? o1.CloseTime : o2.CloseTime;
							
							// Example: o1 open 10000, close 50000 and o2 open 30000, close 80000
							// give start 30000 and end 50000, so 20 is passed to formatDateTime.
							time = SQTime.formatDateTime((int)((end-start)/1000));
							
							result.data.add(new OverlappingTrade(o1.OpenTime, o1.CloseTime, o2.OpenTime, o2.CloseTime, time));
							
							count++;
						}
					}
				}
			}
	
			result.count = count;
			return result;
		}
		finally
		{
			// Runs even when the loop throws, so callers cannot reuse either list after compute.
			orders1.clear();
			orders2.clear();
		}
	}    	
	
}
