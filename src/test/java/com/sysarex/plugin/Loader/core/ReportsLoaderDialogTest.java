package com.sysarex.plugin.Loader.core;

import static com.sysarex.qa.MainWindowTest.dialog;
import static com.sysarex.qa.MainWindowTest.find;
import static com.sysarex.qa.MainWindowTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sysarex.lib.app.MainApp;
import com.sysarex.lib.databank.Databank;
import com.sysarex.lib.databank.DatabanksRegistry;
import com.sysarex.lib.language.L;
import com.sysarex.lib.plugins.SQGlobalEventListener;
import com.sysarex.lib.plugins.SQGlobalEvents;
import com.sysarex.lib.results.SQResultsGroup;
import com.sysarex.plugin.Loader.EAADefaultAdvancedPanel;
import com.sysarex.qa.MainWindowTest;
import com.sysarex.qa.windows.panels.ImportPanel;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The import dialog of the main window: file chooser, load dialog (advanced panel, symbols table), databanks, errors. */
class ReportsLoaderDialogTest {

	@TempDir
	static Path dir;

	static final List<SQResultsGroup> loadFinished = new ArrayList<>();

	@BeforeAll
	static void openMainWindow() throws Exception {
		MainWindowTest.open(dir, true);
		SQGlobalEvents.getInstance().addChangeListener(new SQGlobalEventListener() {
			public void changeEvent(String eventName, Object info) {
				loadFinished.add((SQResultsGroup) info);
			}

			public String registerForChangeEvents() {
				return "LoadFinished";
			}
		});
	}

	@AfterAll
	static void close() throws Exception {
		SwingUtilities.invokeAndWait(() -> MainApp.getFrame().dispose());
	}

	@Test
	void importThroughChooserAndLoadDialog() throws Exception {
		Databank portfolios = DatabanksRegistry.get("Portfolios"), simple = DatabanksRegistry.get("SimpleStrategies");
		int nPortfolios = portfolios.getNumberOfResults(), nSimple = simple.getNumberOfResults();

		// Escape in the chooser cancels: the dialog closes and nothing is loaded
		SwingUtilities.invokeLater(() -> ReportsLoader.getInstance().importReports());
		JDialog cancelled = waitForDialog("Open");
		JFileChooser cancelChooser = find(cancelled, JFileChooser.class, c -> true).get(0);
		JCheckBox cancelBox = find(cancelled, JCheckBox.class, b -> true).get(0);
		File notLoaded = ReportFiles.mt4(dir, "not loaded.htm", "1.10000").toFile();
		SwingUtilities.invokeAndWait(() -> {
			cancelBox.setSelected(false);
			cancelChooser.setSelectedFiles(new File[] { notLoaded });
			cancelChooser.cancelSelection();
		});
		assertFalse(cancelled.isDisplayable());
		assertEquals(nPortfolios, portfolios.getNumberOfResults());

		// a two-symbol statement with advanced options: the advanced panel and the symbols table, then "Portfolios"
		chooseFile(ReportFiles.mt4(dir, "two symbols.htm", "1.10000"), true);
		JDialog load = waitForDialog("Loading report file");
		JButton cont = find(load, JButton.class, b -> "Continue".equals(b.getText())).get(0);
		assertTrue(waitFor(() -> cont.isShowing() && !find(load, EditableSymbolsTable.class, t -> true).isEmpty()));
		EditableSymbolsTable symbols = find(load, EditableSymbolsTable.class, c -> true).get(0);
		assertEquals(1, find(load, EAADefaultAdvancedPanel.class, c -> true).size());
		assertEquals(2, symbols.getRowCount());
		assertEquals("eurusd", symbols.getValueAt(0, 0));
		assertEquals(100000.0, symbols.getValueAt(0, 1));
		SwingUtilities.invokeLater(cont::doClick);
		assertTrue(waitFor(() -> portfolios.getNumberOfResults() > nPortfolios));
		SQResultsGroup r = portfolios.getResults().get(nPortfolios);
		assertEquals("two symbols", r.getName());
		assertEquals(338.0, r.getMainResult().getNetProfit(), 1e-9);
		assertTrue(waitFor(() -> loadFinished.contains(r) && portfolios.getSelectedResults().contains(r)));
		JTabbedPane tabs = find(MainApp.getFrame(), JTabbedPane.class, t -> t.indexOfTab("Portfolios") >= 0).get(0);
		assertEquals("Portfolios", tabs.getTitleAt(tabs.getSelectedIndex()));

		// a one-symbol report without advanced options: its symbol info is guessed from the orders, so the table is shown
		chooseFile(ReportFiles.jforex(dir), false);
		JDialog load2 = waitForDialog("Loading report file");
		JButton cont2 = find(load2, JButton.class, b -> "Continue".equals(b.getText())).get(0);
		assertTrue(waitFor(() -> cont2.isShowing() && !find(load2, EditableSymbolsTable.class, t -> true).isEmpty()));
		assertEquals("EUR/USD", find(load2, EditableSymbolsTable.class, c -> true).get(0).getValueAt(0, 0));
		SwingUtilities.invokeLater(cont2::doClick);
		assertTrue(waitFor(() -> simple.getNumberOfResults() > nSimple));
		assertEquals("jforex test", simple.getResults().get(nSimple).getName());
		assertEquals(nPortfolios + 1, portfolios.getNumberOfResults());
		assertTrue(waitFor(() -> loadFinished.contains(simple.getResults().get(nSimple))));
	}

