/*
 * Builds the panel for loading trading results, laid out with absolute pixel bounds. A heading
 * sits above a two-tab pane. The first tab picks report files and at once passes them, with the
 * Advanced options flag, to ReportsLoader. The second tab collects pasted results with a name,
 * symbol, timeframe, initial deposit and description. The Advanced options state is kept in Db
 * under "importAdvOptions": it is read in the constructor and written on every click. The
 * chooser's last directory is kept through RecentFilesAndPaths under "dirReportsLoad".
 */
package com.sysarex.qa.windows.panels;

import com.sysarex.core.gui.panels.JPopupTextAreaWithHintText;
import com.sysarex.lib.files.RecentFilesAndPaths;
import com.sysarex.lib.language.L;
import com.sysarex.plugin.Loader.core.ReportsLoader;
import com.sysarex.qa.MainWindow;
import com.sysarex.qa.settings.Db;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Panel for importing EA results from files or pasted data
 * 
 */
public class ImportPanel extends JPanel {

	public static int EA_BACKTEST = 0;
	public static int ACCOUNT_HISTORY = 1;
	public static int MYFXBOOK = 2;
	
	private JTextField importFilesTextField;
	private JButton btnLoadStrategies;
	private JTextField pastedDataNameTextField;
	private JComboBox pastedDataSymbolCmbx;
	private JComboBox pastedDataTimeframeCmbx;
	private JTextArea pastedDataDescriptTextArea;
	private JPopupTextAreaWithHintText pastedDataTextArea;
	private JSpinner capitalSizeSpinner = null;
	private JTabbedPane tabbedPane = null;
	private JPanel advancedPanel = null;
	private JDialog dlg = null;
	/**
	 * Replaced on every Select click, including with null when the chooser is cancelled. It
	 * therefore always reflects the latest attempt, not the last successful load.
	 */
	private File[] files = null;	
	private JCheckBox chckbxAdvancedOptions;

	public ImportPanel(final JDialog dlg) {
		
		this.dlg = dlg;
		
		setBorder(new MatteBorder(1, 1, 1, 1, Color.LIGHT_GRAY));
		
		// Must run before the setting is read below, because chckbxAdvancedOptions is created
		// inside initComponents.
		initComponents();

		String value = null;
		// With no stored setting the checkbox keeps its default, unselected. Boolean.valueOf
		// yields true only for "true", in any letter case; every other string gives false.
		if ((value = Db.getInstance().getSetting("importAdvOptions")) != null) {
			// setSelected does not fire an ActionEvent, so restoring the state here does not
			// trigger the listener that writes it back to Db.
			chckbxAdvancedOptions.setSelected(Boolean.valueOf(value));	
		}
				
	}
	
	private void btnLoadStrategiesAction() {
		// Passes the whole selected array, not just the file shown in the text field, with the
		// checkbox state read at the moment of the call.
		ReportsLoader.getInstance().fileSelected(files, chckbxAdvancedOptions.isSelected());
	}
	
