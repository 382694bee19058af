package com.sysarex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarFile;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import com.sysarex.core.compilation.CompilerBulk;
import com.sysarex.core.compilation.SQStructure;
import com.sysarex.core.compilation.SynchronizeSources;
import com.sysarex.core.news.SQNews;
import com.sysarex.core.update.SQUpdater;
import com.sysarex.lib.app.MainApp;
import com.sysarex.lib.constants.SQPaths;
import com.sysarex.lib.utils.SQUtils;
import com.sysarex.qa.QAMainApp;
import com.sysarex.qa.settings.Db;
import com.sysarex.vendorserver.VendorServer;

/**
 * Job 3: the start steps - update check, news, snippet sources compiled - against the vendor server stand-in.
 */
public class StartStepsTest {

	@TempDir
	Path tmp;
	private Path feed;
	private HttpServer server;
	private final String[] saved = { SQStructure.INTERNAL_DIR_PATH, SQStructure.SNIPPETS_DIR_PATH, SQStructure.SNIPPETS_JAR_PATH,
			SQStructure.INTERNAL_SNIPPETS_PATH, SQPaths.settingsDirPath };

	@BeforeEach
	public void setUp() throws Exception {
		String data = tmp.resolve("data") + File.separator;
		SQStructure.INTERNAL_DIR_PATH = data + "internal/";
		SQStructure.SNIPPETS_DIR_PATH = data + "user/extend/Snippets/";
		SQStructure.SNIPPETS_JAR_PATH = data + "internal/snippets.jar";
		SQStructure.INTERNAL_SNIPPETS_PATH = data + "internal/snippets/";
		SQPaths.settingsDirPath = data + "settings/";
		SQUtils.stringToFile(new File(data + "internal/EAA.dat"), "40500");
		Db.init();
		MainApp.add(new QAMainApp() {
			@Override
			public String _getDataPath() {
				return data;
			}
		});
		feed = tmp.resolve("feed");
		server = VendorServer.start(0, feed.toFile());
		System.setProperty(SQUtils.VENDOR_SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
	}

	@AfterEach
	public void tearDown() {
		server.stop(0);
		System.clearProperty(SQUtils.VENDOR_SERVER_PROPERTY);
		SQStructure.INTERNAL_DIR_PATH = saved[0];
		SQStructure.SNIPPETS_DIR_PATH = saved[1];
		SQStructure.SNIPPETS_JAR_PATH = saved[2];
		SQStructure.INTERNAL_SNIPPETS_PATH = saved[3];
		SQPaths.settingsDirPath = saved[4];
	}

	@Test
	public void updateCheckFindsOnlyNewerBuildsAndInstallsSpecialUpdates() throws Exception {
		feed("update/updates.json", "{\"builds\":[{\"build\":40400,\"name\":\"QA-40400\"},{\"build\":40500,\"name\":\"QA-40500\"}]}");
		SQUpdater updater = new SQUpdater();
		updater.checkForUpdates();
		assertFalse(updater.newUpdateExists());
		assertFalse(updater.specialUpdateExists());

		feed("update/updates.json", "{\"builds\":[{\"build\":40700,\"name\":\"QA-40700\"},{\"build\":40600,\"name\":\"QA-40600\"}],"
				+ "\"special\":[{\"name\":\"fix-1\",\"files\":[\"internal/fix.txt\"]}]}");
		feed("update/files/internal/fix.txt", "fixed");
		updater = new SQUpdater();
		updater.checkForUpdates();
		assertTrue(updater.newUpdateExists());
		assertEquals("QA-40700", updater.getUpdateName());
		assertTrue(updater.specialUpdateExists());
		updater.installSpecialUpdate();
		assertEquals("fixed", SQUtils.fileToString(new File(SQStructure.INTERNAL_DIR_PATH + "fix.txt")));

		// installed once only
		updater = new SQUpdater();
		updater.checkForUpdates();
		assertFalse(updater.specialUpdateExists());
	}

	@Test
	public void newsAreShownOnce() throws Exception {
		feed("news/news.json", "[{\"id\":1,\"title\":\"Old\",\"text\":\"a\"},{\"id\":2,\"title\":\"Version 4.1 is out\",\"text\":\"b\"}]");
		SQNews news = SQNews.getInstance();
		news.checkForNews();
		assertTrue(news.newsExists());

		new Thread(news::displayNews).start();
		JDialog dlg = null;
		for (int i = 0; i < 100 && dlg == null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && "News".equals(((JDialog) w).getTitle())) dlg = (JDialog) w;
			}
		}
		assertNotNull(dlg);
		JOptionPane pane = (JOptionPane) dlg.getContentPane().getComponent(0);
		assertTrue(pane.getMessage().toString().contains("Version 4.1 is out"));
		JDialog shown = dlg;
		SwingUtilities.invokeAndWait(shown::dispose);

		news.checkForNews();
		assertFalse(news.newsExists());
	}

	@Test
	public void snippetSourcesAreSynchronizedAndCompiled() throws Exception {
		SQUtils.stringToFile(new File(SQStructure.INTERNAL_SNIPPETS_PATH + "snippets/Good.java"), "package snippets; public class Good {}");
		assertEquals(1, new SynchronizeSources().synchronize());
		assertEquals(0, new SynchronizeSources().synchronize());
		SQUtils.stringToFile(new File(SQStructure.SNIPPETS_DIR_PATH + "snippets/Bad.java"), "package snippets; public class Bad { int x = ; }");
		SQUtils.stringToFile(new File(SQStructure.SNIPPETS_DIR_PATH + "snippets/UsesBad.java"), "package snippets; public class UsesBad { Bad b; }");

		CompilerBulk comp = new CompilerBulk();
		assertFalse(comp.compile());
		List<File> failed = comp.findUncompiledSnippetsList();
		// UsesBad does not compile without Bad
		assertEquals(List.of("Bad.java", "UsesBad.java"), failed.stream().map(File::getName).sorted().toList());
		try (JarFile jar = new JarFile(SQStructure.SNIPPETS_JAR_PATH)) {
			assertNotNull(jar.getEntry("snippets/Good.class"));
		}
	}

	private void feed(String path, String text) throws Exception {
		Files.createDirectories(feed.resolve(path).getParent());
		Files.writeString(feed.resolve(path), text);
	}
}
