/*
 * Builds the loader's options panel, where the user chooses how loaded results are grouped,
 * whether commission/swap goes into P/L, and the initial deposit, and then writes those choices
 * into an AdvancedLoadSettings. The constructor first lays out the controls, then fills the symbol
 * combo box from the group's result keys, and last enables or disables controls after scanning the
 * "Portfolio" orders for distinct comments and non-zero commission/swap. initComponents must run
 * before the other two steps, because they use the controls it creates. loadSettings is how the
 * choices leave the panel.
 */
package com.sysarex.plugin.Loader;

import com.sysarex.core.gui.windows.common.JTBorderFactory;
import com.sysarex.lib.items.ComboBoxStrItem;
import com.sysarex.lib.language.L;
import com.sysarex.lib.loader.AdvancedLoadSettings;
import com.sysarex.lib.results.SQOrder;
import com.sysarex.lib.results.SQOrderList;
import com.sysarex.lib.results.SQResultsGroup;
import com.sysarex.lib.settings.SQSettings;

import java.awt.Font;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.LayoutStyle;
import javax.swing.SpinnerNumberModel;

/**
 * Default advanced panel for loader plugin. You can create your own and pass it
 * in getAdvancedPanel method from loader.
 * 
 */
public class EAADefaultAdvancedPanel extends EAALoaderAdvancedPanel 
{
	private JRadioButton rdbtnPortfolio;
	private JCheckBox chckbxSymbol;
	private JCheckBox chckbxComment;
	private JRadioButton rdbtnSingleResult;
	private JComboBox cmbxSymbol;
	private JSpinner initialDepositSpinner;
	private JCheckBox chckbxAddCommissionswapTo;
	/**
	 * Set by enableFields: true once two different non-empty comments are seen among the Portfolio
	 * orders.
	 */
	boolean hasMultipleComments= false;
	/**
	 * Set by enableFields: true once any Portfolio order has a non-zero CommSwap, which is the
	 * only case where the commission/swap checkbox is enabled.
	 */
	private boolean hasCommSwap= false;
	
	/**
	 * Create the panel.
	 */
	public EAADefaultAdvancedPanel(SQResultsGroup result) 
	{
		super(result);
		initComponents();
		loadAvailableSymbols();
		
		// Must come last, because it can override the Portfolio selection made in initComponents.
		enableFields();
	}
	
	/**
	 * Example: with two result keys and every comment "A", hasMultipleComments stays false, so the
	 * else branch runs: Comment is disabled and Symbol is enabled.
	 */
	private void enableFields()
	{
		// we have to enable only those fields that make sense
				
		hasMultipleComments= false;
		hasCommSwap= false;
		
		SQOrderList ordersList= result.getOrdersForResultKey("Portfolio");
		String lastComment= null;
		// The scan stops early only once both flags are true. Each break point checks the other
		// flag first.
		for(SQOrder o : ordersList)
		{
			if((o.Comment!=null) && (!o.Comment.equals("")))
			{
				if(lastComment==null)
					lastComment= o.Comment;
				else if (!lastComment.equals(o.Comment))
				{
					hasMultipleComments= true;
					if(hasCommSwap)
						break;
				}
			}
			
			// Orders with zero CommSwap skip the early-exit check below, so the loop can only
			// break there after commission/swap has been seen.
			if(o.CommSwap==0)
				continue;
			else
				hasCommSwap= true;
			
			if(hasMultipleComments)
				break;
		}
		
		// With one result key and at most one distinct comment there is nothing to split, so only
		// Single result is offered and selected.
		if((hasMultipleComments==false) && (result.getResultKeysList().size()==1))
		{
			this.rdbtnPortfolio.setEnabled(false);
			this.chckbxSymbol.setEnabled(false);
			this.chckbxComment.setEnabled(false);
			
			this.rdbtnSingleResult.setEnabled(true);
			this.rdbtnSingleResult.setSelected(true);
		}
		else
		{
			this.rdbtnPortfolio.setEnabled(true);
			
			if(hasMultipleComments==false)
			{
				this.chckbxComment.setEnabled(false);
			}
			else
			{
				this.chckbxComment.setEnabled(true);
			}
			
			// Symbol recognition is offered only when there is more than one result key.
			if(result.getResultKeysList().size()==1)
			{
				this.chckbxSymbol.setEnabled(false);
			}
			else
			{
				this.chckbxSymbol.setEnabled(true);
			}
		}
		
		if(hasCommSwap)
			this.chckbxAddCommissionswapTo.setEnabled(true);
		else
			this.chckbxAddCommissionswapTo.setEnabled(false);
		
	}
	
