package com.sysarex.lib.app;

import com.sysarex.core.app.MainAppIface;
import com.sysarex.core.db.BaseDb;
import com.sysarex.core.gui.panels.SQSplashScreen;
import com.sysarex.core.gui.panels.SQStatusBar;
import com.sysarex.core.gui.panels.TaskFrame;
import com.sysarex.licenses.SQLicense;
import com.sysarex.licenses.SQLicenser;

import javax.swing.JFrame;

/**
 * Static facade over the running application (added with add(), started with start())
 */
public abstract class MainApp implements MainAppIface {

	private static MainApp app;

	public static void add(MainApp mainApp) {
		app = mainApp;
	}

	public static void start() {
		app.startApp();
	}

	public static String getDataPath() {
		return app._getDataPath();
	}

	public static BaseDb getDb() {
		return app._getDb();
	}

	public static JFrame getFrame() {
		return app._getFrame();
	}

	public static TaskFrame getTaskFrame() {
		return app._getTaskFrame();
	}

	public static SQStatusBar getAppStatusBar() {
		return app._getAppStatusBar();
	}

	public static void drawSplashProgress(String text) {
		SQSplashScreen splash = app._getSplashScreen();
		if (splash != null) {
			splash.drawProgress(text);
		}
	}

	public static int getAppVersion() {
		return app._getAppVersion();
	}

	// build number 40902 -> "4.9.2"
	public static String printAppVersion() {
		int v = getAppVersion();
		return (v / 10000) + "." + (v / 100 % 100) + "." + (v % 100);
	}

	public static String printFullAppVersion() {
		return app._getProduct() + " " + printAppVersion() + " build " + getAppVersion();
	}

	public static boolean isRelease() {
		return app._isRelease();
	}

	public static int getLicenseType() {
		return app._getLicenseType();
	}

	public static String getLicenseCode() {
		return app._getLicenseCode();
	}

	public static String getHardwareID() {
		return app._getHardwareID();
	}

	public static boolean isItFreeVersion() {
		return app._isItFreeVersion();
	}

	/** the verified licence; an empty one (no owner) while none is verified */
	public static SQLicense getLicenseInfo() {
		SQLicense license = SQLicenser.getInstance().getLicense();
		return license != null ? license : new SQLicense();
	}
}
