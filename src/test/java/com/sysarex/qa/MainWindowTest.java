package com.sysarex.qa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.sysarex.core.databanks.DatabankResults;
import com.sysarex.core.gui.panels.SQSplashScreen;
import com.sysarex.lib.app.MainApp;
import com.sysarex.lib.constants.SQPaths;
import com.sysarex.lib.databank.Databank;
import com.sysarex.lib.databank.DatabanksRegistry;
import com.sysarex.lib.language.L;
import com.sysarex.lib.plugin.SQPluginManager;
import com.sysarex.lib.plugins.SQGlobalEventListener;
import com.sysarex.lib.plugins.SQGlobalEvents;
import com.sysarex.lib.results.SQResultsGroup;
import com.sysarex.lib.time.SQTime;
import com.sysarex.lib.utils.SQUtils;
import com.sysarex.plugin.Main.MainTabPlugin;
import com.sysarex.qa.settings.Db;
import com.sysarex.vendorserver.VendorServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The main window as the program opens it after the licence check (QAMainApp.startFrame), under Xvfb
 */
public class MainWindowTest {

	@TempDir
	Path dir;
	MainFrame frame;
	String settingsDir = SQPaths.settingsDirPath;

	@BeforeEach
	void openWindow() throws Exception {
		frame = open(dir, true);
	}

	@AfterEach
	void closeWindow() throws Exception {
		SwingUtilities.invokeAndWait(() -> frame.dispose());
		SQPaths.settingsDirPath = settingsDir;
	}

	static String dataPath;
	static QAMainApp app;

	/** The start's steps that the window needs (data path, settings, languages, plugins), then startFrame */
	public static MainFrame open(Path dir, boolean plugins) throws Exception {
		String data = dir.toString() + File.separator;
		Files.createDirectories(dir.resolve("lang"));
		Files.writeString(dir.resolve("lang/English.lng"), "");
		Files.writeString(dir.resolve("lang/Deutsch.lng"), "File=Datei\n");
		dataPath = data;
		if (app == null) {
			// its constructor sets up logging from the working folder: once per JVM
			app = new QAMainApp() {
				@Override
				public String _getDataPath() {
					return dataPath;
				}
			};
		}
		MainApp.add(app);
		SQTime.setDefaultTimeZone();
		SQPaths.settingsDirPath = data + "settings/";
		Db.init();
		L.loadAvailableLangs(new File(data + "lang"));
		if (plugins) {
			call(app, "initPluginSystem");
			call(app, "initPrograms");
		}
		SwingUtilities.invokeAndWait(() -> call(app, "startFrame"));
		return app._getFrame();
	}