	@Override
	public void loadSettings(AdvancedLoadSettings advancedLoadSettings) 
	{
		// The symbol is stored even for the portfolio load type.
		advancedLoadSettings.setSymbol(getSelectedSymbol());
		// The spinner's SpinnerNumberModel was built with Double values, so getValue returns a
		// Double.
		advancedLoadSettings.setInitialDeposit((Double) initialDepositSpinner.getValue());
		
		advancedLoadSettings.setAddCommSwapToPL(chckbxAddCommissionswapTo.isSelected());
		
		// Load type 1 means single result and 0 means portfolio. EAALoaderClass tests for the
		// value 1.
		if(rdbtnSingleResult.isSelected())
		{
			// single symbol load type
			advancedLoadSettings.setLoadType(1);
		}
		else
		{
			// portfolio load type
			advancedLoadSettings.setLoadType(0);
			
			// bit 1 = recognized by symbol, bit 2 = recognized by comment
			int portfolioRecognition= 0;
			if(chckbxSymbol.isSelected())
				portfolioRecognition|= 1;
			if(chckbxComment.isSelected())
				portfolioRecognition|= 2;
			
			// With neither box ticked, recognition falls back to symbol only, so the value is
			// never 0. Symbol alone gives 1, Comment alone gives 2, and both give 3.
			if(portfolioRecognition==0)
				portfolioRecognition|= 1;
			
			advancedLoadSettings.setPortfolioRecognition(portfolioRecognition);
		}
		
			
		
	}
	
	/**
	 * The combo box holds either the ComboBoxStrItem pseudo-entry, whose value
	 * "AllAsOneSingleResult" is returned, or plain key strings.
	 */
	private String getSelectedSymbol()
	{
		Object s= cmbxSymbol.getSelectedItem();
		if(s instanceof ComboBoxStrItem)
			return ((ComboBoxStrItem)s).value;
		else
			return s.toString();
	}
	
	/**
	 * Example: keys Portfolio, EURUSD and GBPUSD give the entries "All - as one single result",
	 * EURUSD and GBPUSD. The pseudo-entry appears only when there is more than one key.
	 */
	private void loadAvailableSymbols()
	{
		cmbxSymbol.removeAllItems();
		
		ArrayList<String> symbolList= result.getResultKeysList();
		if(symbolList.size()>1)
			cmbxSymbol.addItem(new ComboBoxStrItem("AllAsOneSingleResult", L.t("All - as one single result")));
		for(String s : symbolList)
		{
			if(s.contains("Balance"))
				continue;
			else if(s.contains("Portfolio"))
				continue;
			
			cmbxSymbol.addItem(s);
		}
		
	}
	
