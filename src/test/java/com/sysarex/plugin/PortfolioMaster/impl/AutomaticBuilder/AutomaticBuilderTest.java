package com.sysarex.plugin.PortfolioMaster.impl.AutomaticBuilder;

import static com.sysarex.qa.MainWindowTest.answer;
import static com.sysarex.qa.MainWindowTest.dialog;
import static com.sysarex.qa.MainWindowTest.find;
import static com.sysarex.qa.MainWindowTest.waitFor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sysarex.core.compilation.CompilerBulk;
import com.sysarex.core.compilation.SQStructure;
import com.sysarex.lib.correlation.CorrelationTypes;
import com.sysarex.lib.databank.Databank;
import com.sysarex.lib.databank.DatabanksRegistry;
import com.sysarex.lib.fitness.FitnessFunctions;
import com.sysarex.lib.plugins.SQGlobalEvents;
import com.sysarex.lib.results.SQOrder;
import com.sysarex.lib.results.SQOrderList;
import com.sysarex.lib.results.SQResult;
import com.sysarex.lib.results.SQResultsGroup;
import com.sysarex.qa.MainFrame;
import com.sysarex.qa.MainWindowTest;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Automatic Builder sub-tab of the main window's "Portfolio Master" tab, under Xvfb */
public class AutomaticBuilderTest {

	@TempDir
	Path dir;
	MainFrame frame;
	AutomaticBuilderPanel panel;
	Databank simple = DatabanksRegistry.get("SimpleStrategies"), portfolios = DatabanksRegistry.get("Portfolios");

	@BeforeEach
	void openWindow() throws Exception {
		frame = MainWindowTest.open(dir, true);
		panel = find(frame, AutomaticBuilderPanel.class, p -> true).get(0);
		simple.deleteAll();
		portfolios.deleteAll();
	}

	@AfterEach
	void closeWindow() throws Exception {
		if (panel.computer != null) panel.computer.stop();
		SwingUtilities.invokeAndWait(() -> frame.dispose());
		simple.deleteAll();
		portfolios.deleteAll();
		portfolios.setMaximumResults(0); // the databanks are the program's own, shared by the tests
		portfolios.setFitnessFunction(null);
	}

	/** A strategy of one symbol with a trade each day from firstDay, pl(i) = a + b * (i % 5) */
	static SQResultsGroup strategy(String name, String symbol, int firstDay, int days, double a, double b) {
		SQOrderList orders = new SQOrderList();
		for (int i = 0; i < days; i++) {
			SQOrder o = new SQOrder();
			o.Symbol = symbol;
			o.Type = 1;
			o.OpenTime = (firstDay + i) * 86400000L;
			o.CloseTime = o.OpenTime + 3600000L;
			o.PL = a + b * (i % 5);
			orders.add(o);
		}
		SQResult r = new SQResult();
		r.setOrders(orders);
		SQResultsGroup g = new SQResultsGroup();
		g.set("StrategyName", name);
		g.addResult(symbol, r);
		g.computeResultsStats();
		return g;
	}

	/** A and B trade the same days alike (correlation 1), C and D trade other days (negative correlation to A and B) */
	List<SQResultsGroup> fourStrategies() {
		List<SQResultsGroup> list = List.of(strategy("A", "EURUSD", 0, 50, 10, 5), strategy("B", "GBPUSD", 0, 50, 20, 10),
				strategy("C", "USDJPY", 100, 50, 30, -4), strategy("D", "USDJPY", 200, 50, 8, 3));
		list.forEach(simple::add);
		return list;
	}

	JLabel labelAt(int x, int y) {
		return find(panel, JLabel.class, l -> l.getX() == x && l.getY() == y).get(0);
	}

	<T extends AbstractButton> T named(Class<T> type, String text) {
		return find(panel, type, c -> c.isVisible() && text.equals(((AbstractButton) c).getText())).get(0);
	}

	JSpinner spinnerAt(int x, int y) {
		return find(panel, JSpinner.class, s -> s.getX() == x && s.getY() == y).get(0);
	}

	void click(String buttonText) throws Exception {
		SwingUtilities.invokeLater(() -> named(AbstractButton.class, buttonText).doClick());
	}

	boolean finished() throws Exception {
		return waitFor(() -> named(JButton.class, "Compute portfolios").isEnabled() && !labelAt(80, 88).getText().equals("-"));
	}

