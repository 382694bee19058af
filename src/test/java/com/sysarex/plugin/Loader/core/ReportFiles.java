package com.sysarex.plugin.Loader.core;

import com.sysarex.lib.app.MainApp;
import com.sysarex.lib.plugin.SQPluginManager;
import com.sysarex.lib.scripter.Program;
import com.sysarex.lib.time.SQTime;
import com.sysarex.plugin.Loader.EAALoaderPlugin;
import com.sysarex.qa.QAMainApp;
import com.sysarex.qa.settings.Db;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/** Small report files of each format, written as the loaders read them, and the program's start steps for the loaders. */
class ReportFiles {

	/** QAMainApp (behind the licence check, not started) with its data in dir, then the loader plugins and Program "Loader" as QAMainApp.initPluginSystem/initPrograms do. */
	static synchronized void startLoaders(Path dir) throws Exception {
		try {
			MainApp.getDataPath();
		} catch (NullPointerException e) {
			QAMainApp app = new QAMainApp();
			Field f = QAMainApp.class.getDeclaredField("appPath");
			f.setAccessible(true);
			f.set(app, dir.toString() + "/");
			MainApp.add(app);
		}
		if (Db.getInstance() == null)
			Db.init();
		SQTime.setDefaultTimeZone();
		SQPluginManager.initForProduct("EAA");
		SQPluginManager.loadPlugins(EAALoaderPlugin.class);
		Program.register("Loader", new ReportLoader());
	}

	static long utc(String t) {
		return LocalDateTime.parse(t.replace(' ', 'T')).toInstant(ZoneOffset.UTC).toEpochMilli();
	}

	static String tr(String... cells) {
		StringBuilder sb = new StringBuilder("<tr>");
		for (String c : cells)
			sb.append(c.startsWith("<td") ? c : "<td>" + c + "</td>");
		return sb.append("</tr>\n").toString();
	}

	/** MT5 tester report (UTF-16): deposit 5000, EURUSD 0.30 in, partly closed 0.10 (+10) then 0.20 (-20), GBPUSD 1.00 (+500), a later deposit. */
	static Path mt5(Path dir) throws Exception {
		return mt5(dir, "mt5 test.htm", tr("2023.01.02 10:00:00", "2", "EURUSD", "buy", "in", "0.30", "1.06000", "2", "0.00", "0.00", "0.00", "5 000.00", "")
				+ tr("2023.01.02 12:00:00", "3", "EURUSD", "sell", "out", "0.10", "1.06100", "3", "-0.70", "0.00", "10.00", "5 009.30", "")
				+ tr("2023.01.03 09:00:00", "4", "EURUSD", "sell", "out", "0.20", "1.05900", "4", "-1.40", "-0.30", "-20.00", "4 987.60", "")
				+ tr("2023.01.03 10:00:00", "5", "GBPUSD", "sell", "in", "1.00", "1.20000", "5", "0.00", "0.00", "0.00", "4 987.60", "")
				+ tr("2023.01.04 10:00:00", "6", "GBPUSD", "buy", "out", "1.00", "1.19500", "6", "-7.00", "0.00", "500.00", "5 480.60", "")
				+ tr("2023.01.05 10:00:00", "7", "", "balance", "", "", "", "", "0.00", "0.00", "1 000.00", "6 480.60", ""));
	}

	/** MT5 tester report (UTF-16) of these deal rows after a deposit of 5000 */
	static Path mt5(Path dir, String name, String deals) throws Exception {
		deals = tr("Time", "Deal", "Symbol", "Type", "Direction", "Volume", "Price", "Order", "Commission", "Swap", "Profit", "Balance", "Comment")
				+ tr("2023.01.02 00:00:00", "1", "", "balance", "", "", "", "", "0.00", "0.00", "5 000.00", "5 000.00", "") + deals;
		String html = "<html><body><table>" + tr("Expert:", "Test EA") + "</table>\n<table>" + deals + "</table></body></html>";
		Path p = dir.resolve(name);
		Files.write(p, html.getBytes(StandardCharsets.UTF_16));
		return p;
	}

	/** JForex report: deposit 50000, EUR/USD long +200 and short -50, commissions 3.5 and 2.5 in the event log. */
	static Path jforex(Path dir) throws Exception {
		String html = "<html><head><title>Strategy report</title></head><body>\n"
				+ "<table>" + tr("Initial deposit", "50000") + tr("Finish deposit", "50144") + "</table>\n"
				+ "<table>" + tr("Period", "10") + "</table>\n"
				+ "<h2>Instrument EUR/USD</h2>\n<table>" + tr("First tick", "x") + "</table><table>" + tr("Orders", "2") + "</table>\n<table>"
				+ tr("Label", "Amount", "Direction", "Open price", "Close price", "Profit/Loss", "Profit/Loss in pips", "Open date", "Close date", "Comment")
				+ tr("IVF1", "0.1", "LONG", "1.10000", "1.10200", "200.00", "20.0", "2023-02-01 10:00:00", "2023-02-01 15:00:00", "first")
				+ tr("IVF2", "0.1", "SHORT", "1.10500", "1.10550", "-50.00", "-5.0", "2023-02-02 11:00:00", "2023-02-03 09:00:00", "second")
				+ "</table>\n<h3>Event log</h3>\n<table>" + tr("Time", "Event type", "Event")
				+ tr("2023-02-01 10:00:00", "Commissions", "Commissions [3.5]")
				+ tr("2023-02-02 11:00:00", "Commissions", "Commissions [2.5]") + "</table>\n</body></html>";
		Path p = dir.resolve("jforex test.html");
		Files.write(p, html.getBytes(StandardCharsets.UTF_8));
		return p;
	}

