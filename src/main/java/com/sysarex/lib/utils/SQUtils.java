package com.sysarex.lib.utils;

import java.awt.Component;
import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.sysarex.lib.app.MainApp;
import com.sysarex.lib.loader.LoaderProgress;

public class SQUtils {

	public static final Logger Log = LoggerFactory.getLogger("SQUtils");

	public static boolean checkWorkDirectoryIsWritable(String dir) {
		try {
			File f = File.createTempFile("write", ".tmp", new File(dir));
			return f.delete();
		} catch (Exception e) {
			Log.error("Directory " + dir + " is not writable.", e);
			return false;
		}
	}

	public static String fileToString(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	public static String fileToString(File f, LoaderProgress progress) throws IOException {
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[65536];
		try (Reader r = new InputStreamReader(Files.newInputStream(f.toPath()), StandardCharsets.UTF_8)) {
			int n;
			while ((n = r.read(buf)) > 0) {
				sb.append(buf, 0, n);
				if (progress != null) progress.increaseReadLength(n);
			}
		}
		return sb.toString();
	}

	public static byte[] fileToBytes(File f) throws IOException {
		return Files.readAllBytes(f.toPath());
	}

	public static void stringToFile(File f, String text) throws IOException {
		if (f.getParentFile() != null) f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** the path relative to basePath, with / separators */
	public static String trimFilePath(String path, String basePath) {
		String p = path.replace('\\', '/');
		String b = basePath.replace('\\', '/');
		if (p.startsWith(b)) p = p.substring(b.length());
		return p.startsWith("/") ? p.substring(1) : p;
	}

	public static String getExtension(String path) {
		String name = new File(path).getName();
		int ix = name.lastIndexOf('.');
		return ix < 0 ? "" : name.substring(ix + 1);
	}

	public static String stripExtension(String name) {
		int ix = name.lastIndexOf('.');
		return ix < 0 ? name : name.substring(0, ix);
	}

	/** parses numbers like "1 234.50", "-12,5" or "1,234.50" */
	public static double parseDoubleStr(String s) {
		s = s.replaceAll("[\\s\u00a0]", "");
		if (s.isEmpty()) return 0;
		s = s.contains(".") ? s.replace(",", "") : s.replace(',', '.');
		return Double.parseDouble(s);
	}

	/** as parseDoubleStr, also "2k" = 2000 */
	public static double parseDoubleValueWithK(String s) {
		s = s.trim().toLowerCase();
		return s.endsWith("k") ? parseDoubleStr(s.substring(0, s.length() - 1)) * 1000 : parseDoubleStr(s);
	}

	public static BigInteger factorialBig(int n) {
		BigInteger r = BigInteger.ONE;
		for (int i = 2; i <= n; i++) r = r.multiply(BigInteger.valueOf(i));
		return r;
	}

	public static JMenu getMenuByName(JMenuBar menuBar, String name) {
		for (int i = 0; i < menuBar.getMenuCount(); i++) {
			JMenu m = menuBar.getMenu(i);
			if (m != null && name.equals(m.getText())) return m;
		}
		return null;
	}

	public static void showExceptionDialog(String message, String title) {
		JOptionPane.showMessageDialog(MainApp.getFrame(), message, title, JOptionPane.ERROR_MESSAGE);
	}

	public static void openUrlInDefaultWebBrowser(String url, Component parent) {
		try {
			Desktop.getDesktop().browse(new URI(url.contains("://") ? url : "https://" + url));
		} catch (Exception e) {
			Log.error("Cannot open " + url, e);
		}
	}

	/** the system property that holds the address of the vendor's server (licences, updates, news) */
	public static final String VENDOR_SERVER_PROPERTY = "qa.vendorServer";

	/** GETs path (with its query) from the vendor's server, as text */
	public static String readFromVendorServer(String pathAndQuery) throws IOException {
		return new String(readBytesFromVendorServer(pathAndQuery), StandardCharsets.UTF_8);
	}

	public static byte[] readBytesFromVendorServer(String pathAndQuery) throws IOException {
		String server = System.getProperty(VENDOR_SERVER_PROPERTY);
		if (server == null || server.trim().isEmpty()) {
			throw new IOException("The vendor server is not set (start option -D" + VENDOR_SERVER_PROPERTY + "=URL).");
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(server.trim() + pathAndQuery).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(30000);
		if (conn.getResponseCode() != 200) {
			throw new IOException("Vendor server answered HTTP " + conn.getResponseCode() + " for " + pathAndQuery);
		}
		try (InputStream in = conn.getInputStream()) {
			return in.readAllBytes();
		}
	}
}