	public static void call(QAMainApp app, String method) {
		try {
			Method m = QAMainApp.class.getDeclaredMethod(method);
			m.setAccessible(true);
			m.invoke(app);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	void mainWindowShowsDatabanksTabsMenusStatusBarAndTitle() throws Exception {
		assertTrue(frame.isShowing());

		JTabbedPane databanks = databankTabs();
		assertEquals("Simple strategies", databanks.getTitleAt(0));
		assertEquals("Portfolios", databanks.getTitleAt(1));

		List<JToggleButton> tabs = find(frame, JToggleButton.class, b -> true);
		for (MainTabPlugin p : SQPluginManager.getPlugins(MainTabPlugin.class)) {
			assertTrue(tabs.stream().anyMatch(b -> b.getText().equals(p.getTabLabel())), p.getTabLabel());
		}
		assertTrue(tabs.stream().anyMatch(b -> b.getText().equals("Portfolio Master")));

		assertEquals(List.of("File", "Tools", "View", "Help"), menuTexts(frame.getJMenuBar().getSubElements()));
		JMenu file = frame.getJMenuBar().getMenu(0);
		assertEquals("Exit", file.getItem(file.getItemCount() - 1).getText());
		JMenu language = (JMenu) frame.getJMenuBar().getMenu(2).getItem(0);
		assertEquals(List.of("Deutsch", "English"), menuTexts(language.getPopupMenu().getSubElements()));
		JMenu help = frame.getJMenuBar().getMenu(3);
		assertEquals("Quant Analyzer website", help.getItem(0).getText());
		assertEquals("About Quant Analyzer", help.getItem(2).getText());

		List<String> status = texts(frame.getStatusBar());
		assertTrue(status.containsAll(List.of("Ready", "Simple strategies:", "Portfolios:")), status.toString());
		assertTrue(waitFor(() -> texts(frame.getStatusBar()).stream().anyMatch(s -> s.startsWith("Used: "))));

		SwingUtilities.invokeAndWait(() -> MainApp.getTaskFrame().printTitle());
		assertTrue(frame.getTitle().startsWith(" Quant Analyzer "), frame.getTitle());
		assertTrue(frame.getTitle().contains(MainApp.printAppVersion()));
	}

	@Test
	void databankTableSelectionAndCounter() throws Exception {
		Databank db = DatabanksRegistry.get("SimpleStrategies");
		db.deleteAll();
		SQResultsGroup a = result("A"), b = result("B"), c = result("C");
		db.add(a);
		db.add(b);
		db.add(c);
		JTable table = find(frame, JTable.class, t -> t.isShowing()).get(0);
		assertTrue(waitFor(() -> table.getRowCount() == 3));
		assertEquals("B", table.getValueAt(1, 0));
		assertEquals("3", counterAfter("Simple strategies:"));

		List<Object> events = new ArrayList<>();
		SQGlobalEvents.getInstance().addChangeListener(listener("DatabankSelectionChanged", events));
		SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(0, 1));
		assertEquals(List.of(a, b), db.getSelectedResults());
		assertEquals("SimpleStrategies", events.get(events.size() - 1));

		db.highlightStrategy(c);
		assertEquals(List.of(c), db.getSelectedResults());
		assertTrue(waitFor(() -> table.getSelectedRowCount() == 1 && table.getSelectedRow() == 2));

		SwingUtilities.invokeAndWait(() -> SQGlobalEvents.getInstance().callChangeEvent("SelectDatabank", "Portfolios"));
		assertEquals(1, databankTabs().getSelectedIndex());

		db.deleteAll();
		assertEquals(0, db.getNumberOfSelectedResults());
		assertTrue(waitFor(() -> table.getRowCount() == 0 && "0".equals(counterAfter("Simple strategies:"))));
	}

	@Test
	void languageChoiceIsSaved() throws Exception {
		JMenu language = (JMenu) frame.getJMenuBar().getMenu(2).getItem(0);
		SwingUtilities.invokeLater(() -> language.getItem(0).doClick());
		JDialog msg = dialog(d -> d.getTitle().equals("Language Change"));
		assertTrue(texts(msg).contains("Selected language is Deutsch."), texts(msg).toString());
		SwingUtilities.invokeAndWait(() -> msg.dispose());
		assertEquals("Deutsch", MainApp.getDb().getSetting("language"));
	}

	@Test
	void aboutShowsVersionAndHardwareId() throws Exception {
		SwingUtilities.invokeLater(() -> frame.getJMenuBar().getMenu(3).getItem(2).doClick());
		JDialog about = dialog(d -> d.getClass().getSimpleName().equals("AboutDialog"));
		assertTrue(texts(about).stream().anyMatch(s -> s.contains("version " + MainApp.printAppVersion())));
		assertFalse(find(about, JTextField.class, f -> f.getText().equals(MainApp.getHardwareID())).isEmpty());
		SwingUtilities.invokeAndWait(() -> about.dispose());
	}

	/** The update check (special updates), then the rest of the start (QAMainApp.finishStart) after an update ("-r updater"): news first and once, then "What's new" */
	@Test
	void startAfterUpdateShowsNewsThenWhatsNew() throws Exception {
		Path feed = dir.resolve("feed");
		LicenceStartTest.write(feed, "update/updates.json", "{\"builds\":[{\"build\":" + MainApp.getAppVersion() + ",\"name\":\"QA-new\",\"notes\":\"Faster builder.\"}],"
				+ "\"special\":[{\"name\":\"fix-1\",\"files\":[\"internal/fix1.txt\"]},{\"name\":\"fix-2\",\"files\":[\"internal/fix2.txt\"]}]}");
		LicenceStartTest.write(feed, "update/files/internal/fix1.txt", "1");
		LicenceStartTest.write(feed, "update/files/internal/fix2.txt", "2");
		LicenceStartTest.write(feed, "news/news.json", "[{\"id\":2,\"title\":\"Version 4.1 is out\",\"text\":\"b\"}]");
		HttpServer server = VendorServer.start(0, feed.toFile());
		System.setProperty(SQUtils.VENDOR_SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
		Field args = QAMainApp.class.getDeclaredField("appArgs"), installed = QAMainApp.class.getDeclaredField("newUpdatesInstalled");
		args.setAccessible(true);
		installed.setAccessible(true);
		try {
			// two special updates: one is installed at each start, then neither again
			call(app, "checkForUpdates");
			call(app, "checkForUpdates");
			Path fix1 = dir.resolve("internal/fix1.txt"), fix2 = dir.resolve("internal/fix2.txt");
			assertTrue(Files.deleteIfExists(fix1) & Files.deleteIfExists(fix2));
			call(app, "checkForUpdates");
			assertFalse(Files.exists(fix1) || Files.exists(fix2));

			args.set(null, new String[] { "-r", "updater" });
			call(app, "parseAppArgs");
			call(app, "checkForNews");
			List<Object> started = new ArrayList<>();
			SQGlobalEvents.getInstance().addChangeListener(listener("ApplicationStart", started));
			for (String title : new String[] { "News", "What's new" }) {
				SQSplashScreen[] splash = new SQSplashScreen[1];
				SwingUtilities.invokeAndWait(() -> splash[0] = new SQSplashScreen());
				SwingUtilities.invokeLater(() -> call(app, "finishStart"));
				String shown = String.join("\n", answer(title, "OK"));
				assertTrue(shown.contains(title.equals("News") ? "Version 4.1 is out" : "QA-new\nFaster builder."), shown);
				assertTrue(waitFor(() -> started.size() == (title.equals("News") ? 1 : 2) && !splash[0].isShowing()));
				assertTrue(frame.getTitle().startsWith(" Quant Analyzer "), frame.getTitle());
			}
		} finally {
			server.stop(0);
			System.clearProperty(SQUtils.VENDOR_SERVER_PROPERTY);
			args.set(null, null);
			installed.set(null, false);
		}
	}

	@Test
	void exitAsksFiresApplicationQuitAndEnds() throws Exception {
		// "No" keeps the program running
		List<Object> quits = new ArrayList<>();
		SQGlobalEvents.getInstance().addChangeListener(listener("ApplicationQuit", quits));
		SwingUtilities.invokeLater(() -> frame.getJMenuBar().getMenu(0).getItem(frame.getJMenuBar().getMenu(0).getItemCount() - 1).doClick());
		assertTrue(answer("User Confirmation", "No").contains("Are you sure you want to exit?"));
		assertTrue(frame.isDisplayable());
		assertTrue(quits.isEmpty());

		// "Yes" fires ApplicationQuit and ends the program (in its own JVM)
		String cp = System.getProperty("java.class.path");
		if (Thread.currentThread().getContextClassLoader() instanceof URLClassLoader) {
			for (URL u : ((URLClassLoader) Thread.currentThread().getContextClassLoader()).getURLs()) {
				cp += File.pathSeparator + new File(u.toURI());
			}
		}
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp,
				ExitTry.class.getName(), dir.resolve("exit").toString()).redirectErrorStream(true).start();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.exitValue(), out);
		assertTrue(out.contains("EVENT ApplicationQuit"), out);
	}

