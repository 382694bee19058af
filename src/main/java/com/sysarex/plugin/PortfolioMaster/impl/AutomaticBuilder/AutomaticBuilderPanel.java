/*
 * Builds the automatic portfolio builder tab: a Swing panel with absolutely positioned controls
 * for portfolio size, ranking, correlation and sector limits, plus a progress and log area. When
 * the panel gets a change event, or when the SimpleStrategies databank is selected, it recomputes
 * the number of possible portfolios as a sum of binomial coefficients and shows it. The compute
 * button reads every control and validates the input against the SimpleStrategies and Portfolios
 * databanks. It then starts a brute-force or a genetic PortfolioMasterComputer, which is given the
 * progress widgets and buttons. The last started computer is kept in a field so that the Stop
 * button can reach it.
 */
package com.sysarex.plugin.PortfolioMaster.impl.AutomaticBuilder;

import com.sysarex.core.programLimitation.ProgramLimitation;
import com.sysarex.gui.components.controls.SQSpinner;
import com.sysarex.lib.app.MainApp;
import com.sysarex.lib.correlation.CorrelationType;
import com.sysarex.lib.correlation.CorrelationTypes;
import com.sysarex.lib.databank.Databank;
import com.sysarex.lib.databank.DatabanksRegistry;
import com.sysarex.lib.fitness.FitnessFunction;
import com.sysarex.lib.fitness.FitnessFunctions;
import com.sysarex.lib.items.ComboBoxIntItem;
import com.sysarex.lib.language.L;
import com.sysarex.lib.plugins.SQGlobalEvents;
import com.sysarex.lib.utils.SQUtils;
import com.sysarex.plugin.PortfolioMaster.PortfolioMasterTabPanel;
import com.sysarex.plugin.PortfolioMaster.impl.AutomaticBuilder.bruteForce.BFPortfolioMasterComputer;
import com.sysarex.plugin.PortfolioMaster.impl.AutomaticBuilder.genetic.GPortfolioMasterComputer;
import com.sysarex.plugin.PortfolioMaster.impl.AutomaticBuilder.genetic.PMGeneticSettings;
import com.sysarex.plugin.PortfolioMaster.impl.AutomaticBuilder.genetic.PMGeneticSettingsPanel;

import de.javasoft.swing.SimpleDropDownButton;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultCaret;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives change events through stateChanged, and through actionPerformed the action events of
 * the local compute button, which registers this panel as its listener.
 */
public class AutomaticBuilderPanel extends PortfolioMasterTabPanel implements ChangeListener, ActionListener
{
	/**
	 * Shared logger; every caught exception in this panel is only logged here and is not rethrown.
	 */
	public static final Logger Log = LoggerFactory.getLogger("AutomaticBuilderPanel");
	
	/**
	 * Action command set on btnStartLocal; actionPerformed passes it on to computeAction, whose
	 * body does not read it.
	 */
	public static final String RUN_LOCALLY = "RunLocaly";	
	
	private JLabel lblStrategiesSelected;
	private JLabel lblPossiblePortfolios;
	private SQSpinner spinnerStrMin;
	private SQSpinner spinnerStrMax;
	private JSpinner spinnerPortfolioMax;
	private JLabel lblTask;
	private JProgressBar progressBar;
	/**
	 * Items carry an int value that computeAction passes to the computer as the correlation
	 * period.
	 */
	private JComboBox<ComboBoxIntItem> cmbPeriod;
	private JComboBox<CorrelationType> cmbType;
	private JComboBox<FitnessFunction> cmbFitnessFunction;
	private JButton btnStop;
	/**
	 * Created hidden in initComponents and given no listener here, so btnStartLocal is the button
	 * that starts computation.
	 */
	private SimpleDropDownButton btnStart;
	private JButton btnClearLog;
	private JTextArea logArea;
	private JCheckBox chckbxAutoScrollLog;
	private JSpinner spinnerMaxCorrelation;
	private JCheckBox checkBoxAllowNegativeCorrelation;
	private JCheckBox checkBoxAddEmptyPeriods;
	private JLabel lblRemaining;
	private JLabel lblSpeed;
	private JLabel lblComputed;
	/**
	 * Created invisible in initComponents, yet still handed to both computer types together with
	 * lblOnGrid.
	 */
	private JLabel lblLocally;
	private JLabel lblOnGrid;
	private JLabel lblSkipped;
	private JButton btnStartLocal;
	
	/**
	 * Genetic search settings owned by this panel: the settings dialog edits this same object,
	 * settingsChanged stores the possible-portfolio count in it, and the genetic computer receives
	 * it.
	 */
	private PMGeneticSettings geneticSettings = new PMGeneticSettings();

	/**
	 * The order matters: initComponents must create the combo boxes before the two reload calls
	 * fill them. setPredefinedSetings runs after those reloads so that the ProfitLoss correlation
	 * type is already in the combo. The final call applies the initially checked auto-scroll box
	 * to the log caret.
	 */
	public AutomaticBuilderPanel(String pluginName)
	{
		super(pluginName);
		this.setBackground(Color.WHITE);
		this.setForeground(Color.WHITE);
		initComponents();
		reloadAvailableFitnessFunctions();
		reloadAvailableCorrelationTypes();
		setPredefinedSetings();
		chckbxAutoScrollLogAction();
	}

