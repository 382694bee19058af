/*
 * Loads one or more backtest report files in a modal dialog, running the work on a background
 * SwingWorker while the dialog shows progress. The constructor builds the UI and starts an
 * Importer, which feeds each file to a ReportLoader and adds each result to the "Portfolios" or
 * "SimpleStrategies" databank. It also collects per-file error text along the way. When the worker
 * reaches the DONE state, propertyChange closes the dialog, announces and highlights the last
 * loaded result, and shows any collected errors. UI methods the worker calls re-post themselves to
 * the event dispatch thread, and the Cancel and Continue buttons act on the loader the worker
 * registers.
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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportLoaderDialog extends JDialog implements PropertyChangeListener {

	/**
	 * Continue starts hidden and is shown by displayContinueButton; Cancel is always visible.
	 */
	private JButton btnCancel, btnContinue;
	private JPanel mainPanel;
	private JLabel lblTaskInfo, lblTaskDetails;
	
	/**
	 * Counts whole files: its maximum is the file count and it advances by one per file.
	 */
	private JProgressBar progressBarMain;
	/**
	 * Loader that the Cancel and Continue buttons act on; null until the worker calls setLoader,
	 * in which case both buttons do nothing.
	 */
	private ReportLoader reportLoader = null;
	private JDialog dlg = null;
	/**
	 * Accumulates one file name line and one message line per failed file; shown once, after the
	 * dialog closes, only when non-empty.
	 */
	private String errorMessage = "";
	/**
	 * Last successful result; decides which databank is selected and highlighted at the end, so
	 * earlier files in a batch are not highlighted.
	 */
	private SQResultsGroup lastLoadedResult = null;
		
	public static final Logger Log = LoggerFactory.getLogger("StrategyReportsLoader");
		
	/**
	 * Second, finer progress bar handed to the loader, with its own task label set in
	 * initComponents.
	 */
	private LoaderProgress				loaderProgressBar;
	
	/**
	 * initComponents must run first because the label and progress bar fields set here and used by
	 * the worker are created there; showing the modal dialog is left to the caller.
	 */
	public ReportLoaderDialog(File[] files, boolean showAdvancedPanel) {
		initComponents();

		lblTaskInfo.setText(L.t("Loading EA backtest report file(s)"));
		setTitle(L.t("Loading report file"));

		Dimension sizeWindow = new Dimension(710, 533);
		setPreferredSize(sizeWindow);
		setMinimumSize(sizeWindow);
		setLocationRelativeTo(MainApp.getFrame());
		setModal(true);
		
		// The listener is registered before execute so the worker's switch to DONE cannot be
		// missed.
		task = new Importer(files, showAdvancedPanel);
		task.addPropertyChangeListener(this);
		task.execute();
	}

	private Importer task;

	@Override
	public void propertyChange(PropertyChangeEvent e) {
					
		try {
			// SwingWorker fires "state" for both STARTED and DONE and "progress" for setProgress;
			// the name and isDone checks act on DONE only, which happens once.
			if (e.getPropertyName().equals("state") && task.isDone()) {
				dispose();
				if (dlg != null)
					dlg.dispose();
				if (lastLoadedResult != null) {
					SQGlobalEvents.getInstance().callChangeEvent(
							"LoadFinished", lastLoadedResult);
					MainApp.getTaskFrame().selectTaskTab("AnalyzeEAA");
					String databankName;
					// Same rule as in doInBackground, so the databank selected is the one the
					// result was added to; for example a group of 3 results goes to "Portfolios",
					// a single one to "SimpleStrategies".
					if (lastLoadedResult.getResultsCount() > 1) {
						databankName = "Portfolios";
					
					} else {
						databankName = "SimpleStrategies";
					}
					SQGlobalEvents.getInstance().callChangeEvent("SelectDatabank", databankName);
					DatabanksRegistry.get(databankName).highlightStrategy(lastLoadedResult);
				}
				// Errors are reported even when some files loaded, after the result has been
				// selected.
				if (errorMessage.length() != 0) {
					
					SQUtils.showExceptionDialog(errorMessage, "Error importing backtest file(s)");
				}
			}
			
		} catch (Exception ex) {
			// Any failure while finishing is only logged, so the dialog is still disposed.
			Log.error("Exc.", ex);
		}
	}

	/**
	 * Runs the file loop off the event dispatch thread; it shares lastLoadedResult, errorMessage
	 * and the progress widgets with the dialog.
	 */
	private class Importer extends SwingWorker<Boolean, Void> {

		private File[] files = null;
		private boolean showAdvancedPanel;
		private ReportLoader loader;

		public Importer(File[] files, boolean showAdvancedPanel) {
			this.files = files;
			this.showAdvancedPanel = showAdvancedPanel;
			loader = new ReportLoader();
		}

		@Override
		protected Boolean doInBackground() throws Exception {
			// State is reset first so a rerun never shows results or errors from an earlier run.
			lastLoadedResult = null;
			resetErrorStats();
			// With 3 files the maximum is 3 and each file adds 1 before loading, so the bar reads
			// 1/3 while the first file loads.
			setProgressBarMax(files.length);
			setLoader(loader);
			// The cancelled flag is cleared before the loop, which checks it before each file.
			loader.setTaskCancelled(false);
			loader.setShowAdvancedPanel(showAdvancedPanel);
			loader.setLoadDialog(ReportLoaderDialog.this);
			loader.setProgressBar(loaderProgressBar);

			// load file by file
			for (int i = 0; i < files.length && !isCancelled() && !loader.isTaskCanceled(); i++) {
				File file = files[i];

				Log.debug("Loading file: " + file.getAbsolutePath());
				
				SQResultsGroup result = null;

				try {
					
					// Shows the 1-based position, e.g. "2/5 report.htm" for the second of five
					// files.
					setDetail((i+1) + "/" + files.length + " " + file.getName());					
					increaseProgress();
					// Clears the previous file's advanced panel and symbols table so each file
					// starts with an empty main panel.
					resetAdvancedPanel();
					
					// load file
					result = loader.loadFile(file.getAbsolutePath());					
					// A null result means either the user cancelled, which ends the loop quietly,
					// or no loader recognised the file, which is turned into an error for this
					// file only.
					if (result == null) {
						if (loader.isTaskCanceled())
							break;
						else
							throw new Exception("Failed to load file " + file.getName() + " - Incorrect file type or file unrecognized by all loaders.");
					}
					lastLoadedResult = result;
					
					String databankName;			
					// More than one result in a group is stored as a portfolio, otherwise as a
					// single strategy.
					if (result.getResultsCount() > 1) {
						databankName = "Portfolios";
					} else {
						databankName = "SimpleStrategies";
					}
					DatabanksRegistry.get(databankName).add(result);
				} catch (Exception ex) {
					// A failing file is recorded and skipped; the loop goes on with the next one.
					errorMessage += file.getName() + "\n" + ex.getMessage() + "\n";
					Log.error("Failed to load report " + file.getAbsolutePath(), ex);
				}
				System.gc();
			}
			setProgress(1);
			return false;
		}
	}

	private void resetErrorStats() {		
		errorMessage = "";
	}

	public void setDetail(String text) {
		// Off the event dispatch thread the call re-posts itself with invokeLater and returns, so
		// the label is only touched on that thread; the same pattern is used by the other display
		// methods.
		if (!SwingUtilities.isEventDispatchThread()) { SwingUtilities.invokeLater(() -> setDetail(text)); return; }
		lblTaskDetails.setText(text);
	}

	public void showAdvancedPanel(EAALoaderAdvancedPanel advancedPanel) {
		mainPanel.add(advancedPanel, BorderLayout.CENTER);
	}

	public void setProgressBarMax(int max) {
		if (!SwingUtilities.isEventDispatchThread()) { SwingUtilities.invokeLater(() -> setProgressBarMax(max)); return; }
		// The value is reset before the new maximum is set, so a new run starts from an empty bar.
		progressBarMain.setMinimum(0);
		progressBarMain.setValue(0);
		progressBarMain.setMaximum(max);
	}

	public void increaseProgress() {
		if (!SwingUtilities.isEventDispatchThread()) { SwingUtilities.invokeLater(() -> increaseProgress()); return; }
		progressBarMain.setValue(progressBarMain.getValue() + 1);
	}
	
	/**
	 * Removes both the CENTER and SOUTH components, since displayAdvancedPanel fills CENTER and
	 * displaySymbolsTable uses either CENTER or SOUTH.
	 */
	public void resetAdvancedPanel() {
		if (!SwingUtilities.isEventDispatchThread()) { SwingUtilities.invokeLater(() -> resetAdvancedPanel()); return; }
		// remove center component
		Component c1 = ((BorderLayout) mainPanel.getLayout())
				.getLayoutComponent(BorderLayout.CENTER);
		if (c1 != null)
			mainPanel.remove(c1);

		// remove south component
		c1 = ((BorderLayout) mainPanel.getLayout())
				.getLayoutComponent(BorderLayout.SOUTH);
		if (c1 != null)
			mainPanel.remove(c1);
	}
	
	/**
	 * Replaces any CENTER component with the given panel, or just clears CENTER when null, and
	 * shows Continue so the user can resume the loader.
	 */
	public void displayAdvancedPanel(EAALoaderAdvancedPanel loaderAdvancedPanel) {
		if (!SwingUtilities.isEventDispatchThread()) { SwingUtilities.invokeLater(() -> displayAdvancedPanel(loaderAdvancedPanel)); return; }
		mainPanel.invalidate();

		Component c1 = ((BorderLayout) mainPanel.getLayout())
				.getLayoutComponent(BorderLayout.CENTER);
		if (c1 != null)
			mainPanel.remove(c1);

		if (loaderAdvancedPanel != null)
			mainPanel.add(loaderAdvancedPanel, BorderLayout.CENTER);

		// show continue button
		displayContinueButton(true);
		mainPanel.revalidate();
	}
	
	/**
	 * Replaces the SOUTH component with a scrolling, titled table; a null table only removes the
	 * old one.
	 */
	public void displaySymbolsTable(EditableSymbolsTable table) {
		if (!SwingUtilities.isEventDispatchThread()) { SwingUtilities.invokeLater(() -> displaySymbolsTable(table)); return; }
		mainPanel.invalidate();
		// remove old table
		Component c1 = ((BorderLayout) mainPanel.getLayout()).getLayoutComponent(BorderLayout.SOUTH);
		if (c1 != null) mainPanel.remove(c1);
			
		if (table != null) {
			JScrollPane js = new JScrollPane();
			js.setBorder(new CompoundBorder(
					new EmptyBorder(8, 8, 8, 8), JTBorderFactory.createTitleBorder(L.t("Symbols table"))));
			js.setViewportView(table);			
			// Only the height of 150 matters in SOUTH; BorderLayout stretches the width to the
			// panel.
			js.setPreferredSize(new Dimension(10, 150));

			// table goes to the center when no advanced panel is shown
			c1 = ((BorderLayout) mainPanel.getLayout()).getLayoutComponent(BorderLayout.CENTER);
			// With no advanced panel in CENTER the table takes the whole area; otherwise it sits
			// below the panel.
			if (c1 == null) {
				mainPanel.add(js, BorderLayout.CENTER);
			} else {
				mainPanel.add(js, BorderLayout.SOUTH);
			}
		}

		mainPanel.revalidate();
	}
	
	public void setLoader(ReportLoader loader) {
		reportLoader = loader;
	}

	/**
	 * Releases any pause and raises the cancelled flag checked by the worker loop; the dialog
	 * itself closes only when the worker finishes.
	 */
	private void btnCancelAction() {
		if (reportLoader != null) {
			reportLoader.pauseTask(false);
			reportLoader.setTaskCancelled(true);
		}
	}

	/**
	 * Only releases the pause; the cancelled flag is left unchanged.
	 */
	private void btnContinueAction() {
		if (reportLoader != null) {
			reportLoader.pauseTask(false);
		}
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents() {

		// Builds a fixed-height top panel with the task labels and both progress bars, a growing
		// mainPanel below it for loader content, and a right-aligned button row.
		getContentPane().setBackground(Color.WHITE);

		mainPanel = new JPanel();
		mainPanel.setBorder(new LineBorder(Color.GRAY));

		btnCancel = new JButton(L.t("Cancel"));
		btnCancel.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		btnCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				btnCancelAction();
			}
		});

		JPanel mainPanel2 = new JPanel();
		mainPanel2.setBorder(new LineBorder(Color.GRAY));

		btnContinue = new JButton(L.t("Continue"));
		btnContinue.setVisible(false);
		btnContinue.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		btnContinue.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				btnContinueAction();
			}
		});

		GroupLayout groupLayout = new GroupLayout(getContentPane());
		groupLayout.setHorizontalGroup(groupLayout
				.createParallelGroup(GroupLayout.Alignment.TRAILING)
				.addGroup(
						GroupLayout.Alignment.LEADING,
						groupLayout
								.createSequentialGroup()
								.addContainerGap()
								.addGroup(
										groupLayout
												.createParallelGroup(
														GroupLayout.Alignment.LEADING)
												.addComponent(
														mainPanel2,
														GroupLayout.Alignment.TRAILING,
														GroupLayout.DEFAULT_SIZE,
														674, Short.MAX_VALUE)
												.addGroup(
														GroupLayout.Alignment.TRAILING,
														groupLayout.createSequentialGroup()												
																.addComponent(btnContinue)
																.addPreferredGap(
																		LayoutStyle.ComponentPlacement.RELATED)
																.addComponent(
																		btnCancel)
																.addGap(1))
												.addComponent(
														mainPanel,
														GroupLayout.Alignment.TRAILING,
														GroupLayout.DEFAULT_SIZE,
														674, Short.MAX_VALUE))
								.addContainerGap()));
		groupLayout.setVerticalGroup(groupLayout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				groupLayout.createSequentialGroup()
						.addContainerGap()
						.addComponent(mainPanel2, GroupLayout.PREFERRED_SIZE,
								120, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(mainPanel, GroupLayout.DEFAULT_SIZE, 315,
								Short.MAX_VALUE).addGap(16)
						.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)								
								.addComponent(btnCancel)						
								.addComponent(btnContinue))
					
						.addContainerGap()));
		// Must be a BorderLayout: the display and reset methods cast the layout to BorderLayout
		// and would fail with a ClassCastException otherwise.
		mainPanel.setLayout(new BorderLayout(0, 0));

		lblTaskInfo = new JLabel(L.t("Task"));
		lblTaskInfo.setFont(new Font("Arial Unicode MS", Font.BOLD, 11));

		lblTaskDetails = new JLabel(L.t("File"));
		lblTaskDetails.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));

		progressBarMain = new JProgressBar();
		loaderProgressBar = new LoaderProgress();
		
		JLabel lblLoaderTask = new JLabel(L.t("Task"));
		lblLoaderTask.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		// Gives the loader progress component its own label, which the layout places directly
		// above it.
		loaderProgressBar.lblTask = lblLoaderTask;
		
		GroupLayout gl_mainPanel2 = new GroupLayout(mainPanel2);
		gl_mainPanel2
				.setHorizontalGroup(gl_mainPanel2
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								gl_mainPanel2
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												gl_mainPanel2
														.createParallelGroup(
																GroupLayout.Alignment.TRAILING)
														.addGroup(
																gl_mainPanel2
																		.createSequentialGroup()
																		.addGroup(
																				gl_mainPanel2
																						.createParallelGroup(
																								GroupLayout.Alignment.TRAILING)
																						.addComponent(
																								lblTaskDetails,
																								GroupLayout.Alignment.LEADING,
																								GroupLayout.DEFAULT_SIZE,
																								652,
																								Short.MAX_VALUE)
																						.addComponent(
																								lblTaskInfo,
																								GroupLayout.Alignment.LEADING,
																								GroupLayout.DEFAULT_SIZE,
																								652,
																								Short.MAX_VALUE))
																		.addContainerGap())
														.addGroup(
																gl_mainPanel2
																		.createSequentialGroup()
																		.addComponent(
																				progressBarMain,
																				GroupLayout.DEFAULT_SIZE,
																				653,
																				Short.MAX_VALUE)
																		.addGap(9))
														.addGroup(
																gl_mainPanel2
																		.createSequentialGroup()
																		.addGroup(
																				gl_mainPanel2
																						.createParallelGroup(
																								GroupLayout.Alignment.TRAILING)
																						.addComponent(
																								lblLoaderTask,
																								GroupLayout.Alignment.LEADING,
																								GroupLayout.DEFAULT_SIZE,
																								652,
																								Short.MAX_VALUE)
																						.addComponent(
																								loaderProgressBar,
																								GroupLayout.DEFAULT_SIZE,
																								652,
																								Short.MAX_VALUE))
																		.addContainerGap()))));
		// Top to bottom: task title, file detail, 22-pixel file progress bar, loader task label,
		// 10-pixel loader progress bar.
		gl_mainPanel2.setVerticalGroup(gl_mainPanel2.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				gl_mainPanel2
						.createSequentialGroup()
						.addGap(6)
						.addComponent(lblTaskInfo)
						.addGap(4)
						.addComponent(lblTaskDetails)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(progressBarMain, GroupLayout.PREFERRED_SIZE,
								22, GroupLayout.PREFERRED_SIZE)
						.addGap(8)
						.addComponent(lblLoaderTask)
						.addGap(2)
						.addComponent(loaderProgressBar, GroupLayout.PREFERRED_SIZE,
								10, GroupLayout.PREFERRED_SIZE)
						.addContainerGap(18, Short.MAX_VALUE)));
		mainPanel2.setLayout(gl_mainPanel2);
		getContentPane().setLayout(groupLayout);
	}

	public void displayContinueButton(boolean displayContinueButton) {
		if (!SwingUtilities.isEventDispatchThread()) { SwingUtilities.invokeLater(() -> displayContinueButton(displayContinueButton)); return; }
		// Toggled by the loader while it waits for input; btnContinueAction releases the pause.
		btnContinue.setVisible(displayContinueButton);
	}

}