	/** MT4 account statement: deposit 20000, eurusd +292, -104, buy limit +50, gbpusd +100 (a 12-cell row), a withdrawal of 500. */
	static Path mt4(Path dir, String name, String eurPrice) throws Exception {
		String html = "<html><body><table>\n" + tr("<td colspan=14>Account: 1234</td>") + tr("<td colspan=13><b>Closed Transactions:</b></td>")
				+ tr("Ticket", "Open Time", "Type", "Size", "Item", "Price", "S / L", "T / P", "Close Time", "Price", "Commission", "Taxes", "Swap", "Profit")
				+ tr("100", "2023.03.01 08:00:00", "balance", "<td colspan=10>Deposit</td>", "20 000.00")
				+ tr("101", "2023.03.01 09:00:00", "buy", "1.00", "eurusd", eurPrice, "0.00000", "0.00000", "2023.03.01 12:00:00", "1.10300", "-7.00", "0.00", "-1.00", "300.00")
				+ tr("102", "2023.03.02 09:00:00", "sell", "0.50", "eurusd", "1.10000", "0.00000", "0.00000", "2023.03.02 12:00:00", "1.10200", "-3.50", "0.00", "-0.50", "-100.00")
				+ tr("103", "2023.03.03 08:00:00", "balance", "<td colspan=10>Withdrawal</td>", "-500.00")
				+ tr("104", "2023.03.03 09:00:00", "buy limit", "1.00", "eurusd", "1.09000", "0.00000", "0.00000", "2023.03.03 12:00:00", "1.09050", "0.00", "0.00", "0.00", "50.00")
				+ tr("105", "2023.03.04 09:00:00", "sell", "0.10", "gbpusd", "1.25000", "0.00000", "0.00000", "2023.03.04 12:00:00", "1.24000", "0.00", "100.00")
				+ tr("<td colspan=10></td>", "-10.50", "0.00", "-1.50", "350.00") + tr("<td colspan=13>Closed P/L:</td>", "338.00")
				+ "</table></body></html>";
		Path p = dir.resolve(name);
		Files.write(p, html.getBytes(StandardCharsets.UTF_8));
		return p;
	}

	/** MultiCharts report (.xlsx or .xls): settings on sheet 4, trades on sheet 1: ES long 2 @4000 -> 4010 (+1000), short 1 @4020 -> 4030 (-500). */
	static Path multicharts(Path dir, String name) throws Exception {
		Path p = dir.resolve(name);
		try (Workbook wb = name.endsWith(".xls") ? new HSSFWorkbook() : new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(p.toFile())) {
			Sheet[] s = new Sheet[5];
			for (int i = 0; i < 5; i++)
				s[i] = wb.createSheet("Sheet" + i);
			setRow(s[4], 0, "Name", "Value");
			setRow(s[4], 1, "Symbol Name", "ES");
			setRow(s[4], 2, "Initial Capital", 100000.0);
			setRow(s[1], 0, "List of Trades");
			setRow(s[1], 1, "#", "Type", "Type", "Signal", "Date", "Time", "Price", "Contracts", "Profit");
			trade(s[1], 2, 1, "Long", "2023-04-03 14:30:00", 4000.0, 2, 1000.0);
			trade(s[1], 3, 1, "Exit", "2023-04-04 15:00:00", 4010.0, 2, 0);
			trade(s[1], 4, 2, "Short", "2023-04-05 14:30:00", 4020.0, 1, -500.0);
			trade(s[1], 5, 2, "Exit", "2023-04-06 16:15:00", 4030.0, 1, 0);
			wb.write(out);
		}
		return p;
	}

	private static void trade(Sheet s, int row, int no, String type, String time, double price, int size, double profit) {
		double serial = DateUtil.getExcelDate(new java.util.Date(utc(time)));
		setRow(s, row, (double) no, "", type, "", Math.floor(serial), serial - Math.floor(serial), price, (double) size, profit);
	}

	private static void setRow(Sheet s, int row, Object... cells) {
		Row r = s.createRow(row);
		for (int i = 0; i < cells.length; i++) {
			if (cells[i] instanceof Double)
				r.createCell(i).setCellValue((Double) cells[i]);
			else
				r.createCell(i).setCellValue((String) cells[i]);
		}
	}
}