	/**
	 * Rebuilds the fitness function combo from the FitnessFunctions registry while keeping the
	 * current choice. The old selection is captured before removeAllItems clears it, then restored
	 * by looking up the registry entry named after the old item's simple class name, so the choice
	 * is matched by class even when the list entries are new instances.
	 */
	private void reloadAvailableFitnessFunctions()
	{
		try
		{			
			FitnessFunction selected = (FitnessFunction) cmbFitnessFunction.getSelectedItem();
			
			cmbFitnessFunction.removeAllItems();
			for(FitnessFunction f : FitnessFunctions.getInstance().getAvailableClasses())
			{
				cmbFitnessFunction.addItem(f);
			}
			
			// On the first fill, nothing is selected yet, so no restore is attempted.
			if( selected != null )
			{
				FitnessFunction item = FitnessFunctions.getInstance().findClassByName(selected.getClass().getSimpleName());
				cmbFitnessFunction.setSelectedItem(item);
			}
			
		} catch(Exception e)
		{
			Log.error("Exc.", e);
		}
	}
	
	/**
	 * Same capture, rebuild and restore-by-class-name sequence as reloadAvailableFitnessFunctions,
	 * applied to the correlation type combo and the CorrelationTypes registry.
	 */
	private void reloadAvailableCorrelationTypes()
	{
		try
		{			
			CorrelationType selected = (CorrelationType) this.cmbType.getSelectedItem();
			
			cmbType.removeAllItems();
			for(CorrelationType t : CorrelationTypes.getInstance().getAvailableClasses())
			{
				cmbType.addItem(t);
			}
			
			if( selected != null )
			{
				CorrelationType item = CorrelationTypes.getInstance().findClassByName(selected.getClass().getSimpleName());
				cmbType.setSelectedItem(item);
			}
			
		} catch(Exception e)
		{
			Log.error("Exc.", e);
		}
	}

	/**
	 * Index 1 is the second period item added in initComponents, the one labelled Day with value
	 * 10. If the registry has no ProfitLoss correlation type, the combo keeps whatever the reload
	 * selected.
	 */
	private void setPredefinedSetings()
	{
		cmbPeriod.setSelectedIndex(1);

		try
		{
			CorrelationType type = CorrelationTypes.getInstance().findClassByName("ProfitLoss");
			if (type == null) return;
			cmbType.setSelectedItem(type);
		}
		catch (Exception e)
		{
			Log.error("Exception", e);
		}
	}
	
	/**
	 * Makes each registry rescan its available classes first, and only then refills the matching
	 * combo, so that newly loaded custom classes appear in the list.
	 */
	@Override
	public void reloadCustomClasses()
	{
		try
		{
			CorrelationTypes.getInstance().loadAvailableClasses();
			reloadAvailableCorrelationTypes();

			FitnessFunctions.getInstance().loadAvailableClasses();
			reloadAvailableFitnessFunctions();
		}
		catch (Exception e)
		{
			Log.error("Exc.", e);
		}
	}
	
	/**
	 * Most recently started computer, or null before the first run; stopAction uses it, so
	 * starting a new run replaces the reference to the previous one.
	 */
	PortfolioMasterComputer computer = null;
	private JRadioButton rdbtnBruteForce;
	private JRadioButton rdbtnGenetic;
	private JSpinner spinnerMaxSector;
	
