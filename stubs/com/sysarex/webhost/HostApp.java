// Stand-in for the web host program's application object (the MainApp of the server edition): headless (no window,
// splash, status bar or settings database); its data folder is the working folder.
package com.sysarex.webhost;

import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

import com.sysarex.core.db.BaseDb;
import com.sysarex.core.gui.panels.SQSplashScreen;
import com.sysarex.core.gui.panels.SQStatusBar;
import com.sysarex.core.gui.panels.TaskFrame;
import com.sysarex.lib.app.MainApp;
import com.sysarex.licenses.SQLicenser;

public class HostApp extends MainApp {

	/** Build number of the stand-in host */
	private static final int BUILD = 10000;

	private final String dataPath = new File("").getAbsolutePath() + File.separator;

	public void startApp() {
		throw new UnsupportedOperationException("The web host is started by Runner.main");
	}

	public int _getAppVersion() {
		return BUILD;
	}

	public String _getDataPath() {
		return dataPath;
	}

	public String _getProduct() {
		return Runner.PRODUCT;
	}

	public String _getMode() {
		return "server";
	}

	public boolean _isRelease() {
		return true;
	}

	public boolean _runInConsole() {
		return true;
	}

	// the licence parts come from the licenser (nothing verified: empty); headless: no window parts, no settings database
	public String _getLicenseOwner() { return SQLicenser.getInstance().getLicenseOwner(); }
	public String _getLicenseCode() { return SQLicenser.getInstance().getLicenseCode(); }
	public int _getLicenseType() { return SQLicenser.getInstance().getLicenseType(); }
	public boolean _isItFreeVersion() { return SQLicenser.getInstance().isItFreeVersion(); }
	public String _getHardwareID() { return SQLicenser.getInstance().getHardwareID(); }
	public String _getDiskSN() { return SQLicenser.getInstance().getDiskSN(); }
	public String _getUniqID() { return SQLicenser.getInstance().getUniqID(); }
	public long _getDateID() { return SQLicenser.getInstance().getDateID(); }
	public String _getMACaddress() { return SQLicenser.getInstance().getMACaddress(); }
	public JFrame _getFrame() { return null; }
	public String _getHelpFile() { return null; }
	public ImageIcon _getHelpIcon() { return null; }
	public ImageIcon _getSmallHelpIcon() { return null; }
	public SQSplashScreen _getSplashScreen() { return null; }
	public TaskFrame _getTaskFrame() { return null; }
	public SQStatusBar _getAppStatusBar() { return null; }
	public BaseDb _getDb() { return null; }
	public void _openAboutDialog(boolean displayLicensePanel) { throw new UnsupportedOperationException("headless"); }
}