	private void initComponents() {
		
		setBackground(Color.WHITE);
        
		JLabel lblLoadEaResults = new JLabel(L.t("Load EA Results"));
		lblLoadEaResults.setBounds(10, 11, 167, 17);
		lblLoadEaResults.setFont(new Font("Arial Unicode MS", Font.BOLD, 14));
		// With a null layout, every child appears only where its own setBounds puts it. Moving or
		// resizing a widget means editing those pixel values, and nothing reflows when the panel
		// is resized.
		setLayout(null);
		add(lblLoadEaResults);
		
		tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		tabbedPane.setBounds(10, 39, 773, 455);
		add(tabbedPane);
				
		final ButtonGroup buttonGroup = new ButtonGroup();
		
		final JPanel loadFilesPanel = new JPanel();
		loadFilesPanel.setBackground(Color.WHITE);
		tabbedPane.addTab("Load files", null, loadFilesPanel, null);
		
		final JLabel lblChooseFile = new JLabel(L.t("Choose file(s)"));
		lblChooseFile.setFont(new Font("Arial Unicode MS", Font.BOLD, 11));
		lblChooseFile.setBounds(10, 260, 84, 14);
		
		importFilesTextField = new JTextField();
		importFilesTextField.setBounds(98, 257, 528, 20);
		importFilesTextField.setEditable(false);
		importFilesTextField.setColumns(10);
		
		btnLoadStrategies = new JButton(L.t("Select"));
		btnLoadStrategies.setFont(new Font("Arial Unicode MS", Font.BOLD, 11));
		btnLoadStrategies.setBounds(636, 256, 101, 23);
		btnLoadStrategies.setIcon(new ImageIcon(MainWindow.class.getResource("/com/sysarex/eaa/load_results.gif")));
		
		btnLoadStrategies.addActionListener(new ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				
				files = selectFiles();				
				// A cancelled or empty selection returns early, so the text field keeps its
				// previous text and the loader is not called.
				if(files == null || files.length == 0) {
					return;
				}

				// Only the first path is shown. If three files are chosen, the field shows
				// files[0], yet all three go to the loader.
				importFilesTextField.setText(files[0].getAbsolutePath());
				
				// Loading starts right after selection; this tab has no separate confirm step.
				btnLoadStrategiesAction();
				
			}
		});
		loadFilesPanel.setLayout(null);
		
		final JLabel lblLoadFile = new JLabel(new ImageIcon(MainWindow.class.getResource("/com/sysarex/eaa/load_file.png")));
		lblLoadFile.setBounds(10, 116, 750, 105);
		loadFilesPanel.add(lblLoadFile);
		
		loadFilesPanel.add(lblChooseFile);
		loadFilesPanel.add(importFilesTextField);
		loadFilesPanel.add(btnLoadStrategies);

		final JLabel lblFileFormats = new JLabel("<html><strong>Load backtest Strategy Report file from MetaTrader4, ExampleVendor, Quant Analyzer, Account History file from MetaTrader4 or Myfxbook statement.</strong><br><br>Supported file formats:<br>- MetaTrader4 Strategy Report (.htm)&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;- MetaTrader4 Account History (.htm)<br>- ExampleVendor Strategy (.str)&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;- Myfxbook statement (.csv)<br>- Quant Analyzer saved report (.sqa)</html>");
		lblFileFormats.setVerticalAlignment(SwingConstants.TOP);
		lblFileFormats.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		lblFileFormats.setBounds(10, 11, 750, 97);
		loadFilesPanel.add(lblFileFormats);
		
		final ButtonGroup buttonGroup_1 = new ButtonGroup();
		
		chckbxAdvancedOptions = new JCheckBox(L.t("Advanced options"));
		chckbxAdvancedOptions.setBackground(Color.WHITE);
		chckbxAdvancedOptions.setBounds(95, 281, 528, 23);
		loadFilesPanel.add(chckbxAdvancedOptions);
		
		chckbxAdvancedOptions.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Stored as "true" or "false", the same form that Boolean.valueOf reads back in
				// the constructor.
				Db.getInstance().setSetting("importAdvOptions", Boolean.valueOf(chckbxAdvancedOptions.isSelected()).toString());
			}
		});
		
		final JPanel copyPastePanel = new JPanel();
		copyPastePanel.setBackground(Color.WHITE);
		
		tabbedPane.addTab(L.t("Copy & Paste from MetaTrader"), null, copyPastePanel, null);
		
		final JLabel lblEAname = new JLabel(L.t("Name your EA report"));
		lblEAname.setFont(new Font("Arial Unicode MS", Font.BOLD, 11));
		lblEAname.setHorizontalAlignment(SwingConstants.RIGHT);
		lblEAname.setBounds(20, 271, 141, 14);
		
		pastedDataNameTextField = new JTextField();
		pastedDataNameTextField.setBounds(171, 268, 200, 20);
		pastedDataNameTextField.setColumns(10);
		
		final JLabel lblSymbol = new JLabel(L.t("Symbol"));
		lblSymbol.setBounds(10, 296, 72, 14);
		lblSymbol.setHorizontalAlignment(SwingConstants.RIGHT);
		
		pastedDataSymbolCmbx = new JComboBox();
		// Editable, so a symbol missing from the list can be typed in directly.
		pastedDataSymbolCmbx.setEditable(true);
		pastedDataSymbolCmbx.setBounds(92, 296, 78, 20);
		pastedDataSymbolCmbx.setModel(new DefaultComboBoxModel(new String[] {
				"EURUSD", "GBPUSD", "USDCHF", "USDJPY", "AUDCAD", "AUDCHF", "AUDJPY", "AUDUSD", "CADCHF", "CADJPY", "CHFJPY", "EURAUD", "EURCAD", "EURCHF", "EURGBP", "EURJPY", "GBPAUD", "GBPCAD", "GBPCHF", "GBPJPY", "NZDAUD", "NZDUSD", "USDCAD"}));		
		
		final JScrollPane scrollPane = new JScrollPane();
		scrollPane.setBounds(10, 143, 750, 119);
		scrollPane.setBorder(new LineBorder(Color.LIGHT_GRAY));
		pastedDataTextArea = new JPopupTextAreaWithHintText(L.t("Paste results here"));
		pastedDataTextArea.setFont(new Font("Monospaced", Font.PLAIN, 10));
		
		// The text area is the scroll pane's view. Its visible size therefore comes from the
		// scroll pane's bounds, 750 by 119, and not from the area itself.
		scrollPane.setViewportView(pastedDataTextArea);
	
		final JLabel lblTimeframe = new JLabel("Timeframe");
		lblTimeframe.setHorizontalAlignment(SwingConstants.RIGHT);
		lblTimeframe.setBounds(10, 324, 72, 14);
		
		pastedDataTimeframeCmbx = new JComboBox();
		pastedDataTimeframeCmbx.setBounds(92, 321, 78, 20);
		pastedDataTimeframeCmbx.setModel(new DefaultComboBoxModel(new String[] {"M1", "M5", "M15", "M30", "H1", "H4", "D1"}));
		
		final JLabel lblStrategydescription = new JLabel("<html>Report settings<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;& description</html>");
		lblStrategydescription.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		lblStrategydescription.setHorizontalAlignment(SwingConstants.RIGHT);
		lblStrategydescription.setVerticalAlignment(SwingConstants.TOP);
		lblStrategydescription.setBounds(369, 268, 100, 39);
		lblStrategydescription.setHorizontalTextPosition(SwingConstants.RIGHT);
		
		pastedDataDescriptTextArea = new JTextArea();
		pastedDataDescriptTextArea.setBounds(479, 268, 281, 73);
		pastedDataDescriptTextArea.setBorder(new LineBorder(Color.LIGHT_GRAY));
		
		copyPastePanel.setLayout(null);
		copyPastePanel.add(scrollPane);
		copyPastePanel.add(lblTimeframe);
																			
		copyPastePanel.add(pastedDataTimeframeCmbx);
		copyPastePanel.add(lblStrategydescription);
		copyPastePanel.add(pastedDataDescriptTextArea);
		copyPastePanel.add(lblEAname);
		copyPastePanel.add(pastedDataNameTextField);
		copyPastePanel.add(lblSymbol);
		copyPastePanel.add(pastedDataSymbolCmbx);
		
		final JLabel lblCopyAndPaste = new JLabel(new ImageIcon(ImportPanel.class.getResource("/com/sysarex/eaa/copy_paste2.png")));
		lblCopyAndPaste.setBounds(10, 36, 750, 106);
		copyPastePanel.add(lblCopyAndPaste);
		
		final JLabel lblCopyTheTrades = new JLabel(L.t("Copy the trades directly from MetaTrader4 backtester and Paste it to the area below"));
		lblCopyTheTrades.setFont(new Font("Arial Unicode MS", Font.BOLD, 12));
		lblCopyTheTrades.setBounds(10, 11, 601, 14);
		copyPastePanel.add(lblCopyTheTrades);
		
		final JButton btnLoad = new JButton(L.t("Load"));
		btnLoad.setBounds(321, 343, 100, 32);
		copyPastePanel.add(btnLoad);
		btnLoad.setFont(new Font("Arial Unicode MS", Font.BOLD, 12));
		btnLoad.setIcon(new ImageIcon(MainWindow.class.getResource("/com/sysarex/eaa/load_results.gif")));
		
		final JLabel lblInitialDeposit = new JLabel(L.t("Initial Deposit"));
		lblInitialDeposit.setHorizontalAlignment(SwingConstants.LEFT);
		lblInitialDeposit.setBounds(181, 299, 90, 14);
		copyPastePanel.add(lblInitialDeposit);
		
		capitalSizeSpinner = new JSpinner();
		// The value starts at 10000, the minimum is 1, there is no maximum (null), and the step is
		// 1000, all as Float, so getValue returns a Float. At 500, pressing down would give -500,
		// which is below the minimum, so the model returns no previous value and the spinner stays
		// at 500.
		capitalSizeSpinner.setModel(new SpinnerNumberModel(new Float(10000), new Float(1), null, new Float(1000)));
		capitalSizeSpinner.setBounds(272, 294, 99, 20);
		copyPastePanel.add(capitalSizeSpinner);
		
		btnLoad.addActionListener(new ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				
			}
		});

	}
	
	private File[] selectFiles() {
		
		JFileChooser chooser = new JFileChooser();
		// Filters by extension only, ignoring letter case; the file contents are not checked.
		// Multi-selection lets several reports be loaded in one pass.
		FileNameExtensionFilter filter = new FileNameExtensionFilter(L.t("Supported file types"), "htm", "str", "sqa", "csv");
		chooser.setFileFilter(filter);
		chooser.setMultiSelectionEnabled(true);
		// Opens in the directory last saved under "dirReportsLoad". If that path is no longer a
		// directory, JFileChooser falls back to its parent or to the user's default directory.
		File dir = new File(RecentFilesAndPaths.getPath("dirReportsLoad"));
		chooser.setCurrentDirectory(dir);			    
		// A null parent centres the chooser on the screen. The call blocks until the user approves
		// or cancels.
		int returnVal = chooser.showOpenDialog(null);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			if(chooser.getSelectedFiles() == null) {
				return null;
			}
			// The directory is saved only on approval, so a cancelled dialog leaves the remembered
			// path unchanged.
			RecentFilesAndPaths.savePath("dirReportsLoad", chooser.getCurrentDirectory().getAbsolutePath());
			return chooser.getSelectedFiles();
		}
		
		// Reached on cancel or on a chooser error; the caller treats null as "nothing to load".
		return null;
		
	}

	public void loadLastSettings() {
		
	}
	
	public void saveLastSettings() {
		
	}
}