	/**
	 * Runs when the compute button is pressed. It validates the selection, optionally empties the
	 * Portfolios databank, configures it, checks the size range, counts the possible portfolios,
	 * then builds and executes a computer. Any early return leaves no computer started, and both
	 * Exception and Error are caught and logged so a failure never leaves this Swing handler.
	 */
	@SuppressWarnings("rawtypes")
	private void computeAction(String actionCommand)
	{
		try
		{
			Databank simpleStratsDb = DatabanksRegistry.get("SimpleStrategies");
			Databank portfolioDb = DatabanksRegistry.get("Portfolios");
			
			int selectedCount = simpleStratsDb.getNumberOfSelectedResults();
			
			// Only an empty selection is rejected here. A selection smaller than the minimum
			// portfolio size is caught further down, when the possible-portfolio count comes out
			// as zero.
			if (selectedCount == 0)
			{
				JOptionPane.showMessageDialog(MainApp.getFrame(), L.t("You have to select at least 2 simple strategies to create portfolio."), L.t("Create Portfolio error"),
						JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			// In the free version, a selection of more than 4 strategies stops the run with the
			// limitation dialog.
			if (MainApp.isItFreeVersion() && selectedCount > 4)
			{
				ProgramLimitation.displayLimitationDialog(
						L.tHtml("Free version is limited to maximum 4 strategies in the portfolio.<br>Please consider purchasing full version to support the development."));
				return;
			}

			// Created portfolios go into the Portfolios databank. If it already holds results, the
			// user must agree to clear it; any answer other than YES (index 0) aborts the whole
			// run without touching the databank.
			if (portfolioDb.getNumberOfResults() > 0 )
			{
				if(JOptionPane.showConfirmDialog(
						MainApp.getFrame(),
						L.t("There are some strategies in Portfolio databank.") + "\n" +
						L.t("Automatic Portfolio Builder will output created portfolios\nto this databank, do you want to empty it first?"),
						L.t("User Confirmation"), JOptionPane.YES_NO_OPTION ) != 0) return;				
			
				portfolioDb.deleteAll();
			}

			// The databank keeps at most this many portfolios (1 to 10000 per the spinner model)
			// and ranks them with the selected fitness function.
			portfolioDb.setMaximumResults( ((Integer)spinnerPortfolioMax.getValue()).intValue() );
			FitnessFunction fitnessFunction = (FitnessFunction) cmbFitnessFunction.getSelectedItem();
			portfolioDb.setFitnessFunction(fitnessFunction);
			
			int min = ((Integer) spinnerStrMin.getValue()).intValue();
			int max = ((Integer) spinnerStrMax.getValue()).intValue();
			// Equal min and max are allowed and mean a single portfolio size.
			if (min > max)
			{
				JOptionPane.showMessageDialog(MainApp.getFrame(),
						L.t("# of strategies in portfolio") + "\n" + L.t("Max must be greater than min."), L.t("Create Portfolio error"), JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			// Unboxed straight from the spinner; its model has no bounds, so zero or negative
			// values reach the computer unchanged.
			int maxSimpleStratsFromTheSameSector = (Integer) this.spinnerMaxSector.getValue();
			int period = ((ComboBoxIntItem)cmbPeriod.getSelectedItem()).value;
			CorrelationType correlationType = (CorrelationType) cmbType.getSelectedItem();
			// The spinner model is built from double values, so getValue yields a Double here,
			// within 0 to 1.
			double maxAllowedCorrelationBetweenStrategies = ((Double) spinnerMaxCorrelation.getValue()).doubleValue();
			boolean doIncludeNegativeCorrelation = checkBoxAllowNegativeCorrelation.isSelected();
			boolean addEmptyPeriods = checkBoxAddEmptyPeriods.isSelected();
			
			// find how many portfolios could be computed
			BigInteger possiblePortfolios = calculateMaxNumberOfPortfolios(selectedCount, min, max);
			
			// Zero possible portfolios means the size range cannot be drawn from the selection.
			// For example, 3 selected strategies with min 4 gives an empty sum.
			if (possiblePortfolios.compareTo(BigInteger.valueOf(0)) == 0)
			{
				JOptionPane.showMessageDialog(MainApp.getFrame(), L.t("Please check your settings. Number of possible portfolios must be greater than 0."), L.t("Create Portfolio error"),
						JOptionPane.ERROR_MESSAGE);
				return;
			}		
			
            // The bar is fixed to a 0 to 100 scale, so the computer is expected to report progress
            // as a percentage.
            progressBar.setMinimum(0);
            progressBar.setMaximum(100);			
			
			// Broadcasts a request to switch the visible databank to Portfolios, where the results
			// will appear.
			SQGlobalEvents.getInstance().callChangeEvent("SelectDatabank", "Portfolios");			
			
            logArea.setText("");
			
			// Raw list of the selected strategies, handed unchanged to the computer; hence the
			// rawtypes suppression on this method.
			ArrayList simpleStrats = simpleStratsDb.getSelectedResults();
			
			// portfolio size can't be greater than simple stats total size
			if( max > simpleStrats.size() ) max = simpleStrats.size();
			
			boolean shouldUseBruteForce = rdbtnBruteForce.isSelected();
			
			// For small searches (fewer than 500 candidates) the user is offered brute force when
			// genetic search is chosen. Example: 5 strategies with min 2 and max 3 gives
			// C(5,2)+C(5,3) = 10+10 = 20 portfolios, so the question appears. Declining keeps the
			// genetic method.
			if( possiblePortfolios.compareTo(BigInteger.valueOf(500)) < 0 )
			{
				if( shouldUseBruteForce == false )
				{
					if( JOptionPane.showConfirmDialog(
							MainApp.getFrame(),
							L.t("The number of possible portfolios is very small, Genetic approach doesn't make sense in this case.") + "\n" +
							L.t("Do you want to use Brute Force method instead?"),
							L.t("Question"), JOptionPane.YES_NO_OPTION) == 0 )
					{
						shouldUseBruteForce = true;
					}
				}
			}			
			
			// Both computers receive the same constraints and widgets; the genetic variant
			// additionally receives geneticSettings. The result is stored in the field before
			// execute so that Stop can reach the running computer.
			if( shouldUseBruteForce )
			{
				computer = new BFPortfolioMasterComputer(simpleStrats, min, max, possiblePortfolios, fitnessFunction, period, correlationType,
						maxAllowedCorrelationBetweenStrategies, doIncludeNegativeCorrelation, addEmptyPeriods, maxSimpleStratsFromTheSameSector,
						progressBar, lblTask, lblComputed, lblSpeed, lblRemaining,
						lblLocally, lblOnGrid, lblSkipped,
						btnStartLocal, btnStop, logArea);
			}
			else
			{
				computer = new GPortfolioMasterComputer(simpleStrats, min, max, possiblePortfolios, fitnessFunction, period, correlationType,
						maxAllowedCorrelationBetweenStrategies, doIncludeNegativeCorrelation, addEmptyPeriods, maxSimpleStratsFromTheSameSector,
						geneticSettings, progressBar, lblTask, lblComputed, lblSpeed, lblRemaining,
						lblLocally, lblOnGrid, lblSkipped,
						btnStartLocal, btnStop, logArea);
			}

			computer.execute();
		}
		catch (Exception e)
		{
			Log.error("Exc.", e);
		}
		catch (Error e)
		{
			Log.error("Error.", e);
		}
	}
	/**
	 * Logs the stop request and forwards it to the last started computer; nothing happens if no
	 * run has been started yet.
	 */
	private void stopAction()
	{
		if( computer != null )
		{
			logArea.append("Stopping...\n");
			computer.stop();
		}
	}
	/**
	 * Reacts only to selection of the SimpleStrategies databank, recounting the selected
	 * strategies and possible portfolios; other names and null are ignored.
	 */
	@Override
	public void databankSelectionChanged(String name)
	{
		if (name == null) return;

		if (name.equals("SimpleStrategies"))
		{
			settingsChanged();
			return;
		}
	}	

	/*************************************************************************************************
	 * Update GUI
	 *************************************************************************************************/	
	private void settingsChanged()
	{
		try
		{
			int selectedCount = DatabanksRegistry.get("SimpleStrategies").getNumberOfSelectedResults();
			lblStrategiesSelected.setText(selectedCount + ""); //$NON-NLS-1$ //$NON-NLS-2$
			
			int min = ((Integer)spinnerStrMin.getValue()).intValue();
			int max = ((Integer)spinnerStrMax.getValue()).intValue();
			if( selectedCount < min )
			{
				lblPossiblePortfolios.setText("0");
				return;
			}

			if( min > max )
			{			
				lblPossiblePortfolios.setText("0");
				return;
			}
			
			BigInteger possiblePortfolios = calculateMaxNumberOfPortfolios(selectedCount, min, max);			
			
			this.geneticSettings.set(PMGeneticSettings.KEY_NUMBER_OF_POSSIBLE_PORTFOLIOS, possiblePortfolios.min(BigInteger.valueOf(Long.MAX_VALUE)).longValue());			
			lblPossiblePortfolios.setText(possiblePortfolios + "");
			
		} catch(Exception e)
		{
			Log.error("Exc.", e);
		}		
	}

	/**
	 * Sums the binomial coefficients n!/((n-k)!·k!) for every portfolio size k from min to max,
	 * where n is the number of selected strategies. BigInteger is used because the factorials
	 * overflow long quickly. Example: n = 4, min 2, max 4 gives 6+4+1 = 11. If min > max, the loop
	 * does not run and the result is 0.
	 */
	private BigInteger calculateMaxNumberOfPortfolios(int selectedCount, int min, int max)
	{
		// number of possible portfolios
        BigInteger possiblePortfolios = BigInteger.valueOf(0);
        for(int k = min; k <= max; k++) 
        {
            possiblePortfolios = possiblePortfolios.add(fact(selectedCount).divide(
            		fact(selectedCount - k).multiply(fact(k))
            		)
            		);
        }
		return possiblePortfolios;
	}
	/**
	 * Delegates to SQUtils.factorialBig for the BigInteger factorial used in the binomial sum.
	 */
	private BigInteger fact(int n)
	{
        return SQUtils.factorialBig(n);
	}	
	
	/**
	 * Any change event delivered to this panel, including from the two size spinners that receive
	 * it in their constructor, recomputes the displayed counts.
	 */
	@Override
	public void stateChanged(ChangeEvent e)
	{
		settingsChanged();
	}
	private void btnClearLogAction()
	{
		logArea.setText("");
	}
	
	/**
	 * With auto-scroll on, the caret is first moved to the end of the text and then set to follow
	 * every update, so appended log lines keep the view at the bottom. With it off, the caret
	 * stays put and the view no longer jumps as text is added.
	 */
	private void chckbxAutoScrollLogAction()
	{		
		DefaultCaret caret = (DefaultCaret)logArea.getCaret();
		
		boolean autoScroll = chckbxAutoScrollLog.isSelected();
		
		if( autoScroll )
		{
			logArea.setCaretPosition(logArea.getDocument().getLength());		
			caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
		} else
		{
			caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
		}		
	}
	
	/**
	 * Every action event routed here starts a computation; the action command is passed along but
	 * does not change the behavior.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		computeAction(e.getActionCommand());

	}
	
	/**
	 * Opens a PMGeneticSettingsPanel over the main frame that edits the panel's own
	 * geneticSettings instance, so the changes are seen by the next genetic run.
	 */
	private void btnGeneticSettingsAction()
	{
		PMGeneticSettingsPanel settingsPanel = new PMGeneticSettingsPanel(this.geneticSettings );
		settingsPanel.setLocationRelativeTo(MainApp.getFrame());
		settingsPanel.setVisible(true);		
	}
	
	/*************************************************************************************************
	 * Save / Load
	 *************************************************************************************************/	
	private final static String SETTINGS_FILE_PATH = MainApp.getDataPath() + "/settings/plugins/PortfolioMasterAutomaticBuilder/PortfolioMasterGenetic.ini";
	
	/**
	 * Writes the current geneticSettings to the ini file under the application data path;
	 * exceptions are logged only.
	 */
	@Override
	public void loadSettings()
	{
		try
		{
			File file = new File(SETTINGS_FILE_PATH);
			geneticSettings.saveToFile(file);						
		}catch(Exception e) { Log.error("Exc.", e); }
	}	

	/**
	 * Reads geneticSettings from the ini file if it exists; with no file, the in-memory settings
	 * stay as they are.
	 */
	@Override
	public void applySettings()
	{
		try
		{
			File file = new File(SETTINGS_FILE_PATH);
			if( !file.exists() ) return;
			
			geneticSettings.loadFromFile(file);			
		}catch(Exception e) { Log.error("Exc.", e); }
	}	
	
	/*************************************************************************************************
	 * GUI
	 *************************************************************************************************/	
	private void initComponents()
	{
		setLayout(null);
		
		JPanel panel = new JPanel();
		panel.setBorder( new LineBorder( Color.LIGHT_GRAY ) );
		panel.setBounds(410, 11, 350, 295);
		add(panel);
		
		JLabel lblNewLabel_9 = new JLabel(L.t("Ranking options")); 
		lblNewLabel_9.setBounds(10, 11, 206, 15);
		lblNewLabel_9.setFont(new Font("Arial Unicode MS", Font.BOLD, 11));
		
		JLabel lblNewLabel_12 = new JLabel(L.t("Rank portfolio by")); 
		lblNewLabel_12.setBounds(10, 37, 123, 14);
		lblNewLabel_12.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		
		cmbFitnessFunction = new JComboBox<>();
		cmbFitnessFunction.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		cmbFitnessFunction.setBounds(137, 37, 194, 20);
		panel.setLayout(null);
		panel.add(lblNewLabel_9);
		panel.add(lblNewLabel_12);
		panel.add(cmbFitnessFunction);
		
		JLabel correlationTitle = new JLabel(L.t("Correlation Settings")); 
		correlationTitle.setBounds(10, 85, 206, 15);
		panel.add(correlationTitle);
		correlationTitle.setFont(new Font("Arial Unicode MS", Font.BOLD, 11));
				
		JLabel lblNewLabel_10 = new JLabel(L.t("Max allowed correlation between strategies in portfolio"));
		lblNewLabel_10.setBounds(10, 111, 265, 14);
		panel.add(lblNewLabel_10);
		lblNewLabel_10.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));		

		JLabel lblNewLabel_10_2 = new JLabel(L.t("Correlation of")); 
		lblNewLabel_10_2.setBounds(10, 136, 81, 14);
		panel.add(lblNewLabel_10_2);
		lblNewLabel_10_2.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		
		cmbType = new JComboBox<>();
		cmbType.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		cmbType.setBounds(101, 133, 230, 20);
		panel.add(cmbType);
		
		JLabel lblNewLabel_11 = new JLabel(L.t("Allow negative correlation")); 
		lblNewLabel_11.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		lblNewLabel_11.setBounds(10, 188, 142, 23);
		panel.add(lblNewLabel_11);
		
		checkBoxAllowNegativeCorrelation = new JCheckBox("");
		checkBoxAllowNegativeCorrelation.setVerticalAlignment(SwingConstants.TOP);
		checkBoxAllowNegativeCorrelation.setBounds(158, 188, 21, 23);
		panel.add(checkBoxAllowNegativeCorrelation);
		
		JLabel lblNewLabel_10_2_1_1 = new JLabel(L.t("by")); 
		lblNewLabel_10_2_1_1.setBounds(70, 164, 21, 14);
		panel.add(lblNewLabel_10_2_1_1);
		lblNewLabel_10_2_1_1.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		
		cmbPeriod = new JComboBox<>();
		cmbPeriod.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		cmbPeriod.setBounds(102, 161, 81, 20);
		panel.add(cmbPeriod);
		
		// The int value of each item, not the label, is what reaches the computer as the period.
		cmbPeriod.addItem(new ComboBoxIntItem(5,  L.t("Hour")));
		cmbPeriod.addItem(new ComboBoxIntItem(10, L.t("Day")));
		cmbPeriod.addItem(new ComboBoxIntItem(20, L.t("Week")));
		cmbPeriod.addItem(new ComboBoxIntItem(30, L.t("Month")));		
		
		spinnerMaxCorrelation = new JSpinner();
		spinnerMaxCorrelation.setBounds(285, 108, 46, 20);
		panel.add(spinnerMaxCorrelation);
		// Starts at 0.30 and is limited to 0 to 1 in steps of 0.10.
		spinnerMaxCorrelation.setModel(new SpinnerNumberModel(0.30, 0, 1.00, 0.10));
		spinnerMaxCorrelation.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		
		JLabel lblNewLabel_11_1 = new JLabel(L.t("Add empty periods")); 
		lblNewLabel_11_1.setHorizontalAlignment(SwingConstants.TRAILING);
		lblNewLabel_11_1.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		lblNewLabel_11_1.setBounds(190, 188, 115, 23);
		panel.add(lblNewLabel_11_1);
		
		checkBoxAddEmptyPeriods = new JCheckBox("");
		checkBoxAddEmptyPeriods.setVerticalAlignment(SwingConstants.TOP);
		checkBoxAddEmptyPeriods.setBounds(310, 188, 21, 23);
		panel.add(checkBoxAddEmptyPeriods);
		
		JLabel lblNewLabel_9_1 = new JLabel(L.t("Sectors selection")); 
		lblNewLabel_9_1.setFont(new Font("Arial Unicode MS", Font.BOLD, 11));
		lblNewLabel_9_1.setBounds(10, 235, 206, 15);
		panel.add(lblNewLabel_9_1);
		
		JLabel lblNewLabel_10_1 = new JLabel(L.t("Max allowed strategies from the same sector")); 
		lblNewLabel_10_1.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		lblNewLabel_10_1.setBounds(10, 261, 265, 14);
		panel.add(lblNewLabel_10_1);
		
		spinnerMaxSector = new JSpinner();
		// No minimum or maximum is set, so any integer can be entered; the default is 0.
		spinnerMaxSector.setModel(new SpinnerNumberModel(new Integer(0), null, null, new Integer(1)));
		spinnerMaxSector.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		spinnerMaxSector.setBounds(285, 258, 46, 20);
		panel.add(spinnerMaxSector);
		
		JPanel panel_1 = new JPanel();
		panel_1.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		panel_1.setBounds(10, 72, 330, 2);
		panel.add(panel_1);
				
		JPanel panel_1_1 = new JPanel();
		panel_1_1.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		panel_1_1.setBounds(10, 222, 330, 2);
		panel.add(panel_1_1);		
		
		JPanel panel_2 = new JPanel();
		panel_2.setBorder( new LineBorder( Color.LIGHT_GRAY ) );
		panel_2.setBounds(10, 11, 390, 295);
		add(panel_2);
		
		JLabel titleLabel = new JLabel(L.t("Automatic Portfolio Computer"));
		titleLabel.setBounds(10, 11, 232, 15);
		titleLabel.setFont(new Font("Arial Unicode MS", Font.BOLD, 12));
		
		JLabel descLabel = new JLabel(L.t("a tool for automatic creation of optimal portfolio with given predefined constraints"));
		descLabel.setVerticalAlignment(SwingConstants.TOP);
		descLabel.setBounds(10, 32, 370, 32);
		descLabel.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		
		JLabel label_1 = new JLabel(L.t("# of strategies in portfolio")); 
		label_1.setBounds(10, 200, 165, 14);
		label_1.setFont(new Font("Arial Unicode MS", Font.BOLD, 11));
		
		JLabel lblNewLabel_2 = new JLabel(L.t("min") + ":"); 
		lblNewLabel_2.setBounds(188, 203, 37, 14);
		lblNewLabel_2.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		lblNewLabel_2.setHorizontalAlignment(SwingConstants.RIGHT);
		
		// The panel is passed to SQSpinner as this spinner's listener owner, and changing it
		// triggers settingsChanged through stateChanged.
		spinnerStrMin = new SQSpinner(this);
		spinnerStrMin.setBounds(227, 200, 68, 20);
		// The minimum is 2, so a portfolio always has at least two strategies; Integer values
		// match the casts in computeAction and settingsChanged.
		spinnerStrMin.setModel(new SpinnerNumberModel(new Integer(2), new Integer(2), new Integer(Integer.MAX_VALUE), new Integer(1)));
		spinnerStrMin.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		
		JLabel lblNewLabel_4 = new JLabel(L.t("max") + ":"); 
		lblNewLabel_4.setBounds(294, 203, 37, 14);
		lblNewLabel_4.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		lblNewLabel_4.setHorizontalAlignment(SwingConstants.RIGHT);
		
		spinnerStrMax = new SQSpinner(this);
		spinnerStrMax.setBounds(334, 200, 46, 20);
		spinnerStrMax.setModel(new SpinnerNumberModel(new Integer(2), new Integer(2), new Integer(Integer.MAX_VALUE), new Integer(1)));
		spinnerStrMax.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		panel_2.setLayout(null);
		panel_2.add(titleLabel);
		panel_2.add(descLabel);
		panel_2.add(label_1);
		panel_2.add(lblNewLabel_2);
		panel_2.add(spinnerStrMin);
		panel_2.add(lblNewLabel_4);
		panel_2.add(spinnerStrMax);
		
		JLabel label_2_1 = new JLabel(L.t("Total simple strategies selected") + ":"); 
		label_2_1.setBounds(10, 172, 165, 14);
		panel_2.add(label_2_1);
		label_2_1.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		
		lblStrategiesSelected = new JLabel("0");
		lblStrategiesSelected.setBounds(334, 172, 46, 14);
		panel_2.add(lblStrategiesSelected);
		lblStrategiesSelected.setHorizontalAlignment(SwingConstants.RIGHT);
		lblStrategiesSelected.setFont(new Font("Arial Unicode MS", Font.BOLD, 11));
		
		JLabel label1 = new JLabel(L.t("Number of possible portfolios") + ":"); 
		label1.setBounds(10, 239, 185, 14);
		panel_2.add(label1);
		label1.setForeground(Color.BLACK);
		label1.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		
		lblPossiblePortfolios = new JLabel("0");
		lblPossiblePortfolios.setBounds(200, 239, 180, 14);
		panel_2.add(lblPossiblePortfolios);
		lblPossiblePortfolios.setHorizontalAlignment(SwingConstants.RIGHT);
		lblPossiblePortfolios.setForeground(Color.BLACK);
		lblPossiblePortfolios.setFont(new Font("Arial Unicode MS", Font.BOLD, 11));
		
		JLabel lblNewLabel_10_1_1 = new JLabel(L.t("Maximum portfolios to store in databank")); 
		lblNewLabel_10_1_1.setBounds(10, 264, 232, 14);
		panel_2.add(lblNewLabel_10_1_1);
		lblNewLabel_10_1_1.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		
		spinnerPortfolioMax = new JSpinner();
		spinnerPortfolioMax.setBounds(317, 261, 63, 20);
		panel_2.add(spinnerPortfolioMax);
		// Integer model from 1 to 10000 with a default of 100; computeAction applies it as the
		// Portfolios databank's result limit.
		spinnerPortfolioMax.setModel(new SpinnerNumberModel(100, 1, 10000, 1));
		spinnerPortfolioMax.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		
		JLabel lblNewLabel_9_1_1 = new JLabel(L.t("Search for portfolios using")); 
		lblNewLabel_9_1_1.setFont(new Font("Arial Unicode MS", Font.BOLD, 11));
		lblNewLabel_9_1_1.setBounds(10, 81, 206, 15);
		panel_2.add(lblNewLabel_9_1_1);
		
		rdbtnBruteForce = new JRadioButton(L.t("Brute force")); 
		// Brute force is the default method; the ButtonGroup below keeps exactly one of the two
		// radio buttons selected.
		rdbtnBruteForce.setSelected(true);
		rdbtnBruteForce.setBounds(20, 103, 109, 23);
		panel_2.add(rdbtnBruteForce);
		
		rdbtnGenetic = new JRadioButton(L.t("Genetic search")); 
		rdbtnGenetic.setBounds(20, 129, 109, 23);
		panel_2.add(rdbtnGenetic);
		
		ButtonGroup bg = new ButtonGroup();
		bg.add(rdbtnBruteForce);
		bg.add(rdbtnGenetic);
		
		JPanel panel_3 = new JPanel();
		panel_3.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		panel_3.setBounds(10, 159, 370, 2);
		panel_2.add(panel_3);
		
		JPanel panel_3_1 = new JPanel();
		panel_3_1.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		panel_3_1.setBounds(10, 72, 370, 2);
		panel_2.add(panel_3_1);		
		
		JLabel lblMoreInfo = new JLabel(L.t("More information"));
		lblMoreInfo.setHorizontalAlignment(SwingConstants.TRAILING);
		lblMoreInfo.setBounds(213, 11, 167, 14);
		panel_2.add(lblMoreInfo);
		lblMoreInfo.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		lblMoreInfo.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		lblMoreInfo.setForeground(Color.BLUE );
		
		JButton btnNewButton = new JButton(L.t("Genetic settings")); 
		btnNewButton.setBounds(246, 129, 134, 23);
		btnNewButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e)
			{
				btnGeneticSettingsAction();
			}
		});
		panel_2.add(btnNewButton);
				
