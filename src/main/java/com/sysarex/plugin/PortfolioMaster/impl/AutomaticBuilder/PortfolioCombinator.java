/*
 * Walks through every k-element combination of indexes 0..n-1 over the results list in ascending
 * lexicographic order and passes each one to computePortfolio. It stops early when the user
 * aborts.
 */
package com.sysarex.plugin.PortfolioMaster.impl.AutomaticBuilder;

import com.sysarex.lib.results.SQResultsGroup;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortfolioCombinator {
	public static final Logger Log = LoggerFactory.getLogger("PortfolioCombinator");

	PortfolioMasterComputer computer;
	List<SQResultsGroup> results;
	
	public PortfolioCombinator(PortfolioMasterComputer computer, List<SQResultsGroup> results) {
		this.computer = computer;
		this.results = results;
	}
	
	public void combination(int k) throws Exception
	{
		int i,r,n=results.size();

		if(k>n) throw new Exception("Invalid input, K > N");

		// The same array is overwritten for each combination, so a callee that keeps it must copy
		// it.
		int []arr=new int[k];

		for(i=0,r=0;i>=0;) {
			// Slot i may hold at most n-k+i so that the later slots still fit; for example, n=4
			// and k=2 yield {0,1},{0,2},{0,3},{1,2},{1,3},{2,3}.
			if(r<=(n+(i-k))) {
				arr[i]=r;

				if(i==k-1) {

					if( computer.userAbort)			// user abort
						return;
					
					computer.computePortfolio(arr);
			
					r++;
				}
				else {
					r=arr[i]+1;
					i++;
				}
			}
			else {
				i--;
				// When i reaches -1 this branch reads arr[0] rather than arr[-1], and the loop
				// then ends.
				if(i>0)
					r=arr[i]+1;
				else
					r=arr[0]+1;				
			}
		}
	}
	

	
}
