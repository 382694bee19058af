/*
 * Builds a Swing panel of load options for a results group and copies the user's choices into an
 * AdvancedLoadSettings. The constructor lays out the widgets, fills the symbol combo box from the
 * group's result keys, then scans the "Portfolio" orders to decide which grouping controls are
 * enabled. That order is required because both later steps use components created in
 * initComponents. loadSettings is the output path: it reads the spinner, combo box, check boxes
 * and radio buttons and encodes them as a load type plus recognition bit flags.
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
import javax.swing.GroupLayout.Alignment;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SpinnerNumberModel;

public class EAADefaultAdvancedPanel extends EAALoaderAdvancedPanel {
	
	/**
	 * Set by enableFields when the Portfolio orders carry at least two different non-empty
	 * comments; this is what makes comment-based grouping worth offering.
	 */
	boolean hasMultipleComments = false;
	/**
	 * Set by enableFields when any Portfolio order has a non-zero CommSwap.
	 */
	private boolean hasCommSwap = false;
	
	private JComboBox<Object> cmbxSymbol;
	private JSpinner initialDepositSpinner;
	private JCheckBox chckbxAddCommissionswapTo;

	private JRadioButton rdbtnPortfolio;
	private JCheckBox chckbxSymbol;
	private JCheckBox chckbxComment;
	private JRadioButton rdbtnSingleResult;

	public EAADefaultAdvancedPanel(SQResultsGroup result) {
		super(result);
		initComponents();
		// Must follow initComponents, which creates cmbxSymbol.
		loadAvailableSymbols();
		
		// Runs last so it can override the default enabled and selected states set while building
		// the components.
		enableFields();
	}
	
	
	private void enableFields() {
		
		// Both flags are reset so that a repeated call recomputes them from the current orders
		// only.
		hasMultipleComments = false;
		hasCommSwap = false;
		SQOrderList portfolio_ol = result.getOrdersForResultKey("Portfolio");
		String last_comment = null;
		// Null and empty comments are ignored, so comments "A", "", "A" leave hasMultipleComments
		// false, while "A", "A", "B" set it on the third order. The loop ends early once both
		// flags are true.
		for (SQOrder ord : portfolio_ol) {
			// has some comment?
			if (ord.Comment!=null && !ord.Comment.equals("")) {
				if (last_comment==null) {
					last_comment = ord.Comment;
				} else if (!last_comment.equals(ord.Comment)) {
					hasMultipleComments = true;
					if (hasCommSwap) break;
				}
			}
			
			if (ord.CommSwap!=0) {
				hasCommSwap = true;
				if (hasMultipleComments) break;
			}
		}		
		
		// One result key and at most one distinct comment leave nothing to group, so only the
		// single-result mode is offered. Selecting rdbtnSingleResult also deselects rdbtnPortfolio
		// through their ButtonGroup.
		if (!hasMultipleComments && result.getResultKeysList().size() == 1) {
			
			rdbtnPortfolio.setEnabled(false);
			chckbxSymbol.setEnabled(false);
			chckbxComment.setEnabled(false);
			rdbtnSingleResult.setEnabled(true);
			rdbtnSingleResult.setSelected(true);
			
		} else {

			rdbtnPortfolio.setEnabled(true);			
			
			if (hasMultipleComments) {
				chckbxComment.setEnabled(true);
			} else {
				chckbxComment.setEnabled(false);
			}
			
			// Symbol recognition needs more than one result key to distinguish.
			if (result.getResultKeysList().size() == 1) {
				chckbxSymbol.setEnabled(false);				
			} else {
				chckbxSymbol.setEnabled(true);
			}
		}
		
		// When disabled, the check box keeps its selected state, which is true by default, and
		// loadSettings still reads it.
		if (hasCommSwap) {
			chckbxAddCommissionswapTo.setEnabled(true);
		} else {
			chckbxAddCommissionswapTo.setEnabled(false);
		}
		
	}

	@Override
	public void loadSettings(AdvancedLoadSettings settings) {

		settings.setSymbol(getSelectedSymbol());
		// The cast holds because the spinner model is built with Double values.
		settings.setInitialDeposit((Double)initialDepositSpinner.getValue());
		
		settings.setAddCommSwapToPL(chckbxAddCommissionswapTo.isSelected());
		
		// Load type 1 means single result and 0 means portfolio; EAALoaderClass tests the same
		// numbers.
		if (rdbtnSingleResult.isSelected()) {
			// single result
			settings.setLoadType(1);
			
			
		} else { // portfolio selected
			settings.setLoadType(0);
			
			// recognition flags: 1 = symbol, 2 = comment
			int val = 0;
			if (chckbxSymbol.isSelected()) val |= 1;
			if (chckbxComment.isSelected()) val |= 2;
			// Both boxes unchecked gives 0, which is forced to 1 (symbol); both checked gives 3.
			if (val==0) val |= 1; // by default symbol
			settings.setPortfolioRecognition(val);
			
		}

	}
	
	/**
	 * @return the selectedSymbol
	 */
	private String getSelectedSymbol() {
		
		// The "all" entry is a ComboBoxStrItem whose value is the key "AllAsOneSingleResult",
		// which EAALoaderClass checks for. Every other entry is a plain result-key string returned
		// through toString.
		Object itm = cmbxSymbol.getSelectedItem();
		if (itm instanceof ComboBoxStrItem) {
			return ((ComboBoxStrItem)itm).value; 
		} else {
			return itm.toString();
		}
		
	}	

	/**
	 * Fills the combo box with the choices for single-result loading.
	 */
	private void loadAvailableSymbols() {
		
		cmbxSymbol.removeAllItems();
		
		ArrayList<String> al = result.getResultKeysList();		

		// The merge-everything entry only makes sense when there is more than one key.
		if (al.size()>1) cmbxSymbol.addItem(new ComboBoxStrItem("AllAsOneSingleResult", L.t("All - as one single result")));
		
		for (String itm : al) {
			// Keys containing "Balance" or "Portfolio" are skipped, so only the remaining
			// per-symbol keys can be picked.
			if (!itm.contains("Balance") && !itm.contains("Portfolio")) {
				cmbxSymbol.addItem(itm);
			}
		}
		
	}
	

	/**
	 * Builds the panel components.
	 */
	@SuppressWarnings("unchecked")
	private void initComponents() {
		
		// Absolute positioning: the two titled panels and the hint label are placed by the pixel
		// bounds given below.
		setLayout(null);
		
		JPanel panelGrouping = new JPanel();		
		panelGrouping.setBorder(JTBorderFactory.createTitleBorder(L.t("Grouping")));		
		panelGrouping.setBounds(262, 11, 420, 138);
		add(panelGrouping);
		
		
		JLabel lblLoadAs = new JLabel(L.t("Load as"));
		lblLoadAs.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		lblLoadAs.setBounds(17, 31, 67, 14);

		rdbtnPortfolio = new JRadioButton(L.t("Portfolio"));
		rdbtnPortfolio.setBounds(104, 27, 98, 23);
		rdbtnPortfolio.setFont(new Font("Arial Unicode MS", Font.BOLD, 11));

		JLabel lblRecognizeBy = new JLabel(L.t("Recognized by"));
		lblRecognizeBy.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		lblRecognizeBy.setBounds(128, 50, 86, 14);

		chckbxSymbol = new JCheckBox(L.t("Symbol"));
		chckbxSymbol.setSelected(true);
		chckbxSymbol.setBounds(220, 46, 84, 23);

		chckbxComment = new JCheckBox(L.t("Comment"));
		chckbxComment.setBounds(317, 46, 87, 23);

		rdbtnSingleResult = new JRadioButton(L.t("Single result"));
		rdbtnSingleResult.setBounds(104, 75, 118, 23);
		rdbtnSingleResult.setFont(new Font("Arial Unicode MS", Font.BOLD, 11));
		// The grouping panel also uses absolute positioning, so each child's setBounds applies.
		panelGrouping.setLayout(null);
		panelGrouping.add(lblLoadAs);
		panelGrouping.add(rdbtnPortfolio);
		panelGrouping.add(lblRecognizeBy);
		panelGrouping.add(chckbxSymbol);
		panelGrouping.add(chckbxComment);
		panelGrouping.add(rdbtnSingleResult);		
		
		
		JLabel lblSymbol = new JLabel(L.t("Choose symbol") + ":");
		lblSymbol.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		lblSymbol.setBounds(128, 100, 89, 14);
		panelGrouping.add(lblSymbol);
		
		cmbxSymbol = new JComboBox<>();
		cmbxSymbol.setBounds(220, 97, 184, 20);
		panelGrouping.add(cmbxSymbol);
		cmbxSymbol.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		
		
		
		JPanel panelGeneral = new JPanel();		
		panelGeneral.setBorder(JTBorderFactory.createTitleBorder(L.t("General")));		
		panelGeneral.setBounds(10, 11, 242, 138);
		add(panelGeneral);
		
		chckbxAddCommissionswapTo = new JCheckBox(L.t("Include commission/swap in P/L"));
		chckbxAddCommissionswapTo.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		chckbxAddCommissionswapTo.setSelected(true);
		
		JLabel lblInitialDeposit = new JLabel(L.t("Initial deposit") + ":");
		lblInitialDeposit.setFont(new Font("Arial Unicode MS", Font.BOLD, 11));
		
		initialDepositSpinner = new JSpinner();
		initialDepositSpinner.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		// The spinner defaults to 10000, has a minimum of 1, no maximum and a step of 1000.
		initialDepositSpinner.setModel(new SpinnerNumberModel(new Double(10000), new Double(1), null, new Double(1000)));
		
		JLabel lblCommissionswap = new JLabel(L.t("Commission/Swap"));
		lblCommissionswap.setFont(new Font("Arial Unicode MS", Font.BOLD, 11));
		GroupLayout gl_panelGeneral = new GroupLayout(panelGeneral);
		gl_panelGeneral.setHorizontalGroup(
			gl_panelGeneral.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_panelGeneral.createSequentialGroup()
					.addContainerGap()
					.addGroup(gl_panelGeneral.createParallelGroup(Alignment.LEADING)
						.addGroup(gl_panelGeneral.createSequentialGroup()
							.addComponent(lblInitialDeposit, GroupLayout.PREFERRED_SIZE, 103, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(ComponentPlacement.UNRELATED)
							.addComponent(initialDepositSpinner, GroupLayout.PREFERRED_SIZE, 81, GroupLayout.PREFERRED_SIZE))
						.addComponent(chckbxAddCommissionswapTo, GroupLayout.PREFERRED_SIZE, 218, GroupLayout.PREFERRED_SIZE)
						.addComponent(lblCommissionswap, GroupLayout.PREFERRED_SIZE, 153, GroupLayout.PREFERRED_SIZE))
					.addContainerGap(189, Short.MAX_VALUE))
		);
		gl_panelGeneral.setVerticalGroup(
			gl_panelGeneral.createParallelGroup(Alignment.LEADING)
				.addGroup(Alignment.TRAILING, gl_panelGeneral.createSequentialGroup()
					.addContainerGap()
					.addComponent(lblCommissionswap)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(chckbxAddCommissionswapTo)
					.addGap(18)
					.addGroup(gl_panelGeneral.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblInitialDeposit)
						.addComponent(initialDepositSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addContainerGap())
		);
		panelGeneral.setLayout(gl_panelGeneral);

		JLabel lblCorrectTheSymbols = new JLabel(L.t("Please check the symbols table below, and if necesary edit the recognized symbol point value or tick size.") );
		lblCorrectTheSymbols.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		lblCorrectTheSymbols.setBounds(10, 160, 668, 14);
		add(lblCorrectTheSymbols);
		
		// The group makes the two load modes mutually exclusive.
		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(rdbtnPortfolio);
		buttonGroup.add(rdbtnSingleResult);
		
		// Portfolio is the default mode; enableFields may switch to single result afterwards.
		rdbtnPortfolio.setSelected(true);
		
		// This needs a "Portfolio" result in the group. The stored deposit replaces the spinner
		// default, and 10000.0 is used when the setting is absent.
		SQSettings settings = result.getResult("Portfolio").getSettings();
		initialDepositSpinner.setValue(settings.getDouble("InitialDeposit", 10000.0));
		
	}
}
