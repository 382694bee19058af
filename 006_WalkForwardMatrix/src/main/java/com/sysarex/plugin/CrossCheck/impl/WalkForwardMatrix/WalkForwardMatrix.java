/*
 * Implements a walk-forward matrix cross check that plugs into the inherited walk-forward
 * cross-check machinery. readSettings reads the walk-forward options, the distribution and step
 * limits, the two parameter ranges and the acceptance conditions from the cross-check XML into the
 * inherited optimizationSettings and the local fields. prepareSettings then builds one settings
 * map per strategy: a single backtest chart, the strategy turned into sorted variables,
 * initialized optimization parameters, a fixed ReturnDDRatio fitness function and the cost values
 * copied from the main settings. readSettings must run before prepareSettings, because
 * paramTypesWFM is only filled after readWhatToParametrize has run. printSettings builds its text
 * summary straight from a config element and does not use the fields.
 */
package com.sysarex.plugin.CrossCheck.impl.WalkForwardMatrix;

import com.sysarex.lib.L;
import com.sysarex.lib.SettingsMap;
import com.sysarex.lib.ValuesMap;
import com.sysarex.lib.XMLUtil;
import com.sysarex.tradinglib.ChartSetup;
import com.sysarex.tradinglib.StrategyBase;
import com.sysarex.tradinglib.Variables;
import com.sysarex.tradinglib.conditions.Condition;
import com.sysarex.tradinglib.crosscheck.ICrossCheck;
import com.sysarex.tradinglib.crosscheck.WalkForwardCrossCheckMethod;
import com.sysarex.tradinglib.engine.ChartSetups;
import com.sysarex.tradinglib.fitnessfunction.IFitnessFunction;
import com.sysarex.tradinglib.optimization.OptimizationConst;
import com.sysarex.tradinglib.project.ProjectConfigHelper;
import com.sysarex.tradinglib.task.settings.TaskSettingsData;

import java.util.ArrayList;

import net.xeoh.plugins.base.annotations.PluginImplementation;

import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The JSPF annotation lets the plugin framework discover this class as an implementation.
 */
@PluginImplementation
public class WalkForwardMatrix extends WalkForwardCrossCheckMethod {

	public static final Logger Log = LoggerFactory.getLogger("WalkForwardMatrix");
	
	/**
	 * These defaults apply until readSettings replaces them, and prepareSettings passes all three
	 * to initializeParams.
	 */
	private int distributionUp = 30;
	private int distributionDown = 30;
	private int maxSteps = 10;

    /**
     * Snapshot of the inherited paramTypes, taken after readWhatToParametrize, and used both to
     * transform the strategy into variables and to initialize its parameters.
     */
    private ValuesMap paramTypesWFM = new ValuesMap();

    public WalkForwardMatrix(){
        super("WalkForwardMatrix_CrossCheck");
    }

    @Override
    public String getName(){
        // The name comes from a constant inherited through the superclass.
        return NameWFMatrix;
    }
    

    @Override
    public String getShortName() {
    	return L.tsq("WF matrix");
    }
    
    @Override
    public String getDescription() {
    	return L.tsq("This cross check performs Walk-Forward Matrix evaluation of the strategy using the settings below.<br/>" +
    			"Be aware that WF Matrix is extremely slow, " +
    			"it consists of running a number of WF optimizations, which themselves are very slow.");
    }
    
    @Override
    public int getPreferredPosition() {
    	return 280;
    }

