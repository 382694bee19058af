/*
 * Starts the desktop analyzer and answers MainApp's queries about it. main stores the arguments,
 * registers an instance with MainApp and starts it; startApp then runs startGUI on the calling
 * thread, which checks the work directory, opens the settings database, shows the splash, verifies
 * the license, loads the language, checks updates, compiles snippets, loads plugins and news,
 * closes the database, schedules a periodic verify task and queues createMainWindow on the Swing
 * event thread. createMainWindow reopens the database, gates on the license, installs the look and
 * feel and builds the window. Most remaining overrides delegate to SQLicenser, Db or the window;
 * the window-based ones return null or do nothing until the window exists. The static argument
 * flags and the lazily filled version, mode and release caches are the shared state.
 */
package com.sysarex.qa;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.util.StatusPrinter;

import com.jidesoft.grid.BooleanCheckBoxCellEditor;
import com.jidesoft.grid.BooleanCheckBoxCellRenderer;
import com.jidesoft.grid.CellEditorFactory;
import com.jidesoft.grid.CellEditorManager;
import com.jidesoft.grid.CellRendererManager;
import com.jidesoft.utils.Lm;
import com.sysarex.core.app.MainAppIface;
import com.sysarex.core.compilation.CompilerBulk;
import com.sysarex.core.compilation.SQStructure;
import com.sysarex.core.compilation.SynchronizeSources;
import com.sysarex.core.gui.panels.SQSplashScreen;
import com.sysarex.core.gui.panels.SQStatusBar;
import com.sysarex.core.gui.panels.TaskFrame;
import com.sysarex.core.lib.UpdaterRunner;
import com.sysarex.core.news.SQNews;
import com.sysarex.core.update.SQUpdater;
import com.sysarex.lib.app.MainApp;
import com.sysarex.lib.language.L;
import com.sysarex.lib.plugin.SQPluginManager;
import com.sysarex.lib.plugins.SQGlobalEvents;
import com.sysarex.lib.scripter.Program;
import com.sysarex.lib.snippets.DrawdownComputer;
import com.sysarex.lib.time.SQTime;
import com.sysarex.lib.utils.SQUtils;
import com.sysarex.licenses.SQLicenser;
import com.sysarex.plugin.Analyzer.AnalyzerTabPlugin;
import com.sysarex.plugin.ChartItem.EquityChartItemPlugin;
import com.sysarex.plugin.Function.ProgramFunctionPlugin;
import com.sysarex.plugin.Loader.EAALoaderPlugin;
import com.sysarex.plugin.Loader.core.ReportLoader;
import com.sysarex.plugin.MMChartItem.MMChartItemPlugin;
import com.sysarex.plugin.Main.MainTabPlugin;
import com.sysarex.plugin.MoneyManagement.MoneyManagementTabPlugin;
import com.sysarex.plugin.MonteCarlo.MonteCarloTabPlugin;
import com.sysarex.plugin.OptionItem.OptionItemPlugin;
import com.sysarex.plugin.PasteReport.PasteReportPlugin;
import com.sysarex.plugin.PortfolioMaster.PortfolioMasterTabPlugin;
import com.sysarex.qa.settings.Db;
import com.sysarex.qa.windows.AboutDialog;
import com.sysarex.qa.windows.FreeVersionDialog;

import de.javasoft.plaf.synthetica.SyntheticaLookAndFeel;

import java.awt.Color;
import java.awt.EventQueue;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.Timer;