		lblMoreInfo.addMouseListener( new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// Opens the documentation page for this tool in the default browser when the label
				// is clicked.
				SQUtils.openUrlInDefaultWebBrowser("www.sysarex.com/doc/article/portfolio-master-automatic-portfolio-builder.html", MainApp.getFrame() ); 
			}					
		});

		JPanel panel_7 = new JPanel();
		panel_7.setBorder( new LineBorder( Color.LIGHT_GRAY ) );
		panel_7.setBounds(10, 317, 750, 262);
		add(panel_7);

		JLabel lblEstimatedTimeTitle = new JLabel(L.t("Estimated time to finish") + ":");
		lblEstimatedTimeTitle.setBounds(407, 63, 128, 14);
		lblEstimatedTimeTitle.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		
		lblRemaining = new JLabel("-"); 
		lblRemaining.setBounds(545, 63, 142, 14);
		lblRemaining.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		
		JLabel lblCurrentTaskTitle = new JLabel(L.t("Current task") + ":"); 
		lblCurrentTaskTitle.setBounds(10, 88, 73, 14);
		lblCurrentTaskTitle.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		
		lblTask = new JLabel("-"); 
		lblTask.setBounds(80, 88, 660, 14);
		lblTask.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setBounds(10, 125, 730, 98);
				
		logArea = new JTextArea();
		scrollPane.setViewportView(logArea);
		
		progressBar = new JProgressBar();
		progressBar.setBounds(10, 105, 730, 15);
		
		panel_7.setLayout(null);
		panel_7.add(lblEstimatedTimeTitle);
		panel_7.add(lblRemaining);
		panel_7.add(lblCurrentTaskTitle);
		panel_7.add(lblTask);
		panel_7.add(progressBar);
		panel_7.add(scrollPane);
		
		btnClearLog = new JButton(L.t("Clear log"));
		btnClearLog.setBounds(10, 234, 75, 20);
		panel_7.add(btnClearLog);
		btnClearLog.setFont(new Font("Arial Unicode MS", Font.PLAIN, 10));
		
		chckbxAutoScrollLog = new JCheckBox(L.t("Auto scroll log"));
		chckbxAutoScrollLog.setBounds(91, 234, 97, 20);
		panel_7.add(chckbxAutoScrollLog);
		// Checked by default; the constructor then applies this state to the log caret through
		// chckbxAutoScrollLogAction.
		chckbxAutoScrollLog.setSelected(true);
		chckbxAutoScrollLog.setFont(new Font("Arial Unicode MS", Font.PLAIN, 10));
		
		btnStart = new SimpleDropDownButton(L.t("Compute portfolios"));
		btnStart.setFont(new Font("Arial Unicode MS", Font.BOLD, 11));
		btnStart.setBounds(229, 233, 166, 20);
		btnStart.setVisible(false);
		panel_7.add(btnStart);
		
		btnStop = new JButton("Stop"); 
		btnStop.setBounds(307, 11, 73, 38);
		panel_7.add(btnStop);
		// Disabled until a run starts; the computers receive both this button and btnStartLocal.
		btnStop.setEnabled(false);
		btnStop.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent e)
			{
				stopAction();
			}
			
		});
		btnStop.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		
		JLabel lblNewLabel_14 = new JLabel(L.t("Portfolios computed") + ":"); 
		lblNewLabel_14.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		lblNewLabel_14.setBounds(407, 11, 128, 14);
		panel_7.add(lblNewLabel_14);
		
		JLabel lblNewLabel_13 = new JLabel(L.t("Speed of generation") + ":"); 
		lblNewLabel_13.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		lblNewLabel_13.setBounds(407, 45, 128, 14);
		panel_7.add(lblNewLabel_13);
		
		lblSpeed = new JLabel("-");
		lblSpeed.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		lblSpeed.setBounds(545, 45, 142, 14);
		panel_7.add(lblSpeed);		
		
		lblComputed = new JLabel("-");
		lblComputed.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		lblComputed.setBounds(545, 11, 112, 14);
		panel_7.add(lblComputed);
		
		lblLocally = new JLabel("-");
		lblLocally.setVisible(false);
		lblLocally.setBounds(407, 237, 20, 14);
		panel_7.add(lblLocally);		
		
		lblOnGrid = new JLabel("-");
		lblOnGrid.setVisible(false);
		lblOnGrid.setBounds(437, 237, 20, 14);
		panel_7.add(lblOnGrid);		
		
		JLabel lblNewLabel_14_1 = new JLabel(L.t("skipped"));
		lblNewLabel_14_1.setBounds(667, 27, 46, 14);
		panel_7.add(lblNewLabel_14_1);
		
		lblSkipped = new JLabel("-");
		lblSkipped.setBounds(545, 27, 46, 14);
		panel_7.add(lblSkipped);
		
		JLabel lblNewLabel_14_2 = new JLabel(L.t("total"));
		lblNewLabel_14_2.setBounds(667, 11, 46, 14);
		panel_7.add(lblNewLabel_14_2);
		
		btnStartLocal = new JButton(L.t("Compute portfolios"));
		btnStartLocal.setFont(new Font("Arial Unicode MS", Font.BOLD, 11));
		btnStartLocal.setBounds(10, 11, 287, 38);
		// Its action command is RUN_LOCALLY and this panel is its listener, which makes it the
		// button that calls computeAction.
		btnStartLocal.setActionCommand(RUN_LOCALLY);
		btnStartLocal.addActionListener(this);
		panel_7.add(btnStartLocal);		
		
		chckbxAutoScrollLog.addActionListener( new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent e)
			{
				chckbxAutoScrollLogAction();
			}
			
		});
		btnClearLog.addActionListener( new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent e)
			{
				btnClearLogAction();				
			}			
		});		
	}
}
