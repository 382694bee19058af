/*
 * Scores trading results by one portfolio statistic or by a weighted mix of several, giving a
 * fitness between 0 and 1. initFitnessFromXml, or the one-argument constructor, sets the column
 * name, which is either a single databank column or "Weighted"; it must be set before any method
 * that reads it. computeFitness looks up each column, reads its "Portfolio" value, maps it into
 * the fitness range, clamps it and can scale it down by trade count. The same column name and goal
 * list drive the fitness type, the metric list and the used stat values. A lazily built Jetty
 * context serves the options list.
 */
package com.sysarex.plugin.FitnessMethod.impl.ExistingPortfolio;

import com.sysarex.lib.language.L;
import com.sysarex.lib.XMLUtil;
import com.sysarex.lib.snippets.NonexistingCustomClassException;
import com.sysarex.plugin.annotations.Category;
import com.sysarex.pluginlib.annotations.HideDatabankChoice;
import com.sysarex.plugin.annotations.License;
import com.sysarex.plugin.annotations.Name;
import com.sysarex.plugin.annotations.ShortDesc;
import com.sysarex.tradinglib.DatabankColumn;
import com.sysarex.tradinglib.ResultsGroup;
import com.sysarex.tradinglib.SQStats;
import com.sysarex.tradinglib.databank.DatabankColumns;
import com.sysarex.tradinglib.fitnessfunction.IFitnessFunction;
import com.sysarex.tradinglib.optimization.MetricForFitness;
import com.sysarex.tradinglib.results.stats.StatsComputer;
import com.sysarex.tradinglib.servlet.IServletPlugin;

import java.util.ArrayList;

import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.annotations.meta.Author;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Author(name = "Alex Example")
@Name(name = "Fitness Function ExistingPortfolio plugin")
@Category(name = "FitnessFunction")
@License(text = "")
@ShortDesc(text = "Short description")
@HideDatabankChoice
@PluginImplementation
public class FitnessExistingPortfolio implements IFitnessFunction , IServletPlugin {

    public static final Logger Log = LoggerFactory.getLogger(FitnessExistingPortfolio.class);
    private ServletContextHandler dataContext;        

    /**
     * Stays null until initFitnessFromXml or the one-argument constructor sets it, and most
     * methods call equals on it.
     */
    private String databankColumnName = null;
    /**
     * Filled only by initFitnessFromXml, and holds only goals marked used whose column lookup
     * succeeded.
     */
    private ArrayList<Goal> weightedGoals = new  ArrayList<Goal>();
    
    public FitnessExistingPortfolio() {
    }

    public FitnessExistingPortfolio(String databankColumnName) {
    	this.databankColumnName = databankColumnName;
    }

    
    public String getProduct() {
        return "SQUANTAlgoWizardBACKTESTNODEAlgoWizardStandalone";
    }

    public int getPreferredPosition() {
        return 211;
    }

    public void initPlugin() throws Exception {
    }    
    
    @Override
    public double computeFitness(ResultsGroup results, byte direction, byte sampleType) throws Exception {    	
    	return computeFitness(results, direction, sampleType, true);
    }
    
    @Override
    public double computeFitness(ResultsGroup results, byte direction, byte sampleType, boolean useRatioByTrades) throws Exception {    	
    	// In "Weighted" mode the goals are combined. Any other value is treated as the name of a
    	// single column.
    	if( databankColumnName.equals("Weighted") ) {
    		double fitness = computeWeightedFitness(results, direction, sampleType, useRatioByTrades);
    		// A weighted result of exactly 0 falls back to the NetProfit score. This also covers
    		// an empty goal list, where the sum stays 0.
    		if( fitness==0 ) {
    			return getFitnessValue(results, direction, sampleType, "NetProfit", 0.0, (byte) 0, useRatioByTrades);
    		} else {
    			return fitness;
    		}
    	} else {         
    		return getFitnessValue(results, direction, sampleType, databankColumnName, 0.0, (byte) 0, useRatioByTrades);
    	}
    }    
    