	/**
	 * The outer panel and the Grouping panel use absolute bounds, while the General panel uses
	 * GroupLayout.
	 */
	private void initComponents() 
	{
		
		setLayout(null);
		
		JPanel panel = new JPanel();
		panel.setBorder(JTBorderFactory.createTitleBorder(L.t("Grouping")));
		panel.setBounds(262, 11, 420, 138);
		add(panel);
		
		JLabel lblNewLabel_3 = new JLabel(L.t("Load as"));
		lblNewLabel_3.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		lblNewLabel_3.setBounds(17, 31, 67, 14);
		
		rdbtnPortfolio = new JRadioButton(L.t("Portfolio"));
		rdbtnPortfolio.setBounds(104, 27, 98, 23);
		rdbtnPortfolio.setFont(new Font("Arial Unicode MS", Font.BOLD, 11));
		
		JLabel lblRecognizedBy = new JLabel(L.t("Recognized by"));
		lblRecognizedBy.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		lblRecognizedBy.setBounds(128, 50, 86, 14);
		
		chckbxSymbol = new JCheckBox(L.t("Symbol"));
		chckbxSymbol.setSelected(true);
		chckbxSymbol.setBounds(220, 46, 84, 23);
		
		chckbxComment = new JCheckBox(L.t("Comment"));
		chckbxComment.setBounds(317, 46, 87, 23);
		
		rdbtnSingleResult = new JRadioButton(L.t("Single result"));
		rdbtnSingleResult.setBounds(104, 75, 118, 23);
		rdbtnSingleResult.setFont(new Font("Arial Unicode MS", Font.BOLD, 11));
		panel.setLayout(null);
		panel.add(lblNewLabel_3);
		panel.add(rdbtnPortfolio);
		panel.add(lblRecognizedBy);
		panel.add(chckbxSymbol);
		panel.add(chckbxComment);
		panel.add(rdbtnSingleResult);
		
		JLabel lblNewLabel_1 = new JLabel(L.t("Choose symbol")+":");
		lblNewLabel_1.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		lblNewLabel_1.setBounds(128, 100, 89, 14);
		panel.add(lblNewLabel_1);
		
		cmbxSymbol = new JComboBox();
		cmbxSymbol.setBounds(220, 97, 184, 20);
		panel.add(cmbxSymbol);
		cmbxSymbol.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		
		JPanel panel_1 = new JPanel();
		panel_1.setBorder(JTBorderFactory.createTitleBorder(L.t("General")));
		panel_1.setBounds(10, 11, 242, 138);
		add(panel_1);
	
		chckbxAddCommissionswapTo = new JCheckBox(L.t("Include commission/swap in P/L"));
		chckbxAddCommissionswapTo.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		chckbxAddCommissionswapTo.setSelected(true);
	
		JLabel lblNewLabel_2 = new JLabel(L.t("Initial deposit")+":");
		lblNewLabel_2.setFont(new Font("Arial Unicode MS", Font.BOLD, 11));
	
		initialDepositSpinner = new JSpinner();
		initialDepositSpinner.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		// The deposit starts at 10000, with a minimum of 1, no maximum and a step of 1000.
		initialDepositSpinner.setModel(new SpinnerNumberModel(new Double(10000), new Double(1), null, new Double(1000)));
		
		JLabel lblCommissionswap = new JLabel(L.t("Commission/Swap"));
		lblCommissionswap.setFont(new Font("Arial Unicode MS", Font.BOLD, 11));
		
		GroupLayout gl_panel_1 = new GroupLayout(panel_1);
		gl_panel_1.setHorizontalGroup(
			gl_panel_1.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(gl_panel_1.createSequentialGroup()
					.addContainerGap()
					.addGroup(gl_panel_1.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(gl_panel_1.createSequentialGroup()
							.addComponent(lblNewLabel_2, GroupLayout.PREFERRED_SIZE, 103, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
							.addComponent(initialDepositSpinner, GroupLayout.PREFERRED_SIZE, 81, GroupLayout.PREFERRED_SIZE))
						.addComponent(chckbxAddCommissionswapTo, GroupLayout.PREFERRED_SIZE, 218, GroupLayout.PREFERRED_SIZE)
						.addComponent(lblCommissionswap, GroupLayout.PREFERRED_SIZE, 153, GroupLayout.PREFERRED_SIZE))
					.addContainerGap(189, Short.MAX_VALUE))
		);
		gl_panel_1.setVerticalGroup(
			gl_panel_1.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(GroupLayout.Alignment.TRAILING, gl_panel_1.createSequentialGroup()
					.addContainerGap()
					.addComponent(lblCommissionswap)
					.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
					.addComponent(chckbxAddCommissionswapTo)
					.addGap(18)
					.addGroup(gl_panel_1.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(lblNewLabel_2)
						.addComponent(initialDepositSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addContainerGap())
		);

		panel_1.setLayout(gl_panel_1);
		
		JLabel lblNewLabel = new JLabel(L.t("Please check the symbols table below, and if necesary edit the recognized symbol point value or tick size."));
		lblNewLabel.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		lblNewLabel.setBounds(10, 160, 668, 14);
		add(lblNewLabel);
		
		// button group
		ButtonGroup rbg= new ButtonGroup();	
		rbg.add(rdbtnPortfolio);
		// The ButtonGroup makes the two load-type buttons mutually exclusive.
		rbg.add(rdbtnSingleResult);
		
		rdbtnPortfolio.setSelected(true);
		
		// load settings to controls
		SQSettings settings= result.getResult("Portfolio").getSettings();
		// The stored Portfolio InitialDeposit replaces the spinner default, with 10000 used if it
		// is absent. This requires a "Portfolio" result in the group.
		initialDepositSpinner.setValue(settings.getDouble("InitialDeposit", 10000));
		
		
	}
	
}