import javax.swing.CellEditor;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QAMainApp extends MainApp  implements MainAppIface {

	public static final Logger Log = LoggerFactory.getLogger("EAAMainApp");
	
	// release or development?
	private static int appRelease = -1;		
	/**
	 * -1 means the version file has not been read yet; _getAppVersion fills it on first call.
	 */
	private int appVersion = -1;
	/**
	 * Null until _getMode first runs, then holds one of the three mode strings for the rest of the
	 * run.
	 */
	private String appMode = null;
	
	/**
	 * Passed to SQPluginManager.initForProduct and returned by _getProduct.
	 */
	private final String PRODUCT_CODE = "EAA";
	private final String PRODUCT_NAME = "Quant Analyzer";
	private final String PRODUCT_URL = "https://vendor.example/quantanalyzer";
	private final String WHATS_NEW_URL = "https://vendor.example/quantanalyzer/whatsnew";
	
	/**
	 * Stays null until startFrame runs on the event thread, so every getter that reads it checks
	 * for null first.
	 */
	private MainWindow mainWindow = null;
	/**
	 * Absolute working directory with a trailing separator, so callers append file names directly,
	 * as in getDataPath() + "temp.txt".
	 */
	private String appPath = null;
	@SuppressWarnings("unused")
	private Exception lngException = null;
	
	/**
	 * Both icons are loaded in startGUI and are null if queried before that.
	 */
	private ImageIcon helpIcon;
	private ImageIcon smallHelpIcon;
	// loading splash display
	private SQSplashScreen splashScreen;	
	
	/**
	 * Saved by main before MainApp.start so parseAppArgs can read them later during startGUI.
	 */
	private static String[] appArgs;
	/**
	 * Set by parseAppArgs and read by finishStart to decide whether to show the What's New dialog.
	 */
	private static boolean newUpdatesInstalled = false;
	
	/**
	 * Application entry point
	 * @param args Start arguments
	 */
	public static void main(String[] args) {

		// Must be stored before start, since parseAppArgs reads this static field later.
		appArgs = args;	
		MainApp.add( new QAMainApp() );
		MainApp.start();
	}
	

	/**
	 * Sets newUpdatesInstalled when a "-r" argument is followed by "updater", compared trimmed and
	 * case-insensitively; for {"-r", "Updater"} the flag becomes true. If "-r" is the last
	 * argument, reading the next element throws, the exception is logged and the flag stays false.
	 */
	private static void parseAppArgs() {
		
		// appArgs is null when the class is started without going through main.
		if (appArgs == null) {
			return;
		}
		
		try {
			
			for (int i = 0; i < appArgs.length; i++) {
				
				if (appArgs[i].trim().equals("-r")) {
					if (appArgs[i+1].trim().toLowerCase().equals("updater")) {
						newUpdatesInstalled = true;
						return;
					}
				}
			}
		} catch (Exception e) {
			Log.error("Exc.", e);
		}
	}

	/**
	 * Exceptions from startGUI are logged and not rethrown, so a failed startup leaves the process
	 * running without a main window.
	 */
	@Override
	public void startApp() {
		try {
			startGUI();
		} catch (Exception e) {
			Log.error("Failed to start Quant Analyzer. Exc.", e);		
		}
	}
	
	/**
	 * Sources are synchronized before compiling so the compiler sees the current snippet files;
	 * the uncompiled list is searched only after the compile pass.
	 */
	private void checkSnippets() { 
		SynchronizeSources sync = new SynchronizeSources();
		sync.synchronize();
		
		CompilerBulk comp = new CompilerBulk();
		comp.compile();
		comp.findUncompiledSnippetsList();
	}


	/**
	 * Main Application constructor
	 */
	public QAMainApp() {

		// set application path
		File file = new File("");
		// new File("") resolves to the current working directory, so the data path depends on
		// where the process is launched.
		this.appPath = file.getAbsolutePath() + File.separator;
		
		// init logger
		this.initLogEngine();

	}

	
	/**
	 * Starts application GUI
	 * @throws Exception 
	 */
	public void startGUI() throws Exception {
		
		// Everything up to the invokeLater call runs on the thread that called startApp, not on
		// the Swing event thread.
		Log.info("---------------------------------------------------------------------------------------------");
		Log.info("Starting application");
		Log.debug("App version: " + getAppVersion());
		Log.info("Properties: " + System.getProperties());
		Log.debug("L&F: " + UIManager.getLookAndFeel().toString());
        // COMPUTERNAME is read from the environment and is logged as "null" where that variable is
        // not defined.
        Log.info("Computer name: " + System.getenv("COMPUTERNAME") + ", User name: " + System.getProperty("user.name"));

		// check if work directory is writable
		this.checkWritable();
				
		// init DB engine and load settings
		Db.init();
		// Remembers whether this call opened the database, so the close further down happens only
		// in that case; verifyLicense and initLanguage read settings while it is open.
		boolean opened = Db.getInstance()._openDB();
	
		// display splash screen
		splashScreen = new SQSplashScreen();
		// Needs the splash screen created on the line above to have something to draw on.
		MainApp.drawSplashProgress("Starting...");
		
		// set our own cell renderers and editors
		initJide();
		
		Log.debug("Main app constructor");
		
		// set default timezone
		SQTime.setDefaultTimeZone();
		
		// load icons			
		helpIcon = new ImageIcon(MainWindow.class.getResource("/com/sysarex/eaa/help_icon.png"));
		smallHelpIcon = new ImageIcon(MainWindow.class.getResource("/com/sysarex/eaa/small_help_icon.gif"));
		
		// Runs before finishStart so the updater flag is already set when the start messages are
		// chosen.
		parseAppArgs();

		// call GC to minimize memory occupation
		System.gc();
		
		// try to load License File, verify license
		verifyLicense();
		
		// load & init language definition files
		try {
			// A language failure is only logged, so startup continues with whatever language state
			// L already has.
			initLanguage();
		} catch (Exception e) {
			Log.error("Exc.", e);			
		} 
		
		// call GC to minimize memory occupation
		System.gc();
		
		// check software updates
		checkForUpdates();
        
		// call GC to minimize memory occupation
		System.gc();
		
		// sync and compile snippets
		checkSnippets();
		
		// Snippets are compiled before the plugin system is initialized.
		System.gc();

		// init plugin system
		initPluginSystem();		
		
		// Programs are registered after the plugins load; finishStart later looks up
		// "PluginManager" by the name registered here.
		System.gc();
		
		// register project programs
		initPrograms();
		
		System.gc();
		
		// check news
		checkForNews();
		
		// News is fetched here and only displayed later by finishStart, once the main window
		// exists.
		System.gc();
				
		// close Db file
		if (opened) {
			// Closed before the window is created; createMainWindow opens the database again on
			// the event thread.
			Db.getInstance()._closeDB();
		}
		
		// set app locale to us
		Locale loc = new Locale("en","US");
		// The default locale is changed only after the startup steps above, so they ran under the
		// system locale.
		Locale.setDefault(loc);
	    // Set after the update and news checks, so only networking that reads this property
	    // afterwards is affected.
	    System.setProperty("java.net.preferIPv4Stack" , "true");

		// start version verify task, every six minutes
		Timer t1 = new Timer();			
		// 6 * 60 * 1000 = 360000 ms, so the first run comes six minutes after startup and then
		// every six minutes; new Timer() uses a non-daemon thread that keeps the JVM alive.
		t1.schedule( new VerifyTask(this), 6 * 60 * 1000, 6 * 60 * 1000 );

        // finally open the main window
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				createMainWindow();
			}
		});
	}
	
	
	/**
	 * Fetches news state only; failures are logged so startup continues, and finishStart reads
	 * newsExists afterwards.
	 */
	private void checkForNews() {
		
		try {
			
			Log.info("Checking for news.");

			SQNews.getInstance().checkForNews();

			if (SQNews.getInstance().newsExists()) {
				Log.info("New news is available.");
			} else {
				Log.info("No news were found.");				
			}
			
		} catch (Exception e) {
			Log.error("Exc.", e);
		}
	}
	
	
	/**
	 * A special update is installed and startup continues; a regular update launches the external
	 * updater and exits the process. If the pending update name equals the one recorded on the
	 * previous attempt, that attempt is treated as failed: for a recorded "U1" and an offered
	 * "U1", manualUpdateRequired is set and nothing runs, while an offered "U2" is recorded and
	 * installed.
	 */
	private void checkForUpdates() {
		
		try {
			
			Log.info("Checking for updates.");

			SQUpdater updater = new SQUpdater();
			updater.checkForUpdates();
		
			// special update
			if (updater.specialUpdateExists()) {
				
				Log.info("Special update exists.");
				updater.installSpecialUpdate();
			}
			
			// regular update
			if (updater.newUpdateExists()) {
				
				String updateName = updater.getUpdateName();
				Log.info("New updates are available. Update name: " + updateName);
				
				// fatal auto-update error occurred, do not allow updating
				String lastUpdateName = this.getLastUpdateName();
				
				if (lastUpdateName != null) {
					if (lastUpdateName.equals(updateName)) {
						SQUpdater.manualUpdateRequired = true;
						Log.info("Auto-update fatal error. Last update name: " + lastUpdateName);
						return;
					}
				}
				
				// Recorded before launching the updater so a restart that offers the same update
				// again is detected as a failed attempt.
				this.setLastUpdateName(updateName);

				UpdaterRunner.run("QuantAnalyzer4", updater.getUpdateName());
				// Exits so the external updater can replace the application files.
				System.exit(0);				
			} 		

			// Also reached after a special update when no regular update exists.
			Log.info("No updates were found.");
			
		} catch (Exception e) {
			Log.error("Exc.", e);
		}								
	}


	/**
	 * A write failure is only logged, so the next start cannot detect a repeated update.
	 */
	private void setLastUpdateName(String updateName) {
		
		try {
			
			SQUtils.stringToFile(new File(SQStructure.LAST_UPDATE_PATH), updateName);
			
		} catch (Exception e) {
			Log.error("Exc.", e);
		}
	}


	/**
	 * Returns null when the file does not exist or cannot be read, which disables the repeat
	 * check.
	 */
	private String getLastUpdateName() {

		String updateName = null;
		
		File f = new File(SQStructure.LAST_UPDATE_PATH);
		if (f.exists()) {	
			try {
				updateName = SQUtils.fileToString(f);
			} catch (Exception e) {
				Log.error("Exc.", e);
			}
		}
		
		return updateName;
	}


	/**
	 * Registered by name so other code can reach these objects through Program.get, as finishStart
	 * does with "PluginManager".
	 */
	private void initPrograms() { 
		Program.register("Loader", new ReportLoader());
		Program.register("PluginManager", new SQPluginManager());
	}
	

	/**
	 * Runs before Db.init, so a read-only directory stops the program before the database is
	 * touched; on failure it shows the message and exits.
	 */
	private void checkWritable() {
		
		if (SQUtils.checkWorkDirectoryIsWritable(this.getDataPath())) {
			// ok
			return;
		}
		
		JOptionPane.showMessageDialog(
				null,
				String.format(L.t("The program installation directory '%s' is read-only!"), getDataPath()) + "\n" +				
				L.t("Quant Analyzer will not work correctly, because it wouldn't be able to write changes to settings or database.") +
				"\n\n" +
				L.t("Please reinstall Quant Analyzer to a normal directory, for example C:\\Trading or C:\\QuantAnalyzer.") +
				"\n\n",				
				L.t("Installation Error?"),
				JOptionPane.OK_OPTION
		);	
		
		System.exit(0);
	}
	

	/**
	 * initForProduct must run before any loadPlugins call. An exception here propagates out of
	 * startGUI, so createMainWindow is never queued.
	 */
	private void initPluginSystem() throws Exception {
    	
		SQPluginManager.initForProduct(PRODUCT_CODE);
    	
		// load plugins from jar file
    	
    	// main app classes plugins
    	SQPluginManager.loadPlugins(MainTabPlugin.class);
    	SQPluginManager.loadPlugins(EAALoaderPlugin.class);
    	SQPluginManager.loadPlugins(AnalyzerTabPlugin.class);
    	SQPluginManager.loadPlugins(PortfolioMasterTabPlugin.class);
		SQPluginManager.loadPlugins(ProgramFunctionPlugin.class);
		SQPluginManager.loadPlugins(EquityChartItemPlugin.class);
		SQPluginManager.loadPlugins(PasteReportPlugin.class);
		SQPluginManager.loadPlugins(OptionItemPlugin.class);
		SQPluginManager.loadPlugins(MonteCarloTabPlugin.class);
		SQPluginManager.loadPlugins(MoneyManagementTabPlugin.class);
		SQPluginManager.loadPlugins(MMChartItemPlugin.class);
    	
    	// add listeners
        SQGlobalEvents.getInstance().addChangeListener(new DrawdownComputer());
	}


	/**
	 * Registers checkbox editing and rendering for both Boolean and primitive boolean so columns
	 * of either type show checkboxes. Each editor comes fresh from the factory, while one renderer
	 * instance is shared by both registrations.
	 */
	private void initJide() {
		
		Lm.verifyLicense("Example Company", "GEAB", "YOUR_JIDE_LICENSE_KEY");
		
		// global init, for default renderers and editors
		com.jidesoft.grid.CellEditorManager.initDefaultEditor();				
		CellEditorFactory cellEditorFactory;
        cellEditorFactory = new CellEditorFactory() {
            public CellEditor create() {
                return new BooleanCheckBoxCellEditor();
            }
        };
        CellEditorManager.registerEditor(Boolean.class, cellEditorFactory);
        CellEditorManager.registerEditor(Boolean.TYPE, cellEditorFactory);
		
		com.jidesoft.grid.CellRendererManager.initDefaultRenderer();		
		BooleanCheckBoxCellRenderer booleanCheckBoxCellRenderer = new BooleanCheckBoxCellRenderer();
		CellRendererManager.registerRenderer(Boolean.class, booleanCheckBoxCellRenderer);
		CellRendererManager.registerRenderer(Boolean.TYPE, booleanCheckBoxCellRenderer);
	}
	

	private void initLogEngine() {

		// Called from the constructor, so appPath must already be set when this runs.
		LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
	    try {
	      JoranConfigurator configurator = new JoranConfigurator();
	      configurator.setContext(context);
	      // Reset drops any configuration logback loaded by itself before the file in the
	      // application directory is applied.
	      context.reset();
	      configurator.doConfigure(appPath + "/log_config.xml");
	    } catch (JoranException je) {
	      // StatusPrinter will handle this
	    }
	    // Configuration errors are not thrown; they are printed here from the context's status
	    // list when any errors or warnings were recorded.
	    StatusPrinter.printInCaseOfErrorsOrWarnings(context);
	}

	
	/**
	 * Creates main application window
	 */
	protected void createMainWindow() {
		
		boolean opened = true;
		
		try {
			
			boolean aboutDialogShown = false;
			
			// open db again
			opened = Db.getInstance()._openDB();
		
			// check if license is verified
			if (!SQLicenser.getInstance().licenseVerified()) {
				AboutDialog dlg = new AboutDialog (MainApp.getFrame());
				dlg.setLocationRelativeTo( MainApp.getFrame() );
				// Mode 30 is the value this dialog receives when no verified license is present.
				dlg.setMode(30);
				dlg.setVisible( true );
				aboutDialogShown = true;
				
				if (!SQLicenser.getInstance().licenseVerified()) {

					// exit if it cannot be verified 
					Log.info("No valid license found. Exit application.");
					if (opened) {
						Db.getInstance()._closeDB();
					}					
					System.exit(0);
				}
			}			
			
			// display dialog if is Free version
			if (!aboutDialogShown && SQLicenser.getInstance().isItFreeVersion()) {

				FreeVersionDialog dlg = new FreeVersionDialog (MainApp.getFrame());
				dlg.setLocationRelativeTo( MainApp.getFrame() );
				dlg.setVisible( true );
			}
						
			// set the look & feel
			setLookAndFeel();
			
			// start background tasks
			startBackgroundTasks();
			
			// start the frame
			startFrame();
            
			// Runs after startFrame so the start messages and the title refer to a window that
			// exists.
			finishStart();
			
		} catch (Exception e) {
			Log.error("", e);
		} finally {
			// close db
			Log.info("Db Total open: " + Db.totalOpened);
			if (opened) {
				Db.getInstance()._closeDB();
			}
		}
	}

	
	/**
	 * The main window is open: start messages, start event, title
	 */
	private void finishStart() throws Exception {
		
			// create temp dir
			createTempDir();

			// display message if automatic update failed
			if (SQUpdater.manualUpdateRequired) {
				
				String updateMessage = L.t("Unfortunately, automatic update failed, application has to be updated manually.)") + "\n" +
						L.t("Please visit our website and download the latest version of Quant Analyzer.");
					
				SQUtils.showExceptionDialog(updateMessage, L.t("Auto-update failed"));				
			} 
			
			// display news?
			else if (SQNews.getInstance().newsExists()) {
				SQNews.getInstance().displayNews();
			}
			
			else if (newUpdatesInstalled) {
				// Display What's New dialog
				Program.get("PluginManager").call("displayUpdates", null);
			}
			        
			// create application start event
			SQGlobalEvents.getInstance().callChangeEvent("ApplicationStart");

			SQSplashScreen.setMaxValueToDB();

			// refresh the window title
			MainApp.getTaskFrame().printTitle();
	}

	
	/**
	 * Needs the settings database open, since it reads and writes settings. With a license file it
	 * verifies from the file and, when the "reverify" setting is "1", removes the file, resets and
	 * verifies the same code online, then clears the flag. Without a file it verifies the online
	 * license stored in the database, if any. Failures are logged.
	 */
	private void verifyLicense() {

		try {

			SQLicenser licenser = SQLicenser.getInstance();
			licenser.setProduct("EAANALYZER");
			licenser.setLicenceFilePath(MainApp.getDataPath() + "licenceFile.lic");
		

			// verify license from file
			if (licenser.licenseFileExists()) {
				
				licenser.verifyLicenseFromFile();
				
				// look for reverify request
				boolean reverify = MainApp.getDb().getSetting("reverify", "0").equals("1"); 
				
				if (reverify) {
					
					Log.info("License file exists - Reverifying license...");
					MainApp.drawSplashProgress("Reverifying license...");

					String license = licenser.getLicenseCode();
					licenser.removeLicenseFile();
					licenser.resetLicense();
					licenser.verifyLicenseOnline(license);
					
					MainApp.getDb().setSetting("reverify", "0");		
				}
			}

			// otherwise verify online license from database
			else {
				String online_license = MainApp.getDb().getSetting("eaa_online_license");
				if (online_license != null) {
					Log.info("Online license - Verifying license...");
					MainApp.drawSplashProgress("Verifying license...");
					licenser.verifyLicenseOnline(online_license);
				}				
			}
			
		} catch (Exception e) {
			Log.error("Exc.", e);
		}
	}


	/**
	 * Starts a new MainFrame
	 */
	private void startFrame() {

		mainWindow = new MainWindow();
		mainWindow.init();			
	}

	
	private void createTempDir() {
	}
	
	
	
	/**
	 * The UIManager keys are placed before setLookAndFeel so they are present when the look and
	 * feel is installed; the font is set after installation.
	 */
	private void setLookAndFeel() throws Exception {
		
		// allow leave opacity out of hovered / selected tabs 
		UIManager.put("Synthetica.tabbedPane.keepOpacity", true);		
		
		// this is our Licence
		String[] li = {"Licensee=Example Company", 
			      "LicenseRegistrationNumber=REGISTRATION_NUMBER", 
			      "Product=Synthetica", 
			      "LicenseType=Small Business License",
			      "ExpireDate=--.--.----", 
			      "MaxVersion=2.999.999"
		};
		UIManager.put("Synthetica.license.info", li);
		UIManager.put("Synthetica.license.key", "YOUR_SYNTHETICA_LICENSE_KEY");
	
		// this is our addons Licence
		String[] li2 = {"Licensee=Example Company", 
			      "LicenseRegistrationNumber=REGISTRATION_NUMBER", 
			      "Product=SyntheticaAddons", 
			      "LicenseType=Small Business License",
			      "ExpireDate=--.--.----", 
			      "MaxVersion=1.9.999"
		};
		UIManager.put("SyntheticaAddons.license.info", li2);
		UIManager.put("SyntheticaAddons.license.key", "YOUR_SYNTHETICA_ADDONS_LICENSE_KEY");
				
		UIManager.put("Synthetica.textArea.disabledColor", Color.white);
		UIManager.put("Synthetica.extendedFileChooser.rememberLastDirectory", false);
		
		UIManager.setLookAndFeel("de.javasoft.plaf.synthetica.SyntheticaAluOxideLookAndFeel");
		
		SyntheticaLookAndFeel.setFont("Arial Unicode MS", 11);		
	
	}
	

	private void startBackgroundTasks() {
	}


	/**
	 * Loads languages descriptions and loads selected language from DB
	 * @throws Exception 
	 */
	private void initLanguage() throws Exception {

    	// Loads the list of available languages from the lang folder; the language is switched
    	// only when a saved "language" setting exists.
    	L.loadAvailableLangs(new File(MainApp.getDataPath() + "lang"));
    	
    	// load language
    	String lang = MainApp.getDb().getSetting("language");
    	if (lang != null) {
    		L.load(lang);
    	}
	}

	/**
	 * Reads the version number once from EAA.dat; text " 41234\n" becomes 41234 after trimming. On
	 * any read or parse error the value becomes 40000 and is cached, so the file is not read
	 * again.
	 */
	@Override
	public int _getAppVersion() {

		if (appVersion == -1) { 
			try {
				String text = SQUtils.fileToString( new File(SQStructure.INTERNAL_DIR_PATH + "EAA.dat") );
				appVersion = Integer.valueOf(text.trim());
			} catch (Exception e) {
				appVersion = 40000;  
				Log.error("Exc.", e);				
			}
		}
		
		return appVersion;
	}

	
	public MainWindow getWindow() {
		return mainWindow;
	}

	@Override
	public MainFrame _getFrame() {

		// Returns null until the main window has been created.
		if (mainWindow == null) {
			return null;
		}
		
		return mainWindow.getFrame();
	}


	@Override
	public String _getDataPath() {
		return appPath; 
	}

	
	@Override
	public String _getHelpFile() {
		
		return getDataPath() + "/help.chm";
	}

	
	/**
	 * Writes and deletes temp.txt in the data directory. Any IOException returns false; startup
	 * uses the SQUtils check instead.
	 */
	public boolean checkWorkDirectoryIsWritable() {
				
        String tempFileName = getDataPath() + "temp.txt";
        
    	try {
    		
    		// try to write file		        		
	        PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(tempFileName)));
	        out.write("test");
	        out.close();			        		
	        
	        // if success - remove it now
	        File f = new File(tempFileName);
	        f.delete();
    		
    		// ok
    		return true;
    		
    	} catch (IOException e) {
    		
    		Log.error("Write test failed", e);
    		return false;
    	}
    }

	@Override
	public String _getProduct() {
		return PRODUCT_CODE;
	}
	
	@Override
	public ImageIcon _getHelpIcon() {
		return helpIcon;
	}
	
	@Override
	public ImageIcon _getSmallHelpIcon() {
		return smallHelpIcon;
	}
	
	@Override
	public SQSplashScreen _getSplashScreen() {
		return splashScreen;
	}
	
	@Override
	public TaskFrame _getTaskFrame() {
		
		if (mainWindow == null) {
			return null;
		}
		return mainWindow.getFrame();
	}
	
	/**
	 * Looks for development.txt and then testing.txt in the working directory; the first file
	 * found sets the mode, otherwise the mode is release. The result is cached, so files added
	 * later have no effect during the run.
	 */
	@Override
	public String _getMode() {
		
		if (appMode == null) {

			// check for development file
			File file = new File("");
			File appFile = new File(file.getAbsolutePath() + File.separator + "development.txt");
			
			if (appFile.exists()) {
				appMode = "mode_development";
			} else {
				 
				appFile = new File(file.getAbsolutePath() + File.separator + "testing.txt");
				
				if (appFile.exists()) {
					appMode = "mode_testing";
				} else {
					appMode = "mode_release";
				}
			}
		}

		return appMode;
	}

	@Override
	public boolean _isRelease() {

		// The cache is static while appMode is per instance. Development maps to 0, so it counts
		// as not release; testing and release map to 1, so they both count as release.
		if (appRelease == -1) {
			_getMode();			
			appRelease = appMode.equals("mode_development") ? 0 : 1;				
		}

		return (appRelease == 1) ? true : false;
	}
	
	@Override
	public SQStatusBar _getAppStatusBar() {
		if (mainWindow == null) {
			return null;
		}
		// Only the null window is checked; the frame itself is taken as non-null.
		return mainWindow.getFrame().getStatusBar();
	}
	
	@Override
	public Db _getDb() {
		return Db.getInstance();
	}
	
	
	/**
	 * This and the following license getters return whatever the SQLicenser singleton holds after
	 * verifyLicense has run.
	 */
	@Override
	public int _getLicenseType() {		
		return SQLicenser.getInstance().getLicenseType();
	}


	@Override
	public String _getLicenseOwner() {
		return SQLicenser.getInstance().getLicenseOwner();
	}


	@Override
	public String _getLicenseCode() {
		return SQLicenser.getInstance().getLicenseCode();
	}


	@Override
	public String _getHardwareID() {
		return SQLicenser.getInstance().getHardwareID();
	}
	

	@Override
	public void _openAboutDialog(boolean displayLicensePanel) {		
		// Before the main window exists the request is ignored.
		if (mainWindow == null) {
			return;
		}
		mainWindow.getFrame().openAbout(displayLicensePanel);
	}


	@Override
	public String _getDiskSN() {
		return SQLicenser.getInstance().getDiskSN();
	}


	@Override
	public String _getUniqID() {
		return SQLicenser.getInstance().getUniqID();
	}


	@Override
	public long _getDateID() {
		return SQLicenser.getInstance().getDateID();
	}


	@Override
	public String _getMACaddress() {
		return SQLicenser.getInstance().getMACaddress();
	}


	@Override
	public boolean _isItFreeVersion() {
		return SQLicenser.getInstance().isItFreeVersion();
	}

	@Override
	public boolean _runInConsole() {
		// Always false: this application runs with a GUI.
		return false;
	}

}
