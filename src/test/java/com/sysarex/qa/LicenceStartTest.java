package com.sysarex.qa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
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
 * Job 1: Quant Analyzer started with no valid licence opens the licence dialog; the licence stand-in refuses a number,
 * an empty number is refused, closing the dialog ends the program. Runs the program in its own process (it exits).
 */
public class LicenceStartTest {

	@Test
	public void startWithoutLicenceOpensLicenceDialogAndExits(@TempDir Path tmp) throws Exception {
		Path data = tmp.resolve("data");
		FileUtils.copyDirectory(new File("001_sysarex/data"), data.toFile());
		// a licence file that does not verify
		Files.writeString(data.resolve("licenceFile.lic"), "not a licence");
		Path feed = tmp.resolve("feed");
		Files.createDirectories(feed.resolve("update"));
		Files.createDirectories(feed.resolve("news"));
		Files.writeString(feed.resolve("update/updates.json"), "{\"builds\":[{\"build\":40000,\"name\":\"QA-40000\"}]}");
		Files.writeString(feed.resolve("news/news.json"), "[]");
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
					AboutDialog dlg = (AboutDialog) waitFor(() -> {
						for (Window w : Window.getWindows()) {
							if (w instanceof AboutDialog && w.isShowing()) return w;
						}
						return null;
					});
					ArrayList<Component> all = new ArrayList<>();
					SwingUtilities.invokeAndWait(() -> collect(dlg, all));
					JTextField number = find(all, JTextField.class, c -> c.isEditable());
					JTextField hwid = find(all, JTextField.class, c -> !c.isEditable());
					JTextArea message = find(all, JTextArea.class, c -> true);
					System.out.println("DIALOG mode=" + dlg.mode + " hwid=" + hwid.getText());

					SwingUtilities.invokeAndWait(() -> {
						number.setText("QA-TEST-1");
						button(all, "Verify license").doClick();
					});
					waitFor(() -> message.getText().isEmpty() ? null : message);
					System.out.println("REFUSED " + (message.getForeground().equals(java.awt.Color.red) ? "red " : "") + message.getText());

					SwingUtilities.invokeAndWait(() -> {
						number.setText("");
						button(all, "Verify license").doClick();
					});
					JLabel result = find(all, JLabel.class, c -> c.getText().startsWith("Please enter"));
					System.out.println("EMPTY " + result.getText());
					SwingUtilities.invokeAndWait(() -> button(all, "Close").doClick());
				} catch (Throwable e) {
					System.out.println("DRIVER FAILED " + e);
					System.exit(2);
				}
			});
			user.setDaemon(true);
			user.start();
			QAMainApp.main(new String[0]);
		}

		interface Probe {
			Object get() throws Exception;
		}

		static Object waitFor(Probe probe) throws Exception {
			for (int i = 0; i < 600; i++) {
				Object o = probe.get();
				if (o != null) return o;
				Thread.sleep(100);
			}
			throw new AssertionError("timed out");
		}

		static void collect(Component c, ArrayList<Component> all) {
			all.add(c);
			if (c instanceof Container) {
				for (Component child : ((Container) c).getComponents()) collect(child, all);
			}
		}

		static <T extends Component> T find(ArrayList<Component> all, Class<T> type, java.util.function.Predicate<T> test) {
			for (Component c : all) {
				if (type.isInstance(c) && test.test(type.cast(c))) return type.cast(c);
			}
			throw new AssertionError("no " + type.getSimpleName());
		}

		static AbstractButton button(ArrayList<Component> all, String text) {
			return find(all, AbstractButton.class, b -> text.equals(b.getText()));
		}
	}
}