	@Test
	void selectionCountsAndBruteForceRanksAndSkipsCorrelatedPairs() throws Exception {
		List<SQResultsGroup> s = fourStrategies();
		simple.setSelectedResults(s);
		assertTrue(waitFor(() -> labelAt(334, 172).getText().equals("4") && labelAt(200, 239).getText().equals("6")));
		SwingUtilities.invokeAndWait(() -> {
			spinnerAt(334, 200).setValue(3);
			spinnerAt(317, 261).setValue(5);
			find(panel, JCheckBox.class, c -> c.getX() == 158).get(0).setSelected(true); // allow negative correlation
		});
		assertEquals("10", labelAt(200, 239).getText());

		click("Compute portfolios");
		assertTrue(finished());
		assertEquals("10", labelAt(545, 11).getText()); // computed
		assertEquals("3", labelAt(545, 27).getText()); // A+B, A+B+C, A+B+D skipped
		assertTrue(find(panel, JTextArea.class, t -> true).get(0).getText().contains("Finished. Portfolios computed: 10, skipped: 3"));
		List<SQResultsGroup> kept = portfolios.getResults();
		assertEquals(5, kept.size());
		// ranked by net profit (the default fitness), the best 5 of the 7 allowed
		double[] np = s.stream().mapToDouble(r -> r.getMainResult().getNetProfit()).toArray();
		List<Double> expected = new ArrayList<>(List.of(np[0] + np[2], np[0] + np[3], np[1] + np[2], np[1] + np[3], np[2] + np[3],
				np[0] + np[2] + np[3], np[1] + np[2] + np[3]));
		expected.sort((x, y) -> Double.compare(y, x));
		for (int i = 0; i < 5; i++) {
			assertEquals(expected.get(i), kept.get(i).getFitness(), 1e-6);
			assertEquals(expected.get(i), kept.get(i).getMainResult().getNetProfit(), 1e-6);
			List<String> keys = kept.get(i).getResultKeysList();
			assertFalse(keys.contains("A") && keys.contains("B"), keys.toString());
		}

		// at most 1 strategy of a sector (symbol): C and D (both USDJPY) no longer together either
		SwingUtilities.invokeAndWait(() -> spinnerAt(285, 258).setValue(1));
		click("Compute portfolios");
		answer("User Confirmation", "Yes");
		assertTrue(waitFor(() -> find(panel, JTextArea.class, t -> true).get(0).getText().contains("Finished. Portfolios computed: 10, skipped: 6")));
		assertEquals(4, portfolios.getNumberOfResults());
	}

	@Test
	void geneticSearchRunsUntilStopped() throws Exception {
		for (int i = 0; i < 30; i++) simple.add(strategy("S" + i, "EURUSD", i * 60, 50, 10 + i, 2));
		simple.setSelectedResults(simple.getResults());
		SwingUtilities.invokeAndWait(() -> {
			spinnerAt(334, 200).setValue(5); // 174406 possible portfolios
			spinnerAt(285, 108).setValue(1.0);
			named(JRadioButton.class, "Genetic search").setSelected(true);
		});
		click("Compute portfolios");
		assertTrue(waitFor(() -> portfolios.getNumberOfResults() == 100));
		assertTrue(waitFor(() -> labelAt(80, 88).getText().startsWith("Genetic search: run")));
		click("Stop");
		assertTrue(finished());
		assertEquals("Stopped", labelAt(80, 88).getText());
		List<SQResultsGroup> kept = portfolios.getResults();
		for (int i = 1; i < kept.size(); i++) assertTrue(kept.get(i - 1).getFitness() >= kept.get(i).getFitness());
		assertTrue(find(panel, JTextArea.class, t -> true).get(0).getText().contains("Stopped by user."));
	}

	@Test
	void errorsThePanelChecks() throws Exception {
		List<SQResultsGroup> s = fourStrategies();
		click("Compute portfolios");
		answer("Create Portfolio error", "OK"); // nothing selected

		simple.setSelectedResults(s);
		SwingUtilities.invokeAndWait(() -> spinnerAt(227, 200).setValue(3));
		click("Compute portfolios");
		answer("Create Portfolio error", "OK"); // min 3 > max 2

		portfolios.add(s.get(0));
		SwingUtilities.invokeAndWait(() -> {
			spinnerAt(227, 200).setValue(2);
			named(JRadioButton.class, "Genetic search").setSelected(true);
		});
		click("Compute portfolios");
		answer("User Confirmation", "No"); // keep the Portfolios databank: nothing starts
		assertEquals(List.of(s.get(0)), portfolios.getResults());
		assertEquals("-", labelAt(80, 88).getText());

		click("Compute portfolios");
		answer("User Confirmation", "Yes");
		answer("Question", "Yes"); // 6 possible portfolios: brute force instead of genetic
		assertTrue(finished());
		assertTrue(find(panel, JTextArea.class, t -> true).get(0).getText().contains("Computing portfolios of 2 strategies"));
		assertFalse(portfolios.getResults().contains(s.get(0)));
	}