    private double getFitnessValue(ResultsGroup results, byte direction, byte sampleType, String 
    		databankColumnName, double target, byte valueType, boolean useRatioByTrades) throws Exception{
    	DatabankColumn c = (DatabankColumn) DatabankColumns.get().findClassByName(databankColumnName);                        
    	// Reads the raw statistic of the "Portfolio" result for the given direction and sample
    	// type.
    	double val = c.getNumericValue(results, "Portfolio", direction, (byte) 10, sampleType);		
    	double fitness = c.transformToFitnessRange(val, target, valueType);
		// The clamp keeps each score in [0,1], so a sum over normalized weights also stays in
		// [0,1].
		if( fitness<0 ) fitness = 0;
		if( fitness>1.0) fitness = 1.0;  
		
    	if( !useRatioByTrades )
    		return fitness;
    	
		// When no stats exist, trades stays 0 and the strongest factor, 0.3, applies.
		SQStats stats = results.portfolio().statsOrNull((byte) 0, (byte) 10, sampleType);
		int trades = 0;
		if( stats!=null ) 
			trades = stats.getInt("NumberOfTrades");
		// Example: a fitness of 0.8 with 45 trades becomes 0.8*0.6=0.48. At 150 trades or more the
		// fitness is left unchanged.
		if( trades<20 )
			fitness *= 0.3;
		else if( trades<30)
			fitness *= 0.4;
		else if( trades<50)
			fitness *= 0.6;
		else if( trades<70)
			fitness *= 0.8;
		else if( trades<100)
			fitness *= 0.85;
		else if( trades<150)
			fitness *= 0.9;  
    	
    	return fitness;
    }
    
    private double computeWeightedFitness(ResultsGroup results, byte direction, byte sampleType, boolean useRatioByTrades) throws Exception{
	    // Only used goals count toward the total, so their weights are normalized among
	    // themselves.
	    float totalWeight = 0;
	    for(int i=0; i<weightedGoals.size(); i++){
	        if( weightedGoals.get(i).use )
	        	totalWeight += weightedGoals.get(i).weight;
	    } 	    
	    float weightedFitness = 0;	        	    
	    for(int i=0; i<weightedGoals.size(); i++){
	    	Goal goal = weightedGoals.get(i);
	        if( goal.use ) {
	        	double rankingFitness = getFitnessValue(results, direction, sampleType, goal.statsValueName, 
	        			goal.target, goal.valueType, useRatioByTrades);	        	
	        	// Example: weights 2 and 1 with scores 0.9 and 0.3 give (2/3)*0.9+(1/3)*0.3=0.7.
	        	// The sum is kept in a float, so small rounding is possible.
	        	weightedFitness += (goal.weight/totalWeight) * rankingFitness;
	        }
	    }	       
	    return weightedFitness;        
    }       
    
    @Override
    public void initFitnessFromXml(Element elSettings){
    	// Clearing first means a repeated call replaces the goals instead of adding to them.
    	weightedGoals.clear();    	
    	
    	Element elRanking = elSettings.getChild("Ranking");
    	
    	// The Ranking element's "type" attribute selects either a column name or "Weighted".
    	databankColumnName = elRanking.getAttributeValue("type");
    	
        for(Element elGoal : elRanking.getChildren("Goal") ){            
        	Goal goal = new Goal();
            String use = elGoal.getAttributeValue("use");
            // "true" is matched case-sensitively and "1" also counts; any other value marks the
            // goal unused.
            goal.use = use.equals("true") || use.equalsIgnoreCase("1");
            goal.statsValueName = elGoal.getAttributeValue("type");
            // When an attribute is absent, the defaults passed here apply: weight 1.0, valueType 0
            // and target 0.0.
            goal.weight = XMLUtil.getDoubleAttr(elGoal, "weight", 1.0);
            goal.valueType = XMLUtil.getByteAttr(elGoal, "valueType", (byte) 0);
            goal.target = XMLUtil.getDoubleAttr(elGoal, "target", 0.0);
                    
            try {
                // Unused goals are never stored. A used goal whose column lookup throws is logged
                // and skipped, so later methods see only resolvable goals.
                if( goal.use ) {
                    //check if StatValue exists, fail with exception if not
                    DatabankColumn c = (DatabankColumn) DatabankColumns.get().findClassByName(goal.statsValueName);
                    
                    weightedGoals.add(goal);
                }
            } catch (Exception e) {            	
            	Log.error("Ranking Criterium SKIPPED. Reason: ", e);
            }
        }                    	
    }    
    
    
    
    public Handler getHandler() {
        // The context is created on the first call and then reused. Clones share this same
        // instance.
        if (dataContext == null) {
            dataContext = new ServletContextHandler(ServletContextHandler.SESSIONS);
            dataContext.setContextPath("/fitnessExistingPortfolio/");
            dataContext.addServlet(new ServletHolder(new FitnessExistingPortfolioServlet()), "/*");
        }
        return dataContext;
    }    
    
    
    /**
     * One weighted criterion: the column name, its weight, and the target and valueType passed to
     * transformToFitnessRange.
     */
    private class Goal{    	    		
		public byte valueType;
		public boolean use;
		public String statsValueName;
		public double weight;
		public double target;
    }
    
    
    @Override
    public byte getFitnessType() throws Exception{
    	// Weighted mode reports type 1. Otherwise the type is the selected column's own valueType.
    	if(databankColumnName.equals("Weighted"))
    		return 1;
    	else
    		return ((DatabankColumn)DatabankColumns.get().findClassByName(databankColumnName)).valueType;
    }
    
