/*
 * Extracts backtest settings (symbol, timeframe, model with modelling quality, parameters, initial
 * deposit and maximum drawdown) from the HTML text of a strategy-test report into an SQSettings
 * object. parseSettings cuts the text at the first closing table tag and first tries a layout that
 * addresses cells by a running count across rows. Any exception there makes it retry with a layout
 * that addresses cells by row and column. Both layouts scan rows and cells the same way and use
 * the same static helpers to turn cell text into a timeframe constant, a model name and a drawdown
 * number.
 */
package com.sysarex.plugin.Loader.impl.MT4Report;

import com.sysarex.lib.settings.SQConst;
import com.sysarex.lib.settings.SQSettings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MT4ReportSettingsParser {
	public static final Logger Log = LoggerFactory.getLogger("MT4ReportSettingsParser");

	public MT4ReportSettingsParser() {
	}

	public SQSettings parseSettings(String report) throws Exception {
		SQSettings reportSettings = null;
		// Only the first table is scanned. Text with no closing table tag makes indexOf return -1,
		// so substring throws here, outside the try, and no fallback is attempted.
		report = report.substring(0, report.indexOf("</table>"));

		// Fall back to the row/column based layout if the flat cell layout fails
		try {
			// The fallback runs only on an exception. A first pass that simply finds fewer cells
			// returns a partly filled result without trying the second layout.
			reportSettings = parseSettingsFirstMethod(report);
		} catch (Exception e) {
			try {
				reportSettings = parseSettingsSecondMethod(report);
			} catch (Exception ex) {
				throw new Exception("Failed to parse the parameters of MT4 Report. Exc. ", ex);
			}
		}

		return reportSettings;
	}

	private SQSettings parseSettingsFirstMethod(String report) throws Exception {
		SQSettings reportSettings = new SQSettings();
		Pattern tdPattern = Pattern.compile("<td.*?>[^<]*</td>");
		// Cells are numbered continuously across all rows of the table
		int columnNumber = 1;
		int pos = 0;
		String table = report.substring(report.indexOf("<table"));

		while (true) {
			int rowStartIndx = table.indexOf("<tr", pos);
			if (rowStartIndx == -1) {
				return reportSettings;
			}

			int rowEndIndx = table.indexOf("</tr>", rowStartIndx);
			if (rowEndIndx == -1) {
				return reportSettings;
			}

			String rowStr = table.substring(rowStartIndx, rowEndIndx);
			pos = rowEndIndx;

			// columnNumber advances once per matched cell and is never reset, so the sixth matched
			// cell in document order is case 6, whatever row it sits in.
			for (Matcher matcher = tdPattern.matcher(rowStr); matcher.find(); ++columnNumber) {
				String tdStr = matcher.group();
				String content = tdStr.replaceAll("<td.*?>", "").replaceAll("</td>", "");
				switch (columnNumber) {
				case 2:
					reportSettings.set("Symbol", content.split(" ")[0].trim());
					break;
				case 4:
					reportSettings.set("Timeframe", getTimeframe(content));
					break;
				case 6:
					reportSettings.set("Model", parseModel(content));
					break;
				case 8:
					reportSettings.set("Parameters", content);
					break;
				// Appends to the model stored at cell 6. If no model was stored, the result begins
				// with " - ".
				case 14:
					String temp = reportSettings.getString("Model", "");
					String mq = "Modelling quality: " + content;
					reportSettings.set("Model", temp + " - " + mq);
					break;
				case 23:
					// A non-numeric deposit throws NumberFormatException, which sends
					// parseSettings to the second layout.
					Double initialDeposit = Double.valueOf(content.trim());
					reportSettings.set("InitialDeposit", initialDeposit);
					break;
				case 43:
					reportSettings.set("MT4MaxDD", parseMT4MaxDD(content.trim()));
					// Cell 43 is the last one read, so the scan stops here instead of walking the
					// rest of the table.
					return reportSettings;
				}
			}
		}
	}

	private SQSettings parseSettingsSecondMethod(String report) throws Exception {
		SQSettings reportSettings = new SQSettings();
		Pattern tdPattern = Pattern.compile("<td.*?>[^<]*</td>");
		// Rows and cells are counted from 1, and columnNumber is set back to 1 after every row.
		int lineNumber = 1;
		int columnNumber = 1;
		int pos = 0;
		String table = report.substring(report.indexOf("<table"));

		while (true) {
			int rowStartIndx = table.indexOf("<tr", pos);
			if (rowStartIndx == -1) {
				return reportSettings;
			}

			int rowEndIndx = table.indexOf("</tr>", rowStartIndx);
			if (rowEndIndx == -1) {
				return reportSettings;
			}

			String rowStr = table.substring(rowStartIndx, rowEndIndx);
			pos = rowEndIndx;
			Matcher matcher = tdPattern.matcher(rowStr);

			while (matcher.find()) {
				String tdStr = matcher.group();
				String content = tdStr.replaceAll("<td.*?>", "").replaceAll("</td>", "");
				if (lineNumber == 1 && columnNumber == 2) {
					reportSettings.set("Symbol", content.split(" ")[0].trim());
				} else if (lineNumber == 2 && columnNumber == 2) {
					reportSettings.set("Timeframe", getTimeframe(content));
				} else if (lineNumber == 3 && columnNumber == 2) {
					reportSettings.set("Model", parseModel(content));
				} else if (lineNumber == 11 && columnNumber == 4) {
					reportSettings.set("MT4MaxDD", parseMT4MaxDD(content.trim()));
				} else if (table.contains("Parameters</td>")) {
					// A report with a parameters row shifts the following rows by one
					if (lineNumber == 4 && columnNumber == 2) {
						reportSettings.set("Parameters", content);
					} else if (lineNumber == 5 && columnNumber == 6) {
						String temp = reportSettings.getString("Model", "");
						String mq = "Modelling quality: " + content;
						reportSettings.set("Model", temp + " - " + mq);
					} else if (lineNumber == 8 && columnNumber == 2) {
						Double initialDeposit = Double.valueOf(content.trim());
						reportSettings.set("InitialDeposit", initialDeposit);
					}
				} else if (lineNumber == 4 && columnNumber == 6) {
					String temp = reportSettings.getString("Model", "");
					String mq = "Modelling quality: " + content;
					reportSettings.set("Model", temp + " - " + mq);
				} else if (lineNumber == 7 && columnNumber == 2) {
					Double initialDeposit = Double.valueOf(content.trim());
					reportSettings.set("InitialDeposit", initialDeposit);
				}

				++columnNumber;
			}

			columnNumber = 1;
			++lineNumber;
		}
	}

	/**
	 * Reads the number before the first "(", so "1234.56 (12.34%)" gives 1234.56. Text without "("
	 * or with a non-numeric prefix is logged and yields -1.
	 */
	private static float parseMT4MaxDD(String s) {
		float mt4MaxDD = -1.0F;

		try {
			int indx = s.indexOf("(");
			String value = s.substring(0, indx);
			mt4MaxDD = Float.valueOf(value).floatValue();
		} catch (Exception e) {
			Log.error("Invalid mt4MaxDD value." + s, e);
		}

		return mt4MaxDD;
	}

	/**
	 * Keeps the text before the first "(", then only what follows the last ">" in it, so "Every
	 * tick (most precise)" becomes "Every tick". Text without "(" is returned unchanged.
	 */
	private static String parseModel(String model) {
		if (model.contains("(")) {
			model = model.substring(0, model.indexOf("(")).trim();
			model = model.substring(model.lastIndexOf(">") + 1).trim();
		}

		return model;
	}

	private static int getTimeframe(String timeframe) throws Exception {
		timeframe = timeframe.toUpperCase();
		// M15 is tested before M1 because "M15" also contains "M1". Text matching none of the
		// codes maps to the "unknown" constant.
		if (timeframe.contains("M15")) {
			return SQConst.translateTFToInt("M15");
		} else if (timeframe.contains("M5")) {
			return SQConst.translateTFToInt("M5");
		} else if (timeframe.contains("M1")) {
			return SQConst.translateTFToInt("M1");
		} else if (timeframe.contains("M30")) {
			return SQConst.translateTFToInt("M30");
		} else if (timeframe.contains("H1")) {
			return SQConst.translateTFToInt("H1");
		} else if (timeframe.contains("H4")) {
			return SQConst.translateTFToInt("H4");
		} else {
			return timeframe.contains("D1") ? SQConst.translateTFToInt("D1") : SQConst.translateTFToInt("unknown");
		}
	}
}