    @Override
    public void readSettings(Element elSettings, TaskSettingsData data) throws Exception {
    	fixSettings(elSettings);    // fixing older versions of crosscheck settings
    	
        // The task settings element is the grandparent of the cross-check settings, and its
        // Rankings child is kept in the inherited elRankings, which clone later shares.
        Element elTaskSettings = elSettings.getParentElement().getParentElement();

        elRankings = elTaskSettings.getChild("Rankings");

        // read settings
        Element elCCSettings = elSettings.getChild("Settings");
        // A missing Settings or WalkForward element aborts the read before any walk-forward field
        // of optimizationSettings is changed.
        if (elCCSettings == null)
        	throw new Exception(L.t("Missing Settings element in Crosscheck config"));

        Element elWalkForward = elCCSettings.getChild("WalkForward");
        if (elWalkForward == null)
        	throw new Exception(L.t("Missing WalkForward element in Crosscheck config"));
        
        
        optimizationSettings.optimizationType = XMLUtil.getIntAttr(elWalkForward, "type", 1);
        
        // Read period from crosscheck settings
        optimizationSettings.periodType = XMLUtil.getIntAttr(elWalkForward, "period", 10);
        // Floating is true only when the attribute equals 15, which is also its default, and any
        // other value means fixed; printSettings uses the same test.
        optimizationSettings.floating = XMLUtil.getIntAttr(elWalkForward, "optimization", 15) == 15;
		distributionUp = XMLUtil.getIntAttr(elWalkForward, "distributionUp", 30);
        distributionDown = XMLUtil.getIntAttr(elWalkForward, "distributionDown", 30);
        maxSteps = XMLUtil.getIntAttr(elWalkForward, "maxSteps", 10);


        // Each range has its own defaults when attributes are absent: Param1 runs 10 to 40 in
        // steps of 10, and Param2 runs 10 to 20 in steps of 5.
        Element elParam1 = elWalkForward.getChild("Param1");
        Element elParam2 = elWalkForward.getChild("Param2");

        
        optimizationSettings.param1Start = XMLUtil.getIntAttr(elParam1, "start", 10);
        optimizationSettings.param1Stop = XMLUtil.getIntAttr(elParam1, "stop", 40);
        optimizationSettings.param1Step = XMLUtil.getIntAttr(elParam1, "step", 10);

        optimizationSettings.param2Start = XMLUtil.getIntAttr(elParam2, "start", 10);
        optimizationSettings.param2Stop = XMLUtil.getIntAttr(elParam2, "stop", 20);
        optimizationSettings.param2Step = XMLUtil.getIntAttr(elParam2, "step", 5);

        optimizationSettings.maxOptimizationBacktests = XMLUtil.getNodeIntValue(elCCSettings, "MaxTests", 100);

        // This value is overwritten by prepareSettings with the flag its caller passes in.
        optimizationSettings.singleThreaded = true; // use single-threaded strategy optimization


        Element whatToParametrizeElem = elCCSettings.getChild("WhatToParametrize");
        readWhatToParametrize(whatToParametrizeElem);

        // The clone is taken here so that the snapshot reflects the parametrization just read.
        paramTypesWFM = paramTypes.clone();

        
        // read acceptance settings
        Element elAcceptanceSettings = elSettings.getChild("AcceptanceSettings");
        if (elAcceptanceSettings == null)
        	throw new Exception(L.t("Missing AcceptanceSettings element in Crosscheck config"));

        // Any failure while parsing the conditions is rethrown with the method name, and the
        // original exception is kept as the cause.
        try {
            // The element and its parsed conditions are both stored, and the threshold and
            // robustness area attributes are read from the same element.
            Element elConditions = XMLUtil.tryAddElement(elAcceptanceSettings, "Conditions");
            optimizationSettings.elConditions = elConditions;
            optimizationSettings.conditions = ProjectConfigHelper.getConditions(elConditions);

            optimizationSettings.thresholdPct = XMLUtil.getIntAttr(elConditions, "thresholdPct", 80);
            optimizationSettings.robCombRows = XMLUtil.getIntAttr(elConditions, "robCombRows", 3);
            optimizationSettings.robCombCols = XMLUtil.getIntAttr(elConditions, "robCombCols", 3);
            // The defaults are a 3 by 3 area, at least 7 results and an 80 percent threshold,
            // matching what printSettings shows as AreaRows, AreaCols, MinResults and
            // ThresholdPct.
            optimizationSettings.robMinComb = XMLUtil.getIntAttr(elConditions, "robMinComb", 7);

        } catch (Exception e) {
            throw new Exception(L.t("Cannot read conditions of Crosscheck method '%s'", getName()), e);
        }
    }
    
