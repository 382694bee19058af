/*
 * Builds a Swing panel where a user pastes trade rows copied from the MetaTrader 4 backtester and
 * fills in a report name, symbol, timeframe, initial deposit and free-text description. The
 * constructor keeps the owning dialog, draws a border, then calls initComponents, which creates
 * every child and places it at fixed pixel coordinates. The input widgets are kept in fields so
 * other members of the class can read what the user entered.
 */
package com.sysarex.qa.windows.panels;

import com.sysarex.core.gui.panels.JPopupTextAreaWithHintText;
import com.sysarex.qa.MainWindow;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;

public class ImportPastePanel extends JPanel {
    public static int EA_BACKTEST = 0, ACCOUNT_HISTORY = 1, MYFXBOOK = 2;
	private JTextField pastedDataNameTextField;
	private JComboBox pastedDataSymbolCmbx;
	private JComboBox pastedDataTimeframeCmbx;
	private JTextArea pastedDataDescriptTextArea;
	private JPopupTextAreaWithHintText pastedDataTextArea;
	/**
	 * Its model, set in initComponents, holds Float values rather than Integer.
	 */
	private JSpinner capitalSizeSpinner = null;
    private JDialog dlg = null;
    private File[] files = null;
    
    /**
     * The border is one pixel of light gray on each of the four sides and is set before any
     * children are added.
     */
    public ImportPastePanel(JDialog dlg) {
		this.dlg = dlg;
		
		setBorder(new MatteBorder(1,1,1,1, Color.LIGHT_GRAY));
		initComponents();
    }
    