	@Test
	void errorsEndInErrorDialog() throws Exception {
		int n = DatabanksRegistry.get("Portfolios").getNumberOfResults() + DatabanksRegistry.get("SimpleStrategies").getNumberOfResults();
		File txt = Files.writeString(dir.resolve("notes.txt"), "hello").toFile();
		File bad = ReportFiles.mt4(dir, "damaged.htm", "1.1x000").toFile();

		SwingUtilities.invokeLater(() -> ReportsLoader.getInstance().importReports(new File[] { txt, bad }));
		JDialog err = waitForDialog("Error importing backtest file(s)");
		String msg = (String) find(err, JOptionPane.class, c -> true).get(0).getMessage();
		assertTrue(msg.startsWith("notes.txt\nNo plugin loader was able to recognize file '" + txt + "'"), msg);
		assertTrue(msg.contains("damaged.htm\n- error loading using MT4 Statement loader - Unable to parse order. Line: 101;"), msg);
		assertTrue(msg.contains("- error loading using MT5 report loader - Invalid MT5 report file."), msg);
		SwingUtilities.invokeAndWait(err::dispose);
		assertEquals(n, DatabanksRegistry.get("Portfolios").getNumberOfResults() + DatabanksRegistry.get("SimpleStrategies").getNumberOfResults());
	}

	/** ImportPanel's "Select" hands the chosen files to ReportsLoader with its "Advanced options" choice. */
	@Test
	void importPanelSelectHandsFilesToReportsLoader() throws Exception {
		ImportPanel[] panel = new ImportPanel[1];
		SwingUtilities.invokeAndWait(() -> panel[0] = new ImportPanel(null));
		SwingUtilities.invokeAndWait(() -> find(panel[0], JCheckBox.class, b -> b.getText().equals(L.t("Advanced options"))).get(0).setSelected(false));
		SwingUtilities.invokeLater(find(panel[0], JButton.class, b -> b.getText().equals(L.t("Select"))).get(0)::doClick);
		JFileChooser chooser = find(waitForDialog("Open"), JFileChooser.class, c -> true).get(0);
		File file = ReportFiles.mt4(dir, "import panel.htm", "1.10000").toFile();
		SwingUtilities.invokeLater(() -> {
			chooser.setSelectedFiles(new File[] { file });
			chooser.approveSelection();
		});
		// no advanced options: loaded without the Continue step
		assertTrue(waitFor(() -> loadFinished.stream().anyMatch(r -> r.getName().equals("import panel"))));
	}

	/** File > import as the user does it: the chooser lists the loaders' extensions, the box sets advanced options. */
	private static void chooseFile(Path file, boolean advanced) throws Exception {
		SwingUtilities.invokeLater(() -> ReportsLoader.getInstance().importReports());
		JDialog open = waitForDialog("Open");
		JFileChooser chooser = find(open, JFileChooser.class, c -> true).get(0);
		FileNameExtensionFilter filter = (FileNameExtensionFilter) chooser.getFileFilter();
		List<String> ext = Arrays.asList(filter.getExtensions());
		assertTrue(ext.containsAll(List.of("htm", "html", "xls", "xlsx")), ext.toString());
		JCheckBox box = find(open, JCheckBox.class, b -> "Advanced options".equals(b.getText())).get(0);
		SwingUtilities.invokeAndWait(() -> {
			if (box.isSelected() != advanced)
				box.doClick();
		});
		assertEquals(advanced ? "1" : "0", MainApp.getDb().getSetting("loadAdvancedOptions", ""));
		SwingUtilities.invokeLater(() -> {
			chooser.setSelectedFiles(new File[] { file.toFile() });
			chooser.approveSelection();
		});
		assertTrue(waitFor(() -> !open.isShowing()));
		assertFalse(open.isDisplayable());
	}

	private static JDialog waitForDialog(String title) throws Exception {
		return dialog(d -> title.equals(d.getTitle()));
	}
}