    @Override
    protected SettingsMap prepareSettings(String name, SettingsMap mainSettings, Element strategyXml, boolean singleThreaded) throws Exception {
    	try {
	        // The cost values near the end are read from mainSettings, not from this map.
	        SettingsMap newSettings = cloneSettings(mainSettings);
	
	        // The chart setups hold only the single BacktestChart taken from the settings.
	        ChartSetups chartSetups = new ChartSetups();
	        chartSetups.add((ChartSetup)newSettings.get("BacktestChart"));
	        newSettings.set("ChartSetups", chartSetups);
	
	        newSettings.set("TestPrecision", mainSettings.get("BacktestPrecision"));  // different test precision for cloned strategies
	
	        newSettings.set("StrategyXml", strategyXml);
	        // The strategy is rebuilt from its XML and then transformed with paramSymmetry and
	        // paramTypesWFM; its variables are sorted by name before the parameters are
	        // initialized from them.
	        StrategyBase strategy = StrategyBase.createXmlStrategy(strategyXml);
	        
	        strategy.transformToVariables(this.paramSymmetry, this.paramTypesWFM);
	        Variables vars = strategy.variables();
	        vars.sortByName();
	        newSettings.set("StrategyObject", strategy);
	        newSettings.set("StrategyName", name);
	        
	        
	        // optimization
	        optimizationSettings.parameters = this.initializeParams(strategy, paramTypesWFM, this.distributionUp, this.distributionDown, this.maxSteps);
	        
	        // Parameters and these fields are written into the shared optimizationSettings on
	        // every call, and the map receives the object returned by its clone.
	        optimizationSettings.optimizationMethod = 0;
	        optimizationSettings.type = 3;
	        optimizationSettings.singleThreaded = singleThreaded; // use single-threaded strategy optimization
	
	        newSettings.set("OptimizationSettings", optimizationSettings.clone());
	
	        
	        // fitness function, prepared for each strategy
	        String fitnessXml = "" +
	        	"<Rankings>\r\n" + 
	        	"  <FitnessCriteria method=\"ComputeFromStrategyResult\">\r\n" + 
	        	"    <Settings>\r\n" + 
	        	"      <Ranking type=\"ReturnDDRatio\" />\r\n" + 
	        	"    </Settings>\r\n" + 
	        	"  </FitnessCriteria>\r\n" + 
	        	"</Rankings>";
	        // This local elRankings hides the field of the same name, so the task's Rankings
	        // element is left untouched and every strategy gets the same ReturnDDRatio fitness
	        // function.
	        Element elRankings = XMLUtil.stringToElement(fitnessXml);
	        IFitnessFunction ff = ProjectConfigHelper.getFitnessFunction(elRankings);
	        newSettings.set("FitnessFunction", ff);
	        // Slippage, minimum distance, commission and swap are taken from the main settings.
	        newSettings.set("Slippage", mainSettings.get("Slippage"));
	        newSettings.set("MinDistance", mainSettings.get("MinDistance"));
	        newSettings.set("Commission", mainSettings.get("Commission"));
	        newSettings.set("Swap", mainSettings.get("Swap"));
	
	        return newSettings;
    	} catch (Exception e) {
    		// The rethrown exception carries only the message text, without the original exception
    		// as its cause.
    		throw new Exception(L.t("Error while preparing settings - %s", e.getMessage()));
    	}

    }
    
    
    @Override
    public ICrossCheck clone(SettingsMap settings) {
        WalkForwardMatrix crossCheck = new WalkForwardMatrix();
        // A null argument makes the copy use a clone of this instance's settings.
        crossCheck.settings = settings != null ? settings : this.settings.clone();
        crossCheck.elRankings = this.elRankings;
        // The optimization settings are cloned while elRankings is shared, and the three matrix
        // limits are copied as plain values.
        crossCheck.optimizationSettings = this.optimizationSettings.clone();

        crossCheck.distributionUp = this.distributionUp;
        crossCheck.distributionDown = this.distributionDown;
        crossCheck.maxSteps = this.maxSteps;

        crossCheck.paramTypesWFM = this.paramTypes.clone();

        return crossCheck;
    }