    /**
     * Each call creates and adds a fresh set of components, so it runs once, from the constructor.
     */
    private void initComponents(){
    	
		setBackground(Color.WHITE);

        JLabel lblLoadEaResults = new JLabel("Copy & Paste trades from MetaTrader");
        lblLoadEaResults.setBounds(10, 11, 436, 17);
        lblLoadEaResults.setFont(new Font("Arial Unicode MS", Font.BOLD, 14));
        // With no layout manager, each child's setBounds is its final position and size. Under
        // JPanel's default FlowLayout those bounds would be overridden.
        this.setLayout(null);
        this.add(lblLoadEaResults);

        ButtonGroup radioSelectExport = new ButtonGroup();
        ButtonGroup buttonGroup = new ButtonGroup();
        
        JLabel lblCopyTheTrades = new JLabel("Copy the trades directly from MetaTrader4 backtester and Paste it to the area below");
        lblCopyTheTrades.setBounds(10, 33, 601, 20);
        this.add(lblCopyTheTrades);
        lblCopyTheTrades.setFont(new Font("Arial Unicode MS", Font.PLAIN, 12));
        
        // The absolute path is resolved on the classpath. If the image is absent, getResource
        // returns null and ImageIcon's URL constructor fails with a NullPointerException.
        JLabel lblCopyAndPaste = new JLabel(new ImageIcon(ImportPastePanel.class.getResource("/com/sysarex/eaa/copy_paste2.png")));
        lblCopyAndPaste.setBounds(10, 64, 750, 106);
        this.add(lblCopyAndPaste);
        
        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setBounds(10, 181, 750, 119);
        this.add(scrollPane);
        scrollPane.setBorder(new LineBorder(Color.LIGHT_GRAY));

    	// The monospaced 10-point font keeps space-aligned columns of pasted report text lined up.
    	pastedDataTextArea = new JPopupTextAreaWithHintText("Paste results here");
        pastedDataTextArea.setFont(new Font("Monospaced", Font.PLAIN, 10));
        scrollPane.setViewportView(pastedDataTextArea);

        JLabel lblEAname = new JLabel("Name your EA report");
        lblEAname.setBounds(10, 314, 141, 14);
        this.add(lblEAname);
        lblEAname.setFont(new Font("Arial Unicode MS", Font.BOLD, 11));
        lblEAname.setHorizontalAlignment(SwingConstants.RIGHT);

        pastedDataNameTextField = new JTextField();
        pastedDataNameTextField.setBounds(161, 311, 200, 20);
        this.add(pastedDataNameTextField);
        pastedDataNameTextField.setColumns(10);

        JLabel lblSymbol = new JLabel("Symbol");
        lblSymbol.setBounds(0, 339, 72, 14);
        this.add(lblSymbol);
        lblSymbol.setHorizontalAlignment(SwingConstants.RIGHT);

        pastedDataSymbolCmbx = new JComboBox();
        pastedDataSymbolCmbx.setBounds(82, 339, 78, 20);
        this.add(pastedDataSymbolCmbx);
        // Because the combo box is editable, the user can type a symbol that is not in the list.
        // The typed string then becomes the selected item.
        pastedDataSymbolCmbx.setEditable(true);
        pastedDataSymbolCmbx.setModel(new DefaultComboBoxModel(new String[] {"EURUSD", "GBPUSD", "USDCHF", "USDJPY", "AUDCAD", "AUDCHF", "AUDJPY", "AUDUSD", "CADCHF", "CADJPY", "CHFJPY", "EURAUD", "EURCAD", "EURCHF", "EURGBP", "EURJPY", "GBPAUD", "GBPCAD", "GBPCHF", "GBPJPY", "NZDAUD", "NZDUSD", "USDCAD"}));

		JLabel lblInitialDeposit = new JLabel("Initial Deposit");
		lblInitialDeposit.setBounds(171, 342, 90, 14);
		this.add(lblInitialDeposit);
		lblInitialDeposit.setHorizontalAlignment(SwingConstants.LEFT);

		capitalSizeSpinner = new JSpinner();
		capitalSizeSpinner.setBounds(262, 337, 99, 20);
		this.add(capitalSizeSpinner);
		// The spinner starts at 10000, has a minimum of 1, no maximum, and a step of 1000. One
		// step up from 10000 gives 11000. One step down from 500 would give -500, which is below
		// the minimum, so the value stays at 500.
		capitalSizeSpinner.setModel(new SpinnerNumberModel(new Float(10000), new Float(1), null, new Float(1000)));

        JLabel lblTimeframe = new JLabel("Timeframe");
        lblTimeframe.setBounds(0, 367, 72, 14);
        this.add(lblTimeframe);
        lblTimeframe.setHorizontalAlignment(SwingConstants.RIGHT);

        pastedDataTimeframeCmbx = new JComboBox();
        pastedDataTimeframeCmbx.setBounds(82, 364, 78, 20);
        this.add(pastedDataTimeframeCmbx);
        // This box is not editable, so only these seven timeframes can be chosen.
        pastedDataTimeframeCmbx.setModel(new DefaultComboBoxModel(new String[] {"M1", "M5", "M15", "M30", "H1", "H4", "D1"}));

        // The HTML splits the label over two lines, and the non-breaking spaces indent the second
        // line.
        JLabel lblStrategydescription = new JLabel("<html>Report settings<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;& description</html>");
        lblStrategydescription.setBounds(371, 312, 100, 39);
        this.add(lblStrategydescription);
        lblStrategydescription.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
        lblStrategydescription.setHorizontalAlignment(SwingConstants.RIGHT);
        lblStrategydescription.setVerticalAlignment(SwingConstants.TOP);
        lblStrategydescription.setHorizontalTextPosition(SwingConstants.RIGHT);

        pastedDataDescriptTextArea = new JTextArea();
        // The area sits directly on the panel at a fixed 281 by 73 pixels, with no scroll pane
        // around it.
        pastedDataDescriptTextArea.setBounds(481, 312, 281, 73);
        this.add(pastedDataDescriptTextArea);
        pastedDataDescriptTextArea.setBorder(new LineBorder(Color.LIGHT_GRAY));

        JButton btnLoad = new JButton("Load");
        btnLoad.setBounds(327, 395, 100, 32);
        this.add(btnLoad);
        btnLoad.setFont(new Font("Arial Unicode MS", Font.BOLD, 12));
        // The icon is loaded through MainWindow's class with an absolute classpath path in the
        // same folder as the paste illustration.
        btnLoad.setIcon(new ImageIcon(MainWindow.class.getResource("/com/sysarex/eaa/load_results.gif")));
        btnLoad.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
            }
        });

    }




}
