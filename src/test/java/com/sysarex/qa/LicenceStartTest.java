package com.sysarex.qa;

import static com.sysarex.qa.MainWindowTest.dialog;
import static com.sysarex.qa.MainWindowTest.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import com.sysarex.lib.utils.SQUtils;
import com.sysarex.qa.windows.AboutDialog;
import com.sysarex.vendorserver.VendorServer;

/**
 * Job 1: Quant Analyzer started with no valid licence runs its start steps (update check, special update, snippet
 * sources synchronized and compiled, news), then opens the licence dialog; the licence stand-in refuses a number,
 * an empty number is refused, closing the dialog ends the program. Runs the program in its own process (it exits).
 */
public class LicenceStartTest {

	@Test
	public void startWithoutLicenceOpensLicenceDialogAndExits(@TempDir Path tmp) throws Exception {
		Path data = tmp.resolve("data");
		FileUtils.copyDirectory(new File("data"), data.toFile());
		// a licence file that does not verify
		Files.writeString(data.resolve("licenceFile.lic"), "not a licence");
		// the newer build's update failed before: it is not started again
		Files.writeString(data.resolve("internal/last_update.txt"), "QA-40700");
		write(data, "internal/snippets/snippets/Good.java", "package snippets; public class Good {}");
		write(data, "user/extend/Snippets/snippets/Bad.java", "package snippets; public class Bad { int x = ; }");
		write(data, "user/extend/Snippets/snippets/UsesBad.java", "package snippets; public class UsesBad { Bad b; }");
		Path feed = tmp.resolve("feed");
		write(feed, "update/updates.json", "{\"builds\":[{\"build\":39000,\"name\":\"QA-39000\"},{\"build\":40700,\"name\":\"QA-40700\"}],"
				+ "\"special\":[{\"name\":\"fix-1\",\"files\":[\"internal/fix.txt\"]}]}");
		write(feed, "update/files/internal/fix.txt", "fixed");
		write(feed, "news/news.json", "[{\"id\":1,\"title\":\"Version 4.1 is out\",\"text\":\"b\"}]");
		HttpServer server = VendorServer.start(0, feed.toFile());
		try {
			String java = System.getProperty("java.home") + "/bin/java";
			Process p = new ProcessBuilder(java, "-D" + SQUtils.VENDOR_SERVER_PROPERTY + "=http://127.0.0.1:" + server.getAddress().getPort(),
					"-cp", classPath(), Driver.class.getName())
					.directory(data.toFile()).redirectErrorStream(true).start();
			byte[] out = p.getInputStream().readAllBytes();
			assertTrue(p.waitFor(90, TimeUnit.SECONDS));
			String log = new String(out, StandardCharsets.UTF_8);
			assertEquals(0, p.exitValue(), log);
			assertTrue(log.contains("Auto-update fatal error. Last update name: QA-40700"), log);
			assertEquals("fixed", Files.readString(data.resolve("internal/fix.txt")));
			assertTrue(log.contains("Snippet sources synchronized, 1 file(s) copied.") && log.contains("Snippets compiled, 1 compiled, 2 failed."), log);
			try (JarFile jar = new JarFile(data.resolve("internal/snippets.jar").toFile())) {
				assertNotNull(jar.getEntry("snippets/Good.class"));
			}
			assertTrue(log.contains("New news is available."), log);
			assertTrue(log.contains("License file cannot be loaded. (11)"), log);
			assertTrue(log.matches("(?s).*DIALOG mode=30 hwid=[0-9A-F]{12}\\R.*"), log);
			assertTrue(log.contains("REFUSED red License number 'QA-TEST-1' is not valid."), log);
			assertTrue(log.contains("EMPTY Please enter valid license number!"), log);
			assertTrue(log.contains("No valid license found. Exit application."), log);
			assertTrue(!log.contains("DRIVER FAILED"), log);
		} finally {
			server.stop(0);
		}
	}

	static void write(Path dir, String path, String text) throws Exception {
		Files.createDirectories(dir.resolve(path).getParent());
		Files.writeString(dir.resolve(path), text);
	}

	/** the test's class path, also when a launcher loads it through its own class loader */
	static String classPath() throws Exception {
		StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
		if (LicenceStartTest.class.getClassLoader() instanceof URLClassLoader) {
			for (URL u : ((URLClassLoader) LicenceStartTest.class.getClassLoader()).getURLs()) {
				cp.append(File.pathSeparator).append(new File(u.toURI()).getPath());
			}
		}
		return cp.toString();
	}

	/** starts Quant Analyzer and works its licence dialog like a user */
	public static class Driver {

		public static void main(String[] args) throws Exception {
			Thread user = new Thread(() -> {
				try {
					JDialog dlg = dialog(d -> d instanceof AboutDialog);
					JTextField number = find(dlg, JTextField.class, c -> c.isEditable()).get(0);
					JTextField hwid = find(dlg, JTextField.class, c -> !c.isEditable()).get(0);
					JTextArea message = find(dlg, JTextArea.class, c -> true).get(0);
					System.out.println("DIALOG mode=" + ((AboutDialog) dlg).mode + " hwid=" + hwid.getText());

					SwingUtilities.invokeAndWait(() -> {
						number.setText("QA-TEST-1");
						button(dlg, "Verify license").doClick();
					});
					assertTrue(MainWindowTest.waitFor(() -> !message.getText().isEmpty()));
					System.out.println("REFUSED " + (message.getForeground().equals(java.awt.Color.red) ? "red " : "") + message.getText());

					SwingUtilities.invokeAndWait(() -> {
						number.setText("");
						button(dlg, "Verify license").doClick();
					});
					JLabel result = find(dlg, JLabel.class, c -> c.getText() != null && c.getText().startsWith("Please enter")).get(0);
					System.out.println("EMPTY " + result.getText());
					SwingUtilities.invokeAndWait(() -> button(dlg, "Close").doClick());
				} catch (Throwable e) {
					System.out.println("DRIVER FAILED " + e);
					System.exit(2);
				}
			});
			user.setDaemon(true);
			user.start();
			QAMainApp.main(new String[0]);
		}

		static AbstractButton button(JDialog dlg, String text) {
			return find(dlg, AbstractButton.class, b -> text.equals(b.getText())).get(0);
		}
	}
}
