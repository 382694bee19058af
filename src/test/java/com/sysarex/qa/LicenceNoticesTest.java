package com.sysarex.qa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sysarex.lib.app.MainApp;
import com.sysarex.qa.windows.FreeVersionDialog;

/**
 * Job 4: the free-version notice and the periodic VerifyTask.
 */
public class LicenceNoticesTest {

	@Test
	public void freeVersionDialogShowsLimitsAndContinues() throws Exception {
		MainApp.add(new QAMainApp());
		FreeVersionDialog[] dlg = new FreeVersionDialog[1];
		SwingUtilities.invokeAndWait(() -> dlg[0] = new FreeVersionDialog(null));
		SwingUtilities.invokeLater(() -> dlg[0].setVisible(true));
		assertTrue(MainWindowTest.waitFor(() -> dlg[0].isShowing()));
		assertTrue(MainWindowTest.texts(dlg[0]).contains("You are using Quant Analyzer Free version"));
		String limits = MainWindowTest.find(dlg[0], JTextPane.class, p -> true).get(0).getText();
		assertTrue(limits.contains("limited to 30% of actual trades"), limits);
		assertTrue(limits.contains("maximum 4 strategies"), limits);
		SwingUtilities.invokeAndWait(MainWindowTest.find(dlg[0], AbstractButton.class, b -> "Continue".equals(b.getText())).get(0)::doClick);
		assertTrue(MainWindowTest.waitFor(() -> !dlg[0].isDisplayable()));
		assertFalse(dlg[0].isShowing());
	}

	@Test
	public void verifyTaskEndsTheProgramWhenTheLicenceDiffers(@TempDir Path tmp) throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", LicenceStartTest.classPath(), Tamper.class.getName())
				.directory(tmp.toFile()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue(), out);
		assertTrue(out.contains("SAME LICENCE PASSED"), out);
		assertFalse(out.contains("TAMPERED PASSED"), out);
	}

	/** runs VerifyTask with the same app, then with another app registered whose licence type differs */
	public static class Tamper {

		public static void main(String[] args) {
			QAMainApp app = new QAMainApp();
			MainApp.add(app);
			new VerifyTask(app).run();
			System.out.println("SAME LICENCE PASSED");
			MainApp.add(new QAMainApp() {
				@Override
				public int _getLicenseType() {
					return 2;
				}
			});
			new VerifyTask(app).run();
			System.out.println("TAMPERED PASSED");
			System.exit(1);
		}
	}
}
