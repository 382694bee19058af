/*
 * Main application window built on TaskFrameEAA: it overrides the base frame's init hooks to
 * supply the status bar, side tabs from MainTabPlugin plugins, the logo toolbar, the menus and the
 * plugin menu and toolbar entries. Loaded plugins are also registered as global change listeners.
 * The window close button and File > Exit both go through exitProgram's confirmation to exit. exit
 * notifies listeners with "ApplicationQuit", disposes the frame, closes the databank and ends the
 * JVM. Choosing a language only stores a setting, and the title reflects the license state and the
 * build type.
 */
package com.sysarex.qa;

import com.sysarex.gui.panels.TaskFrameEAA;
import com.sysarex.lib.app.MainApp;
import com.sysarex.lib.language.L;
import com.sysarex.lib.plugin.SQPluginManager;
import com.sysarex.lib.plugins.SQGlobalEvents;
import com.sysarex.lib.utils.SQUtils;
import com.sysarex.licenses.SQLicenser;
import com.sysarex.plugin.Function.ProgramFunctionPlugin;
import com.sysarex.plugin.Main.MainTabPlugin;
import com.sysarex.qa.windows.AboutDialog;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainFrame extends TaskFrameEAA {

	/**
	 * Static and shared by all instances; records plugin load failures, language changes and
	 * shutdown.
	 */
	public static final Logger Log = LoggerFactory.getLogger("MainFrame");

	private ImageIcon logoDark;
	private ImageIcon logoLight;
	private JLabel lblLogo;

	/**
	 * Assigned only in initStatusBar, so getStatusBar returns null until that hook has run.
	 */
	private QAStatusBar statusBar;

	/**
	 * Registers two databanks, each with a translated label and a fixed internal name, and routes
	 * the window close button to exitProgram.
	 */
	public MainFrame() {
        super(
        		new ImageIcon(MainWindow.class.getResource("/com/sysarex/eaa4/eaa4.gif")),
        		new ImageIcon(MainWindow.class.getResource("/com/sysarex/lib/silver3.png")));

        addDatabank(L.t("Simple strategies"), "SimpleStrategies");
        addDatabank(L.t("Portfolios"), "Portfolios");

        
        addWindowListener(new WindowListener() {       
            public void windowOpened(WindowEvent e) {}
            public void windowActivated(WindowEvent e) {}
            public void windowClosed(WindowEvent e) {}
            // MainWindow sets DO_NOTHING_ON_CLOSE, so the frame stays open unless the user
            // confirms the exit.
            public void windowClosing(WindowEvent e) {
                exitProgram();
            }
            public void windowDeactivated(WindowEvent e) {}
            public void windowDeiconified(WindowEvent e) {}
            public void windowIconified(WindowEvent e) {}
        });
    }
	
	public QAStatusBar getStatusBar() {
		return statusBar;
	}
	
    @Override
	protected void initStatusBar() {
    	statusBar = new QAStatusBar();
    	add(statusBar, BorderLayout.SOUTH);
	}    

	@Override
	protected void initSideToolbar() {
		
        ArrayList<MainTabPlugin> mainTabs = SQPluginManager.getPlugins(MainTabPlugin.class);
		
        // Each plugin gets a task tab and then becomes a global change listener; if adding the tab
        // throws, that plugin is not registered as a listener.
        for(MainTabPlugin plugin : mainTabs) {
        	try {
                addTaskTab(plugin.getTabLabel(), plugin.getIcon(), plugin.getTooltip(), plugin.getTabName(), plugin.getPanel());
 	            SQGlobalEvents.getInstance().addChangeListener(plugin);
        	} catch(Error err) {
        		Log.error("An error occured while loading the MainTabPlugin "+plugin.getClass().getSimpleName()+". Exc.", err);
        	} catch(Exception exc) {
        		Log.error("An error occured while loading the MainTabPlugin "+plugin.getClass().getSimpleName()+". Exc.", exc);
        	}
        }
	}

	@Override
	protected void initTopToolbar() {

        logoDark = new ImageIcon(MainWindow.class.getResource("/com/sysarex/eaa4/eaa_logo_dark.gif"));
        logoLight = new ImageIcon(MainWindow.class.getResource("/com/sysarex/eaa/sq_logo_dark.png"));

		// The dark logo is used only when the look-and-feel's string form contains "AluOxide"; any
		// other look-and-feel gets the light icon.
		String lf = UIManager.getLookAndFeel().toString();

        if (lf.contains("AluOxide")) {
            lblLogo = new JLabel(logoDark);
        } else {
        	lblLogo = new JLabel(logoLight);
        }
        toolBar.add(lblLogo);

        toolBar.addSeparator();
	}

	@Override
	protected void initMenu() {

        JMenu mnFile = new JMenu(L.t("File"));
        menuBar.add(mnFile);

        JMenu mnTools = new JMenu(L.t("Tools"));
        menuBar.add(mnTools);

        JMenu mnView = new JMenu(L.t("View"));
        menuBar.add(mnView);

        JMenu mnLanguage = new JMenu(L.t("Language"));
        mnLanguage.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
        mnView.add(mnLanguage);

        // One item per entry in L.langList; the item text is the language name, and it also serves
        // as the action command.
        for(String lng : L.langList) {

			JMenuItem mntmLanguage = new JMenuItem(lng);
	        mntmLanguage.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
			mntmLanguage.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// With no explicit action command set, Swing returns the item's text, so lang
					// is the language name that was clicked.
					String lang = e.getActionCommand();
					changeLanguage(lang);
				}
			});

	        mnLanguage.add(mntmLanguage);
        }

		JMenu mnHelp = new JMenu(L.t("Help"));
        menuBar.add(mnHelp);

		JMenuItem mntmWebsite = new JMenuItem(L.t("Quant Analyzer website"));
		mntmWebsite.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openWebsite();
			}
		});
        mnHelp.add(mntmWebsite);

        mnHelp.addSeparator();

		JMenuItem mntmAbout = new JMenuItem(L.t("About Quant Analyzer"));
		mntmAbout.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
			    openAbout(false);
			}
		});
        mnHelp.add(mntmAbout);        		
	}

	private void changeLanguage(String lang) {

		Log.info("Language changed to "+lang+".");
		// Only the stored setting changes, and the UI stays in the current language until a
		// restart, as the dialog tells the user.
		MainApp.getDb().setSetting("language", lang);
		
		JOptionPane.showMessageDialog(
				MainApp.getFrame(),
				String.format(L.t("Selected language is %s."), lang)+"\n"+L.t("Change will take effect when you restart the application."),
				L.t("Language Change"),
				JOptionPane.INFORMATION_MESSAGE);
	}
	
	
	// open About Dialog
	public void openAbout(boolean displayLicensePanel) {

		AboutDialog dlg = new AboutDialog(MainApp.getFrame());
		dlg.setLocationRelativeTo(MainApp.getFrame());
		// The Help menu passes false; a caller passing true opens the dialog on its license panel.
		if (displayLicensePanel) {
			// switch the dialog to its license panel
			dlg.setMode(30);
		}
		dlg.setVisible(true);
	}
	
	
	// open link in default browser
	protected void openWebsite() {
		SQUtils.openUrlInDefaultWebBrowser("www.vendor.example/analyzer", this);
	}

	/**
	 * Builds the window title from the license state and build flags; for example, a free,
	 * non-release build gives " Quant Analyzer Free <version> DEV", and a personalized Pro license
	 * inserts " - Licensed to: owner - email" before any DEV suffix.
	 */
	@Override
	public void printTitle() {
		String title = " Quant Analyzer ";
		if (SQLicenser.getInstance().isItFreeVersion()) {
			title += "Free ";				
		} else {
			title += "Pro ";
		}
			
		title += MainApp.printAppVersion();

		if (SQLicenser.getInstance().isPersonalized()) {
		    title += " - "+L.t("Licensed to")+": "+SQLicenser.getInstance().getLicenseOwner()+" - "+SQLicenser.getInstance().getEmail();
		}

		if (!MainApp.isRelease()) {
			title += " DEV";
		}
		
		setTitle(title);
	}

	/**
	 * Exits only on YES_OPTION; No or closing the dialog leaves the application running.
	 */
	protected void exitProgram() {

		int confirmed = JOptionPane.showConfirmDialog(
				MainApp.getFrame(), 
				L.t("Are you sure you want to exit?"),
				L.t("User Confirmation"),
				JOptionPane.YES_NO_OPTION);
		
		if (confirmed == JOptionPane.YES_OPTION) {
			exit();
		}
	}

	/**
	 * Order matters: listeners receive "ApplicationQuit" before the frame is disposed, the
	 * databank is closed in finally, and System.exit runs even when a step throws.
	 */
	protected void exit() {

		Log.info("Exit application.");
		// Starts as true so that if _openDB throws, finally still tries to close the databank; the
		// flag is false only when _openDB returns false.
		boolean opened = true;
		
		try {
			opened = MainApp.getDb()._openDB();
			SQGlobalEvents.getInstance().callChangeEvent("ApplicationQuit");
	        this.dispose();
			
		} catch (Exception ex) {

			Log.error("Exc.", ex);
			
		} finally {

			if (opened) {
				MainApp.getDb()._closeDB();
			}
		}
		System.exit(0);
	}
	
	
	/**
	 * Each ProgramFunctionPlugin may add items to the shared menuBar and toolBar, and a plugin
	 * that throws is logged and skipped.
	 */
	@Override
	protected void initMenuToolbarPlugins() {

        ArrayList<ProgramFunctionPlugin> programFunctions = SQPluginManager.getPlugins(ProgramFunctionPlugin.class);
		
        for(ProgramFunctionPlugin plugin : programFunctions) {
        	try {
        		plugin.manageMenuToolbar(menuBar, toolBar);
 	            SQGlobalEvents.getInstance().addChangeListener(plugin);
        	} catch(Error err) {
        		Log.error("Error occurred while initializing plugin '"+plugin.getClass().getSimpleName()+"'. Exc. ", err);
        	} catch(Exception ex) {
        		Log.error("Error occurred while initializing plugin '"+plugin.getClass().getSimpleName()+"'. Exc. ", ex);
        	}
        }
        
        // The menu is looked up by the same translated label initMenu used; if no File menu is
        // found, no Exit item is added.
        JMenu mnFile = SQUtils.getMenuByName(menuBar, L.t("File"));
        if (mnFile != null) {
	        mnFile.addSeparator();
			JMenuItem mntmExit = new JMenuItem(L.t("Exit"));
			mntmExit.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					exitProgram();
				}
			});
			mnFile.add(mntmExit);
        }        

	}

}