	/** Opens the window, answers Yes to File > Exit; prints the ApplicationQuit event it gets */
	public static class ExitTry {
		public static void main(String[] args) throws Exception {
			MainFrame f = open(Files.createDirectories(Path.of(args[0])), false);
			SQGlobalEvents.getInstance().addChangeListener(new SQGlobalEventListener() {
				public void changeEvent(String eventName, Object info) {
					System.out.println("EVENT " + eventName);
				}

				public String registerForChangeEvents() {
					return "ApplicationQuit";
				}
			});
			SwingUtilities.invokeLater(() -> f.getJMenuBar().getMenu(0).getItem(f.getJMenuBar().getMenu(0).getItemCount() - 1).doClick());
			answer("User Confirmation", "Yes");
			Thread.sleep(30000);
			System.exit(3);
		}
	}

	/** clicks the button of the dialog of that title; returns the texts the dialog showed */
	public static List<String> answer(String title, String button) throws Exception {
		JDialog d = dialog(x -> title.equals(x.getTitle()));
		List<String> shown = texts(d);
		JButton btn = find(d, JButton.class, b -> button.equals(b.getText())).get(0);
		SwingUtilities.invokeLater(btn::doClick);
		assertTrue(waitFor(() -> !d.isShowing()));
		return shown;
	}

