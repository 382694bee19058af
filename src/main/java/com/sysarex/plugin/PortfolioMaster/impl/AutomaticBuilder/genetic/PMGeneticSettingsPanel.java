package com.sysarex.plugin.PortfolioMaster.impl.AutomaticBuilder.genetic;

import com.sysarex.lib.app.MainApp;
import com.sysarex.lib.language.L;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PMGeneticSettingsPanel extends JDialog {
	
	public static final Logger Log = LoggerFactory.getLogger("PMGeneticSettingsPanel");
	private JSpinner spinnerPopulations;
	private JSpinner spinnerGenerations;
	private JCheckBox chckbxRunContinually;
	private JCheckBox chckbxRestartAfterStagnation;
	private JSpinner spinnerRestartAfterStagnation;
	
	private PMGeneticSettings geneticSettings;
	
	public PMGeneticSettingsPanel(PMGeneticSettings geneticSettings) {
		
		super(MainApp.getFrame(), true);
		
		this.geneticSettings = geneticSettings;
		
		initComponents();
		applySettings();
		chckbxRunContinuallyAction();
		chckbxRestartAfterStagnationAction();
		
	}
	
	private void setRecommendedValues() {
		
		long numberOfPossiblePortfolios = 0;
		
		try {
			numberOfPossiblePortfolios = this.geneticSettings.getLong(PMGeneticSettings.KEY_NUMBER_OF_POSSIBLE_PORTFOLIOS, 0);
		} catch(Exception e) {
			Log.error("Exc.", e);
		}
		
		long populations = numberOfPossiblePortfolios / 10;
		
		long recommendedPopulations;
		
		if(populations < 0)			recommendedPopulations = 1000;
		else if(populations < 10)	recommendedPopulations = 10;
		else if(populations < 100)	recommendedPopulations = 50;
		else if(populations < 1000)	recommendedPopulations = 500;
		else 						recommendedPopulations = 1000;
		
		spinnerPopulations.setValue((int) recommendedPopulations);
		
		// result default value, unless it's much smaller or much bigger than population
		long defaultGenerationValue = 10;
		long recommendedGenerations = recommendedPopulations / defaultGenerationValue;
		
		if(recommendedGenerations < 10)			recommendedGenerations = 10;
		else if(recommendedGenerations > 1000)	recommendedGenerations = 1000;
		
		spinnerGenerations.setValue((int) recommendedGenerations);
		
		chckbxRunContinually.setSelected(true);
		
		// enable restart after stagnation if we have enough generations to restart after stagnation (more than 10)
		if(recommendedGenerations > 10) {
			chckbxRestartAfterStagnation.setSelected(true);
			spinnerRestartAfterStagnation.setValue((int) (recommendedGenerations / 5));
		} else {
			chckbxRestartAfterStagnation.setSelected(false);
		}
		
		chckbxRunContinuallyAction();
		chckbxRestartAfterStagnationAction();
		
	}
	
	private void chckbxRunContinuallyAction() {
		
		chckbxRestartAfterStagnation.setEnabled(chckbxRunContinually.isSelected());
		chckbxRestartAfterStagnationAction();
		
	}
	
	private void chckbxRestartAfterStagnationAction() {
		
		spinnerRestartAfterStagnation.setEnabled(chckbxRestartAfterStagnation.isSelected() && chckbxRunContinually.isSelected());
		
	}
	
	public void loadSettings() {
		
		try {
			geneticSettings.set(PMGeneticSettings.KEY_POPULATIONS, spinnerPopulations.getValue() + "");
			geneticSettings.set(PMGeneticSettings.KEY_GENERATIONS, spinnerGenerations.getValue() + "");
			geneticSettings.set(PMGeneticSettings.KEY_RUN_CONTINUALLY, chckbxRunContinually.isSelected() + "");
			geneticSettings.set(PMGeneticSettings.KEY_RESTART_AFTER_STAGNATION, chckbxRestartAfterStagnation.isSelected() + "");
			geneticSettings.set(PMGeneticSettings.KEY_GENERATION_LIMIT, spinnerRestartAfterStagnation.getValue() + "");
		} catch(Exception e) {
			Log.error("Exc.", e);
		}
		
	}
	
	public void applySettings() {
		
		try {
			
			if(geneticSettings.contains(PMGeneticSettings.KEY_POPULATIONS)) {
				spinnerPopulations.setValue(Integer.valueOf(geneticSettings.getString(PMGeneticSettings.KEY_POPULATIONS)));
			}
			
			if(geneticSettings.contains(PMGeneticSettings.KEY_GENERATIONS)) {
				spinnerGenerations.setValue(Integer.valueOf(geneticSettings.getString(PMGeneticSettings.KEY_GENERATIONS)));
			}
			
			if(geneticSettings.contains(PMGeneticSettings.KEY_RUN_CONTINUALLY)) {
				chckbxRunContinually.setSelected(Boolean.valueOf(geneticSettings.getString(PMGeneticSettings.KEY_RUN_CONTINUALLY)));
			}
			
			if(geneticSettings.contains(PMGeneticSettings.KEY_RESTART_AFTER_STAGNATION)) {
				chckbxRestartAfterStagnation.setSelected(Boolean.valueOf(geneticSettings.getString(PMGeneticSettings.KEY_RESTART_AFTER_STAGNATION)));
			}
			
			if(geneticSettings.contains(PMGeneticSettings.KEY_GENERATION_LIMIT)) {
				spinnerRestartAfterStagnation.setValue(Integer.valueOf(geneticSettings.getString(PMGeneticSettings.KEY_GENERATION_LIMIT)));
			}
			
		} catch(Exception e) {
			Log.error("Exc.", e);
		}
		
	}
	
	private void closeAction() {
		loadSettings();
		dispose();
	}
	
	private void initComponents() {
		
		setTitle(L.t("Genetic settings"));
		setSize(new Dimension(400, 230));
		setResizable(false);
		getContentPane().setLayout(null);
		
		JLabel lblPopulationSize = new JLabel(L.t("Population size"));
		lblPopulationSize.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		lblPopulationSize.setBounds(10, 11, 86, 14);
		getContentPane().add(lblPopulationSize);
		
		JLabel lblGenerations = new JLabel(L.t("Generations"));
		lblGenerations.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		lblGenerations.setBounds(10, 36, 86, 14);
		getContentPane().add(lblGenerations);
		
		spinnerPopulations = new JSpinner(new SpinnerNumberModel(1000, 10, 100000, 10));
		spinnerPopulations.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		spinnerPopulations.setBounds(185, 8, 96, 20);
		getContentPane().add(spinnerPopulations);
		
		spinnerGenerations = new JSpinner(new SpinnerNumberModel(10, 10, 5000, 100));
		spinnerGenerations.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		spinnerGenerations.setBounds(185, 33, 96, 20);
		getContentPane().add(spinnerGenerations);
		
		chckbxRunContinually = new JCheckBox(L.t("Run continually (start again when finished, runs until stopped)"));
		chckbxRunContinually.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		chckbxRunContinually.setBounds(10, 68, 364, 23);
		chckbxRunContinually.setSelected(true);
		chckbxRunContinually.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				chckbxRunContinuallyAction();
			}
		});
		getContentPane().add(chckbxRunContinually);
		
		chckbxRestartAfterStagnation = new JCheckBox(L.t("Restart after stagnation for"));
		chckbxRestartAfterStagnation.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		chckbxRestartAfterStagnation.setBounds(10, 94, 167, 23);
		chckbxRestartAfterStagnation.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				chckbxRestartAfterStagnationAction();
			}
		});
		getContentPane().add(chckbxRestartAfterStagnation);
		
		spinnerRestartAfterStagnation = new JSpinner(new SpinnerNumberModel(10, 10, 500, 10));
		spinnerRestartAfterStagnation.setBounds(187, 95, 96, 20);
		getContentPane().add(spinnerRestartAfterStagnation);
		
		JLabel lblSuffixGenerations = new JLabel(L.t("generations"));
		lblSuffixGenerations.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		lblSuffixGenerations.setBounds(293, 98, 81, 14);
		getContentPane().add(lblSuffixGenerations);
		
		JButton btnRecommendedValues = new JButton(L.t("Set recommended values"));
		btnRecommendedValues.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		btnRecommendedValues.setBounds(97, 140, 214, 23);
		getContentPane().add(btnRecommendedValues);
		btnRecommendedValues.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setRecommendedValues();
			}
		});
		
		JButton btnClose = new JButton(L.t("Close"));
		btnClose.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		btnClose.setBounds(158, 168, 89, 23);
		getContentPane().add(btnClose);
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				closeAction();
			}
		});
		
	}
}
