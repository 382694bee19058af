package com.sysarex.core.app;

import com.sysarex.core.db.BaseDb;
import com.sysarex.core.gui.panels.SQSplashScreen;
import com.sysarex.core.gui.panels.SQStatusBar;
import com.sysarex.core.gui.panels.TaskFrame;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

/**
 * What a running application offers to the MainApp facade
 */
public interface MainAppIface {

	void startApp();

	int _getAppVersion();

	JFrame _getFrame();

	String _getDataPath();

	String _getHelpFile();

	String _getProduct();

	ImageIcon _getHelpIcon();

	ImageIcon _getSmallHelpIcon();

	SQSplashScreen _getSplashScreen();

	TaskFrame _getTaskFrame();

	String _getMode();

	boolean _isRelease();

	SQStatusBar _getAppStatusBar();

	BaseDb _getDb();

	int _getLicenseType();

	String _getLicenseOwner();

	String _getLicenseCode();

	String _getHardwareID();

	void _openAboutDialog(boolean displayLicensePanel);

	String _getDiskSN();

	String _getUniqID();

	long _getDateID();

	String _getMACaddress();

	boolean _isItFreeVersion();

	boolean _runInConsole();
}
