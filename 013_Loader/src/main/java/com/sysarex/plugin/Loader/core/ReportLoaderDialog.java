/*
 * Loads one or more report files in a modal dialog while a SwingWorker does the work in the
 * background and the dialog shows the progress. The constructor builds the UI and starts the
 * Importer worker. For each file, the worker updates the labels and the main bar, calls
 * ReportLoader.loadFile, adds each result to a databank and records any failures. The loader gets
 * this dialog and can call the display methods from the worker thread. Each of those methods
 * re-posts itself to the event dispatch thread. When the worker's state turns to done,
 * propertyChange closes the dialog, announces the last loaded result and reports the collected
 * errors.
 */
package com.sysarex.plugin.Loader.core;

import com.sysarex.core.gui.windows.common.JTBorderFactory;
import com.sysarex.lib.app.MainApp;
import com.sysarex.lib.databank.DatabanksRegistry;
import com.sysarex.lib.language.L;
import com.sysarex.lib.loader.LoaderProgress;
import com.sysarex.lib.plugins.SQGlobalEvents;
import com.sysarex.lib.results.SQResultsGroup;
import com.sysarex.lib.utils.SQUtils;
import com.sysarex.plugin.Loader.EAALoaderAdvancedPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportLoaderDialog extends JDialog implements PropertyChangeListener {

	/**
	 * Static and named "StrategyReportsLoader", so the background worker writes to the same log as
	 * the dialog code.
	 */
	public static final Logger Log = LoggerFactory.getLogger("StrategyReportsLoader");

    /**
     * Stays null until the worker calls setLoader, which is why both button actions check for null
     * before using it.
     */
    private ReportLoader reportLoader = null;

    /**
     * Holds one "name\nmessage\n" pair for each file that failed. It is cleared when the worker
     * starts and shown in a single dialog once the worker is done.
     */
    private String errorMessage = "";

    private JDialog dlg = null;

	/**
	 * Written on the worker thread and read in propertyChange on the event dispatch thread. It
	 * stays null if no file loads, and then no load-finished event is fired.
	 */
	private SQResultsGroup lastLoadedResult = null;

	public ReportLoaderDialog(File[] files, boolean showAdvancedPanel) {
		initComponents();

		lblTaskInfo.setText(L.t("Loading EA backtest report file(s)"));
		setTitle(L.t("Loading report file"));

		// Using the same size for the preferred and the minimum size keeps the dialog at 710x533
		// or larger.
		Dimension vSize = new Dimension(710, 533);
		setPreferredSize(vSize);
		setMinimumSize(vSize);

		setLocationRelativeTo(MainApp.getFrame());
		// The caller's setVisible(true) blocks for a modal dialog, so the worker has to be started
		// here, before that call. Only the dispose in propertyChange ends the block.
		setModal(true);

		task = new Importer(files, showAdvancedPanel);
        // The listener is added before execute, so the worker's state changes, including the
        // change to done, reach propertyChange.
        task.addPropertyChangeListener(this);
    	task.execute();
	}

    private Importer task;
    
    /**
     * The returned Boolean is not read. Completion is detected through the worker's "state"
     * property in propertyChange.
     */
    private class Importer extends SwingWorker<Boolean, Void> {

       private File[] files = null;
       /**
        * Each import makes a new ReportLoader, so flags from an earlier run, such as the cancelled
        * flag, do not carry over.
        */
       private ReportLoader loader;
       private boolean showAdvancedPanel;
        
        public Importer(File[] files, boolean showAdvancedPanel) {
        	this.files = files;
        	this.showAdvancedPanel = showAdvancedPanel;        	    
        	this.loader = new ReportLoader();
        }        
        
        @Override
        protected Boolean doInBackground() throws Exception {
        	
        	// Cleared first, so only a file loaded in this run can trigger the events that follow
        	// a finished load.
        	lastLoadedResult = null;
        	
        	resetErrorStats();
            // The maximum equals the file count and each file adds one before it loads. With 3
            // files the bar reads 1, 2, 3, and it is full once the last file has started.
            setProgressBarMax(files.length);
            // Hands the loader to the dialog so that Cancel and Continue can reach it.
            setLoader(loader); 
            
            loader.setTaskCancelled(false);
        	loader.setShowAdvancedPanel(showAdvancedPanel);

            // The loader keeps this dialog so it can show the advanced panel and the symbols table
            // and turn on the Continue button.
            loader.setLoadDialog(ReportLoaderDialog.this);
            loader.setProgressBar(loaderProgressBar);
                     
            for (int i=0; i<files.length; i++) {
            
				// Cancellation is checked only here, between files, and after a null result. A
				// file already being loaded is not interrupted by this loop.
				if (isCancelled() || loader.isTaskCanceled())
					break;            	
            	
                String loadFile = files[i].getAbsolutePath();
                Log.debug("Loading file: "+loadFile);

                SQResultsGroup result = null;
                
                try {

                	// For the second of five files this shows "2/5 " followed by the file name.
                	setDetail( (i+1) + "/" + files.length + " " + files[i].getName());
                	increaseProgress();                	
                    // Removes the panels left over from the previous file before the loader may
                    // add new ones.
                    resetAdvancedPanel();
                	
                    result = loader.loadFile(loadFile);                    
                    // A null result ends the loop without an error if the user cancelled.
                    // Otherwise it is thrown as a failure, so it shows up in errorMessage.
                    if (result == null) {
                    	
                		if (loader.isTaskCanceled()) {
                			break;
                		}                    	
                    	
                    	throw new Exception("Failed to load file "+files[i].getName()+" - Incorrect file type or file unrecognized by all loaders.");
                    }
                    
					// Only the last file that loads is kept, so a later failure does not clear a
					// result from earlier in the loop.
					lastLoadedResult = result;

                    // results with more than one strategy go to the portfolios databank
                    DatabanksRegistry.get(result.getResultsCount() > 1 ? "Portfolios" : "SimpleStrategies").add(result);
                } 
                catch (Exception e) {                	
                    // The catch lets the loop go on to the next file. If the exception has no
                    // message, string concatenation writes "null".
                    errorMessage += files[i].getName() + "\n" + e.getMessage() + "\n";                    
                    Log.error("Failed to load report "+files[i].getAbsolutePath(), e);
                }                
                
                System.gc();

            }

            // Fires a "progress" property change, which propertyChange ignores, since it reacts
            // only to "state".
            setProgress(1);            
            return false;
        }

    }	
	
    /**
     * SwingWorker fires these events on the event dispatch thread, so Swing calls here need no
     * invokeLater. Any exception is only logged, so the dialog still closes.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
    	
    	try {
	        if (evt.getPropertyName().equals("state")) {
	
	            if (task.isDone()) {	            	
	            	
	            	// Disposing the modal dialog unblocks the setVisible(true) call that opened
	            	// it.
	            	dispose();
					if (dlg != null) 
						dlg.dispose();
          
					if (lastLoadedResult != null) {
						SQGlobalEvents.getInstance().callChangeEvent("LoadFinished", lastLoadedResult);
						
		        		MainApp.getTaskFrame().selectTaskTab("AnalyzeEAA");
		        		
						// Uses the same rule as the worker's add, so it selects and highlights the
						// databank that actually received the result. For example, 2 results go to
						// "Portfolios" and 1 goes to "SimpleStrategies".
						if (lastLoadedResult.getResultsCount() > 1) {
		        			SQGlobalEvents.getInstance().callChangeEvent("SelectDatabank", "Portfolios");
		        			DatabanksRegistry.get("Portfolios").highlightStrategy(lastLoadedResult);		        			
						}
		        		else {	        			
		        			SQGlobalEvents.getInstance().callChangeEvent("SelectDatabank", "SimpleStrategies");
		        			DatabanksRegistry.get("SimpleStrategies").highlightStrategy(lastLoadedResult);
		        		}
					}
					
	                // The errors are shown after the dialog has closed, listing every failed file
	                // at once.
	                if (errorMessage.length() != 0)
	                	SQUtils.showExceptionDialog(errorMessage, "Error importing backtest file(s)");
	            }
	        }
    	}
    	catch(Exception ex) {
    		Log.error("Exc.", ex);
    	}
    }


    /**
     * Reset the error messages
     */
    private void resetErrorStats() {
        errorMessage = "";
    }    
    
	/**
	 * If called from a thread other than the event dispatch thread, the method re-posts itself
	 * with invokeLater and returns. The worker and the loader can therefore call it, and their
	 * updates run later, in the order they were made. The other display methods here work the same
	 * way.
	 */
	public void setDetail(String text) {
		if (!SwingUtilities.isEventDispatchThread()) { SwingUtilities.invokeLater(() -> setDetail(text)); return; }
		lblTaskDetails.setText(text);
	}

	/**
	 * Adds the panel to the center slot. It does not remove what is there, switch threads or
	 * revalidate.
	 */
	public void showAdvancedPanel(EAALoaderAdvancedPanel panel) {
		mainPanel.add(panel, BorderLayout.CENTER);
	}

	/**
	 * Sets the value back to 0 first, so the bar starts empty for a new run.
	 */
	public void setProgressBarMax(int max) {
		if (!SwingUtilities.isEventDispatchThread()) { SwingUtilities.invokeLater(() -> setProgressBarMax(max)); return; }
		progressBarMain.setMinimum(0);
		progressBarMain.setValue(0);
		progressBarMain.setMaximum(max);		
	}

	public void increaseProgress() {
		if (!SwingUtilities.isEventDispatchThread()) { SwingUtilities.invokeLater(() -> increaseProgress()); return; }
		progressBarMain.setValue(progressBarMain.getValue()+1);				
	}

	/**
	 * Clears both BorderLayout slots that the loader can fill, the center and the south.
	 */
	public void resetAdvancedPanel() {
		if (!SwingUtilities.isEventDispatchThread()) { SwingUtilities.invokeLater(() -> resetAdvancedPanel()); return; }
		Component c = ((BorderLayout)mainPanel.getLayout()).getLayoutComponent(BorderLayout.CENTER);
		if (c != null)
			mainPanel.remove(c);
		
		c = ((BorderLayout)mainPanel.getLayout()).getLayoutComponent(BorderLayout.SOUTH);
		if (c != null)
			mainPanel.remove(c);		
	}

	/**
	 * Replaces the center panel and shows Continue. A null panel just leaves the center empty. The
	 * invalidate and revalidate pair lays the changed panel out again.
	 */
	public void displayAdvancedPanel(EAALoaderAdvancedPanel panel) {
		if (!SwingUtilities.isEventDispatchThread()) { SwingUtilities.invokeLater(() -> displayAdvancedPanel(panel)); return; }
		mainPanel.invalidate();

		Component c = ((BorderLayout)mainPanel.getLayout()).getLayoutComponent(BorderLayout.CENTER);
		if (c != null)
			mainPanel.remove(c);

		if (panel != null)
			mainPanel.add(panel, BorderLayout.CENTER);

		displayContinueButton(true);
									
		mainPanel.revalidate();	
	}

	/**
	 * The symbols table goes into a titled scroller. It takes the center slot if that is empty, or
	 * else sits in the south slot under the advanced panel. The preferred width of 10 is stretched
	 * by BorderLayout, and the height of 150 sets the strip's size.
	 */
	public void displaySymbolsTable(EditableSymbolsTable symbolsTable) {
		if (!SwingUtilities.isEventDispatchThread()) { SwingUtilities.invokeLater(() -> displaySymbolsTable(symbolsTable)); return; }
		mainPanel.invalidate();

		
		Component c = ((BorderLayout)mainPanel.getLayout()).getLayoutComponent(BorderLayout.SOUTH);
		if (c != null)
			mainPanel.remove(c);

		if (symbolsTable != null) {
    		JScrollPane scroller = new JScrollPane();
    		scroller.setBorder(new CompoundBorder(new EmptyBorder(8, 8, 8, 8), JTBorderFactory.createTitleBorder(L
					.t("Symbols table"))));
    		scroller.setViewportView(symbolsTable);
    		scroller.setPreferredSize(new Dimension(10, 150));

    		
    		if (((BorderLayout)mainPanel.getLayout()).getLayoutComponent(BorderLayout.CENTER) == null)
    			mainPanel.add(scroller, BorderLayout.CENTER);
    		else
    			mainPanel.add(scroller, BorderLayout.SOUTH);   		
		}
											
		mainPanel.revalidate();		
	}

	
	/**
	 * Called from the worker thread, and the button handlers read the field on the event dispatch
	 * thread.
	 */
	public void setLoader(ReportLoader loader) {
		this.reportLoader = loader;
	}

	/**
	 * Clears the pause just as Continue does and also sets the cancelled flag. The worker loop
	 * checks that flag before each file and after a null result.
	 */
	private void btnCancelAction() {
		if (reportLoader != null) {
			reportLoader.pauseTask(false);
			reportLoader.setTaskCancelled(true);
		}
	}
	
	private void btnContinueAction() {
		if (reportLoader != null)
			reportLoader.pauseTask(false);
	}
    
   
	private JButton btnCancel;
	private JButton btnContinue;
	private JPanel mainPanel;
	private JLabel lblTaskInfo;
	private JLabel lblTaskDetails;
	private JProgressBar progressBarMain;
	/**
	 * A second bar for the loader's own progress, passed to the loader in doInBackground, together
	 * with the label set on it below.
	 */
	private LoaderProgress loaderProgressBar;
	
	/**
	 * Builds a fixed 120-pixel progress area at the top, a growing mainPanel in the middle for the
	 * loader's panels, and the buttons at the bottom right.
	 */
	private void initComponents() {

		getContentPane().setBackground(Color.WHITE);

		mainPanel = new JPanel();
		mainPanel.setBorder(new LineBorder(Color.GRAY));
		
		btnCancel = new JButton(L.t("Cancel"));
		btnCancel.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		btnCancel.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				btnCancelAction();
			}
		});

		JPanel progressPanel = new JPanel();
		progressPanel.setBorder(new LineBorder(Color.GRAY));

		btnContinue = new JButton(L.t("Continue"));
		// Stays hidden until displayAdvancedPanel turns it on.
		btnContinue.setVisible(false);
		btnContinue.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		btnContinue.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				btnContinueAction();
			}
		});

		GroupLayout groupLayout = new GroupLayout(getContentPane());
		groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
		.addGroup(Alignment.LEADING, groupLayout.createSequentialGroup()
			.addContainerGap()
			.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
				.addComponent(progressPanel, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 674, Short.MAX_VALUE)
				.addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup()
					.addComponent(btnContinue)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(btnCancel)
					.addGap(1)
				)
				.addComponent(mainPanel, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 674, Short.MAX_VALUE)
			)
			.addContainerGap()
		)
		);
		groupLayout.setVerticalGroup(groupLayout.createParallelGroup(Alignment.LEADING)
		.addGroup(groupLayout.createSequentialGroup()
			.addContainerGap()
			.addComponent(progressPanel, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)
			.addPreferredGap(ComponentPlacement.RELATED)
			.addComponent(mainPanel, GroupLayout.DEFAULT_SIZE, 315, Short.MAX_VALUE)
			.addGap(16)
			.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
				.addComponent(btnCancel)
				.addComponent(btnContinue)
			)
			.addContainerGap()
		)				
		);
		
		// The display methods cast this layout to BorderLayout, so a different layout here would
		// make them throw ClassCastException.
		mainPanel.setLayout(new BorderLayout(0, 0));
		
		lblTaskInfo = new JLabel(L.t("Task"));
		lblTaskInfo.setFont(new Font("Arial Unicode MS", Font.BOLD, 11));
		
		lblTaskDetails = new JLabel(L.t("File"));
		lblTaskDetails.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		
		progressBarMain = new JProgressBar();
				
		loaderProgressBar = new LoaderProgress();
		
		JLabel lblLoaderTask = new JLabel(L.t("Task"));
		lblLoaderTask.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		
		// The LoaderProgress writes its task text into this label, which sits just above the bar
		// in the progress panel.
		loaderProgressBar.lblTask = lblLoaderTask;
		
		GroupLayout gl_progressPanel = new GroupLayout(progressPanel);
		gl_progressPanel.setHorizontalGroup(gl_progressPanel.createParallelGroup(Alignment.LEADING)
			.addGroup(gl_progressPanel.createSequentialGroup()
				.addContainerGap()
				.addGroup(gl_progressPanel.createParallelGroup(Alignment.TRAILING)
					.addGroup(gl_progressPanel.createSequentialGroup()
						.addGroup(gl_progressPanel.createParallelGroup(Alignment.TRAILING)
							.addComponent(lblTaskDetails, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 652, Short.MAX_VALUE)
							.addComponent(lblTaskInfo, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 652, Short.MAX_VALUE)
						)
						.addContainerGap()
					)
					.addGroup(gl_progressPanel.createSequentialGroup()
						.addComponent(progressBarMain, GroupLayout.DEFAULT_SIZE, 653, Short.MAX_VALUE)
						.addGap(9)
					)
					.addGroup(gl_progressPanel.createSequentialGroup()
						.addGroup(gl_progressPanel.createParallelGroup(Alignment.TRAILING)
							.addComponent(lblLoaderTask, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 652, Short.MAX_VALUE)
							.addComponent(loaderProgressBar, GroupLayout.DEFAULT_SIZE, 652, Short.MAX_VALUE)
						)
						.addContainerGap()
					)
				)
			)
		);
		gl_progressPanel.setVerticalGroup(gl_progressPanel.createParallelGroup(Alignment.LEADING)
			.addGroup(gl_progressPanel.createSequentialGroup()
				.addGap(6)
				.addComponent(lblTaskInfo)
				.addGap(4)
				.addComponent(lblTaskDetails)
				.addPreferredGap(ComponentPlacement.RELATED)
				.addComponent(progressBarMain, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE)
				.addGap(8)
				.addComponent(lblLoaderTask)
				.addGap(2)
				.addComponent(loaderProgressBar, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
				.addContainerGap(18, Short.MAX_VALUE)
			)
		);
		progressPanel.setLayout(gl_progressPanel);
		
		getContentPane().setLayout(groupLayout);
		
	}


	/**
	 * Switches to the event dispatch thread in the same way as setDetail.
	 */
	public void displayContinueButton(boolean state) {
		if (!SwingUtilities.isEventDispatchThread()) { SwingUtilities.invokeLater(() -> displayContinueButton(state)); return; }
		btnContinue.setVisible(state);
	}
	
}