    @Override
    public String getFitnessKey(){
        return "ExistingPortfolio";
    }

    @Override
    public String getFitnessName(){
        return L.tsq("Existing portfolio");
    }        
            
    @Override
    public String getFitnessDatabankColumnName(){
        return databankColumnName;
    }            
    
    @Override
    public ArrayList<DatabankColumn> getUsedStatValues() throws NonexistingCustomClassException{
    	ArrayList<DatabankColumn> columnsUsed = new ArrayList<DatabankColumn>();
    	// Gathers the single column or every used goal's column, then expands the list through
    	// StatsComputer with the stat values those columns depend on.
    	if( !databankColumnName.equals("Weighted") ){
            columnsUsed.add((DatabankColumn) DatabankColumns.get().findClassByName(databankColumnName));
    	} else {
    		for(int i=0; i<weightedGoals.size(); i++) {
    			Goal goal = weightedGoals.get(i);
    			if( goal.use )
    				columnsUsed.add((DatabankColumn) DatabankColumns.get().findClassByName(goal.statsValueName));
    		}
    	}
    	return StatsComputer.getAllDependentStatValues(columnsUsed);        
    }    
    
    public String printWeightedGoals(){
        String goals ="";
        // Joins the names of used goals with ", ", adding the separator after any entry that is
        // not at the last index of the list.
        for(int i=0; i<weightedGoals.size(); i++){
        	Goal goal = weightedGoals.get(i);
            if( goal.use ){
                goals += weightedGoals.get(i).statsValueName;
                if( i<weightedGoals.size()-1 )
                    goals += ", ";
            }
        }
        return goals;
    }            
	
    @Override
    public ArrayList<MetricForFitness> getMetricsForFitness(){
        ArrayList<MetricForFitness> metrics = new ArrayList<MetricForFitness>();
        
        // Weighted mode lists each used goal's own settings. Single-column mode yields one metric
        // with weight 1.0, valueType 1 and target 0.0.
        if( databankColumnName.equals("Weighted") ){
        	for(int i=0; i<weightedGoals.size(); i++) {
        		Goal goal = weightedGoals.get(i);
        		if( goal.use ) {
                    MetricForFitness m = new MetricForFitness();
                    m.metric = weightedGoals.get(i).statsValueName;
                    m.weight = weightedGoals.get(i).weight;
                    m.valueType = weightedGoals.get(i).valueType;
                    m.target = weightedGoals.get(i).target;
                    metrics.add(m);	
        		}
            }            
        } else {
            MetricForFitness m = new MetricForFitness();
            m.metric = databankColumnName;
            m.weight = 1.0;
            m.valueType = 1;
            m.target = 0.0;
            metrics.add(m);
        }

        return metrics;
    }               
    
	@Override
	public double getMetricValue(ResultsGroup results, byte direction, byte sampleType, String databankColumnName)
			throws Exception {
    	// Returns the raw portfolio value, with no range transform, clamp or trade-count scaling.
    	DatabankColumn c = (DatabankColumn) DatabankColumns.get().findClassByName(databankColumnName);                        
    	double val = c.getNumericValue(results, "Portfolio", direction, (byte) 10, sampleType);		
    	return val;
	}
    

    @Override
    public IFitnessFunction clone() {
        // The column name is copied and the goals are deep-copied, so editing one instance's goals
        // leaves the other's unchanged. The servlet context is shared.
        FitnessExistingPortfolio obj = new FitnessExistingPortfolio();
        
        obj.dataContext = this.dataContext;
        obj.databankColumnName = this.databankColumnName;
        obj.weightedGoals = this.cloneGoals();

        return obj;
    }    
    
    /**
     * Copies each goal field by field into new Goal objects, keeping their order.
     */
    private ArrayList<Goal> cloneGoals(){
    	ArrayList<Goal> newWeightedGoals = new  ArrayList<Goal>();
		for(int i=0; i<weightedGoals.size(); i++) {	
			Goal g = weightedGoals.get(i);
			Goal gNew = new Goal();
			gNew.valueType = g.valueType;
			gNew.use = g.use;
			gNew.statsValueName = g.statsValueName;
			gNew.weight = g.weight;
			gNew.target = g.target;
			newWeightedGoals.add(gNew);
		}
    	return newWeightedGoals;
    }

    
}