	@Test
	void geneticSettingsDialogAndTheirFile() throws Exception {
		for (int i = 0; i < 30; i++) simple.add(strategy("S" + i, "EURUSD", i, 10, 1, 1));
		simple.setSelectedResults(simple.getResults());
		SwingUtilities.invokeAndWait(() -> spinnerAt(334, 200).setValue(30)); // 2^30 - 31 possible portfolios
		click("Genetic settings");
		JDialog dlg = dialog(d -> "Genetic settings".equals(d.getTitle()));
		List<JSpinner> spinners = find(dlg.getContentPane(), JSpinner.class, x -> true);
		JButton recommended = find(dlg.getContentPane(), JButton.class, b -> b.getText().equals("Set recommended values")).get(0);
		SwingUtilities.invokeAndWait(recommended::doClick);
		assertEquals(List.of(1000, 100, 20), List.of(spinners.get(0).getValue(), spinners.get(1).getValue(), spinners.get(2).getValue()));
		SwingUtilities.invokeAndWait(() -> spinners.forEach(sp -> sp.setValue(sp.getNextValue()))); // the arrows
		assertEquals(List.of(1010, 200, 30), List.of(spinners.get(0).getValue(), spinners.get(1).getValue(), spinners.get(2).getValue()));
		SwingUtilities.invokeAndWait(find(dlg.getContentPane(), JButton.class, b -> b.getText().equals("Close")).get(0)::doClick);

		Field f = AutomaticBuilderPanel.class.getDeclaredField("SETTINGS_FILE_PATH");
		f.setAccessible(true);
		File ini = new File((String) f.get(null));
		ini.delete();
		SQGlobalEvents.getInstance().callChangeEvent("ApplicationQuit");
		String text = Files.readString(ini.toPath());
		assertTrue(text.contains("populations=1010\n") && text.contains("generations=200\n") && text.contains("generationLimit=30\n"), text);

		Files.writeString(ini.toPath(), text.replace("populations=1010", "populations=770"));
		SQGlobalEvents.getInstance().callChangeEvent("ApplicationStart");
		click("Genetic settings");
		JDialog again = dialog(d -> "Genetic settings".equals(d.getTitle()));
		assertEquals(770, find(again.getContentPane(), JSpinner.class, x -> true).get(0).getValue());
		SwingUtilities.invokeAndWait(again::dispose);
		ini.delete();
	}

	@Test
	void compiledUserSnippetsAppearAfterReloadCustomClasses() throws Exception {
		String dirPath = SQStructure.SNIPPETS_DIR_PATH, jarPath = SQStructure.SNIPPETS_JAR_PATH, cp = System.getProperty("java.class.path");
		try {
			// the snippets are compiled against the program's classes
			System.setProperty("java.class.path", cp + File.pathSeparator + new File(FitnessFunctions.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
			SQStructure.SNIPPETS_DIR_PATH = dir + "/user/extend/Snippets/";
			SQStructure.SNIPPETS_JAR_PATH = dir + "/internal/snippets.jar";
			Path src = Files.createDirectories(dir.resolve("user/extend/Snippets/SQ"));
			Files.writeString(src.resolve("Trades.java"), "package SQ;\npublic class Trades extends com.sysarex.lib.fitness.FitnessFunction {\n"
					+ "public double computeFitness(com.sysarex.lib.results.SQResultsGroup r) { return r.getMainResult().getNumberOfTrades(); }\n"
					+ "public String getName() { return \"Number of trades\"; } }\n");
			Files.writeString(src.resolve("Trades2.java"), "package SQ;\npublic class Trades2 extends com.sysarex.lib.correlation.CorrelationType {\n"
					+ "public double getValue(com.sysarex.lib.results.SQOrder o) { return 1; }\n"
					+ "public String getName() { return \"Trades count\"; } }\n");
			assertTrue(new CompilerBulk().compile());
			SwingUtilities.invokeAndWait(() -> SQGlobalEvents.getInstance().callChangeEvent("ReloadCustomClasses"));
			assertTrue(comboTexts(0).contains("Number of trades"), comboTexts(0).toString());
			assertTrue(comboTexts(1).contains("Trades count"), comboTexts(1).toString());
			assertEquals("Profit/Loss", comboTexts(1).get(0));
		} finally {
			SQStructure.SNIPPETS_DIR_PATH = dirPath;
			SQStructure.SNIPPETS_JAR_PATH = jarPath;
			System.setProperty("java.class.path", cp);
			FitnessFunctions.getInstance().loadAvailableClasses();
			CorrelationTypes.getInstance().loadAvailableClasses();
		}
	}

	/** items of the fitness (0) or correlation type (1) combo box */
	List<String> comboTexts(int which) {
		JComboBox<?> cmb = find(panel, JComboBox.class, c -> c.getX() == (which == 0 ? 137 : 101)).get(0);
		List<String> list = new ArrayList<>();
		for (int i = 0; i < cmb.getItemCount(); i++) list.add(cmb.getItemAt(i).toString());
		return list;
	}
}