    @Override
    public ChartSetups getChartSetups(ChartSetup mainChartSetup) {
        // The method returns null instead of any chart setups.
        return null;
    }


    
    @Override
    public String printSettings(Element elMethod) throws Exception {
        // A null element throws at once, and an element that XMLUtil.elementIs does not match on
        // "use" yields "Not used".
        if (elMethod == null)
            throw new NullPointerException();

        if (!XMLUtil.elementIs(elMethod, "use"))
            return "Not used";

        String settings = "";
        
        // read settings
        Element settingsEl = elMethod.getChild("Settings");
        // Values are read again from the given element with the same defaults as readSettings, so
        // the summary does not depend on the state of this instance.
        Element elWalkForward = settingsEl.getChild("WalkForward");

        // Read period from crosscheck settings
        int periodType = XMLUtil.getIntAttr(elWalkForward, "period", 10);

        
        Element elParam1 = elWalkForward.getChild("Param1");
        Element elParam2 = elWalkForward.getChild("Param2");

        
        int param1Start = XMLUtil.getIntAttr(elParam1, "start", 10);
        int param1Stop = XMLUtil.getIntAttr(elParam1, "stop", 40);
        int param1Step = XMLUtil.getIntAttr(elParam1, "step", 10);

        int param2Start = XMLUtil.getIntAttr(elParam2, "start", 10);
        int param2Stop = XMLUtil.getIntAttr(elParam2, "stop", 20);
        int param2Step = XMLUtil.getIntAttr(elParam2, "step", 5);
        
        // Add info about WF settings
        settings += OptimizationConst.wfTypeToString(XMLUtil.getIntAttr(elWalkForward, "type", 1));
        // The first line shows the type, the period and Floating or Fixed, for example a period of
        // 10 with optimization 15 ends in "Floating".
        settings += "," + OptimizationConst.getPeriodTypeAsString(periodType);
        settings += "," + (XMLUtil.getIntAttr(elWalkForward, "optimization", 15) == 15 ? "Floating" : "Fixed");
        // The parameter ranges are passed with Param2 first and Param1 second.
        settings += "\n";
        
        // print ranges of params
        settings += OptimizationConst.printWFByPeriodType(
        		periodType, 
        		param2Start,
        		param2Step,
        		param2Stop,
        		param1Start,
        		param1Step,
        		param1Stop
            );
        
        settings += "\n";
        // OptimizePeriods and OptimizeExitTypes are read only here; both default to No, and
        // MaxTests defaults to 100.
        settings += L.t("Optimize Periods: %s", XMLUtil.getNodeBooleanValue(settingsEl, "OptimizePeriods", false) ? "Yes" : "No");
        settings += "," + L.t("Optimize Exit Types: %s", XMLUtil.getNodeBooleanValue(settingsEl, "OptimizeExitTypes", false) ? "Yes" : "No");
        settings += "," + L.t("Max Tests: %s", XMLUtil.getNodeIntValue(settingsEl, "MaxTests", 100));

        settings += "\n\n";

        // read acceptance settings
        Element elAcceptanceSettings = elMethod.getChild("AcceptanceSettings");
        Element conditionsEl = elAcceptanceSettings.getChild("Conditions");


        // The area and threshold attributes of Conditions are printed with the same defaults that
        // readSettings applies.
        settings += L.t("AreaRows: %s", XMLUtil.getIntAttr(conditionsEl, "robCombRows", 3));
        settings += "," + L.t("AreaCols: %s", XMLUtil.getIntAttr(conditionsEl, "robCombCols", 3));
        settings += "," + L.t("MinResults: %s", XMLUtil.getIntAttr(conditionsEl, "robMinComb", 7));
        settings += "," + L.t("ThresholdPct: %s", XMLUtil.getIntAttr(conditionsEl, "thresholdPct", 80));
        settings += "\n";

        ArrayList<Condition> conditions = ProjectConfigHelper.getConditions(conditionsEl);
        for (int i = 0; i < conditions.size(); i++) {
            Condition condition = conditions.get(i);
            // Only conditions marked as used are listed, one per line.
            if (condition.isUsed()) {
                settings += condition.toString();
                settings += "\n";
            }
        }

        return settings;
    }

    public int getBadStrategyReason() {
    	// A fixed reason code is returned for every strategy.
    	return 10034;
    }
    
    
}
