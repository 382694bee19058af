/*
 * Supplies the shared finishing steps for loader plugins and leaves file loading to subclasses.
 * finishLoad may first rebuild the group by splitting the Portfolio orders into symbol/comment
 * keys. It then applies the load type by trimming results, stamps the commission/swap and
 * initial-deposit settings, and computes the stats. advancedLoadSettings is created only in init,
 * so getAdvancedLoadSettings returns null until init runs.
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

public abstract class EAALoaderClass implements EAALoaderPlugin
{
	public static final Logger Log= LoggerFactory.getLogger("EAALoaderClass");
	
	protected AdvancedLoadSettings advancedLoadSettings= null;
	/**
	 * Placeholder written into orders with a null or empty comment, so that those orders form
	 * their own group.
	 */
	private String EMPTY_COMMENT_TEXT= "[Empty comment]";
		
	public EAALoaderClass()
	{
		
	}
	
	/** Override this method to do any initialization if needed */
	public void init()
	{
		advancedLoadSettings= new AdvancedLoadSettings();
	}
	
	public EAALoaderAdvancedPanel getAdvancedPanel(SQResultsGroup result)
	{
		return new EAADefaultAdvancedPanel(result);
	}
	
	public boolean processException(Exception e)
	{
		return true;
	}

	@Override
	public SQResultsGroup finishLoad(SQResultsGroup strategyResults, AdvancedLoadSettings advancedLoadSettings) throws LoadException
	{
		if(advancedLoadSettings==null)
			throw new LoadException("AdvancedLoadSettings can never be null!");
		
		try 
		{
			// The order matters: recognition rebuilds the keys before processLoadType trims them.
			// For load type 1 the recognition step does nothing.
			processPortfolioRecognition(strategyResults, advancedLoadSettings);
			processLoadType(strategyResults, advancedLoadSettings);
			
			// other load stuff
			boolean addCommSwapToPL= advancedLoadSettings.getAddCommSwapToPL();
			for(String symbol: strategyResults.getResultKeysList())
			{
				SQResult sResult= strategyResults.getResult(symbol);
				sResult.getSettings().set("AddCommSwapToPL", addCommSwapToPL);
			}
			
			double initialDeposit= advancedLoadSettings.getInitialDeposit();
			// The deposit is set only on the Portfolio result.
			strategyResults.getResult("Portfolio").getSettings().set("InitialDeposit", initialDeposit);
			
			strategyResults.computeResultsStats();
						
			return strategyResults;
		}
		catch (LoadException e)
		{
			// A LoadException is logged and rethrown unchanged. Any other exception is logged and
			// wrapped in a LoadException.
			Log.error("Failed to load report. Exc: ", e);
			throw e;
		}
		catch (Exception e)
		{
			Log.error("Failed to load report. Exc: ", e);
			throw new LoadException("Failed to load report. Exc: "+e.getMessage(), e);
		}
		
		
	}
	
	/**
	 * Returns without changes unless the load type is portfolio, the comment bit (2) is set, and
	 * at least one order has a non-empty comment.
	 */
	private void processPortfolioRecognition(SQResultsGroup strategyResults, AdvancedLoadSettings advancedLoadSettings) throws Exception
	{		
		// single symbol load type
		if(advancedLoadSettings.getLoadType()==1)
		{
			return;
		}
			
		// bit 1 = recognized by symbol, bit 2 = recognized by comment
		int portfolioRecognition= advancedLoadSettings.getPortfolioRecognition();
		if((portfolioRecognition & 2)==0)
		{
			return;
		}
		
		SQOrderList completeOrdersList= strategyResults.getOrdersForResultKey("Portfolio");
		
		if(someCommentsExist(completeOrdersList)==false)
		{
			// comments dont exist, skip
			return;
		}
				
		// we have to reprocess data and split portfolio accordingly
		strategyResults.getResultKeysList();
		
		// we have to copy initial deposit
		SQSettings oldPortfolioSettings= strategyResults.getResult("Portfolio").getSettings();
		// Read before removeAllResults, which discards the old Portfolio result.
		double initialDeposit= oldPortfolioSettings.getDouble("InitialDeposit");
				
		strategyResults.removeAllResults();
				
		// for each order, create group based on portfolioRecognition and add orders
		HashSet<String> combinations= new HashSet<>();
		for(SQOrder order : completeOrdersList)
		{
			// Replace empty comment with placeholder string
			if(order.Comment==null || order.Comment.equalsIgnoreCase(""))
				order.Comment= this.EMPTY_COMMENT_TEXT;
						
			String key= "";
						
			// Example: symbol EURUSD and comment "A" give the key "EURUSD|A" with recognition 3,
			// and "A" with recognition 2.
			if((portfolioRecognition & 1)!=0)
				key+= order.Symbol+"|";				
			
			key+= order.Comment;
			
			combinations.add(key);
		}
		
	
		strategyResults.getSymbolsTable();
		
		ArrayList<String> keys= new ArrayList<>(combinations);
		// The aggregate Portfolio key is added only when there is more than one group. It is added
		// last, so its date range can use the minimum and maximum collected from the groups before
		// it.
		if(keys.size()>1)
			keys.add("Portfolio");
		
		String symbol;
		long smallestOpenTime= -1;
		long biggestCloseTime= -1;
		
		for(int idx=0; idx<keys.size(); idx++)
		{
			String key= keys.get(idx);
			String comment= "";
			SQOrderList orders;
						
			if(key.equals("Portfolio")==false)
			{
				if((portfolioRecognition & 1)!=0)
				{
					// The limit of 2 keeps any "|" inside the comment part.
					String[] subkeys= key.split("\\|", 2);
					symbol= subkeys[0];
					comment= subkeys[1];
				}
				else
				{
					symbol= null;
					comment= key;
				}
				
				orders= completeOrdersList.filterBySymbolAndComment(symbol, comment);	
			}			
			else
			{
				symbol= "Portfolio";
				// The Portfolio result is given null orders here.
				orders= null;
			}
			
			if(symbol==null)
			{
				// Under comment-only recognition, the comment serves as the Symbol setting.
				symbol= comment;
			}
						
			SQSettings settings= new SQSettings();
			settings.set("Symbol", symbol);
			settings.set("Timeframe", "unknown");
					
			if(key.equals("Portfolio")==true)
			{
				settings.set("DateFrom", new SQTime(smallestOpenTime));
				settings.set("DateTo", new SQTime(biggestCloseTime));
			}
			else
			{
				// The range runs from the first filtered order's open time to the last order's
				// close time.
				settings.set("DateFrom", new SQTime(orders.get(0).OpenTime));
				settings.set("DateTo", new SQTime(orders.get(orders.size()-1).CloseTime));
			
				// A value of -1 marks the time as not yet set.
				if(smallestOpenTime==-1 || (smallestOpenTime > orders.get(0).OpenTime))
					smallestOpenTime= orders.get(0).OpenTime;
				
				if(biggestCloseTime==-1 || (biggestCloseTime < orders.get(orders.size()-1).CloseTime))
					biggestCloseTime= orders.get(orders.size()-1).CloseTime;
			}
			
			
			settings.set("InitialDeposit", initialDeposit);
			
			SQResult result= new SQResult();
			result.setSettings(settings);
			result.setOrders(orders);
					
			strategyResults.addResult(key, result);
		}
	}
	
	/** Will return true if we have any comment other than empty/null..*/
	private boolean someCommentsExist(SQOrderList ordersList)
	{
		for(SQOrder o : ordersList)
		{
			if(o.Comment==null)
				continue;
			if(o.Comment.equalsIgnoreCase(""))
				continue;
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Acts only for load type 1. "AllAsOneSingleResult" merges everything into the Portfolio key.
	 * Any other symbol keeps just that key.
	 */
	private void processLoadType(SQResultsGroup strategyResults, AdvancedLoadSettings loadSettings) throws Exception
	{
		
		int loadType= loadSettings.getLoadType();
		// single symbol load type
		if(loadType==1)
		{		
			String symbolToLoad= loadSettings.getSymbol();
			if((symbolToLoad==null) || (symbolToLoad.equals("")))
				throw new LoadException("You have to specify a symbol!");
			
			if(symbolToLoad.equalsIgnoreCase("AllAsOneSingleResult"))
			{
				// A single key is already one result, so nothing is merged.
				if(strategyResults.getResultKeysList().size()==1)
					return;
				
				SQOrderList completeOrdersList= strategyResults.getOrdersForResultKey("Portfolio");
				SQResult portfolioResult= strategyResults.getResult("Portfolio");
				if(portfolioResult==null)
					throw new LoadException("Portfolio result empty (1)!");
				
				portfolioResult.setOrders(completeOrdersList);
				strategyResults.setResult("Portfolio", portfolioResult);
				strategyResults.removeAllResultsExcept("Portfolio");
				strategyResults.convertResultKeysListToPortfolio();
			}
			else
				strategyResults.removeAllResultsExcept(symbolToLoad);
			
			
		}
	}
	
	/**
	 * Returns null until init has run.
	 */
	@Override
	public AdvancedLoadSettings getAdvancedLoadSettings()
	{
		return this.advancedLoadSettings;
	}

}