	static SQGlobalEventListener listener(String event, List<Object> got) {
		return new SQGlobalEventListener() {
			public void changeEvent(String eventName, Object info) {
				got.add(info);
			}

			public String registerForChangeEvents() {
				return event;
			}
		};
	}

	static SQResultsGroup result(String name) {
		SQResultsGroup r = new SQResultsGroup();
		r.set("StrategyName", name);
		return r;
	}

	JTabbedPane databankTabs() {
		return (JTabbedPane) find(frame, DatabankResults.class, d -> true).get(0).getParent();
	}

	String counterAfter(String label) {
		List<String> t = texts(frame.getStatusBar());
		return t.get(t.indexOf(label) + 1);
	}

	public static JDialog dialog(Predicate<JDialog> match) throws Exception {
		List<JDialog> found = new ArrayList<>();
		assertTrue(waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && match.test((JDialog) w)) {
					found.add((JDialog) w);
					return true;
				}
			}
			return false;
		}), "dialog not shown");
		return found.get(0);
	}

	public static boolean waitFor(java.util.function.BooleanSupplier cond) throws Exception {
		for (int i = 0; i < 400; i++) {
			final boolean[] ok = new boolean[1];
			SwingUtilities.invokeAndWait(() -> ok[0] = cond.getAsBoolean());
			if (ok[0]) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	static List<String> menuTexts(javax.swing.MenuElement[] elements) {
		List<String> list = new ArrayList<>();
		for (javax.swing.MenuElement e : elements) {
			list.add(((JMenuItem) e.getComponent()).getText());
		}
		return list;
	}

	public static List<String> texts(Container c) {
		List<String> list = new ArrayList<>();
		for (Component comp : find(c, Component.class, x -> x instanceof JLabel || x instanceof javax.swing.JTextArea || x instanceof AbstractButton)) {
			list.add(comp instanceof JLabel ? ((JLabel) comp).getText() : comp instanceof AbstractButton ? ((AbstractButton) comp).getText() : ((javax.swing.JTextArea) comp).getText());
		}
		return list;
	}

	public static <T extends Component> List<T> find(Container c, Class<T> type, Predicate<T> match) {
		List<T> list = new ArrayList<>();
		for (Component comp : c.getComponents()) {
			if (type.isInstance(comp) && match.test(type.cast(comp))) {
				list.add(type.cast(comp));
			}
			if (comp instanceof Container) {
				list.addAll(find((Container) comp, type, match));
			}
		}
		return list;
	}
}
