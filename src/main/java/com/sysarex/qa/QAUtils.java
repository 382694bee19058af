/*
 * Shared static helpers: date and number formatters, directory and file creation, typed reads of
 * named child elements of a JDOM element with defaults, and parsing of numbers that may be written
 * as one-digit thousands such as "3k". The formatters are single shared instances.
 * SimpleDateFormat and DecimalFormat keep internal state and are not thread-safe, so each thread
 * needs its own instance.
 */
package com.sysarex.qa;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.jdom2.Element;

public class QAUtils {

	public static final Format yearFormatter = new SimpleDateFormat("yyyy");
	public static final Format monthFormatter = new SimpleDateFormat("MM");
	public static final Format dayFormatter = new SimpleDateFormat("dd");
	public static final Format hourFormatter = new SimpleDateFormat("HH");
	public static final Format outCSVDateTimeFormatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS");

	/**
	 * UK symbols fix the decimal separator to a dot whatever the default locale. The pattern
	 * always prints two decimals, for example 3.5 gives "3.50".
	 */
	public static DecimalFormat alwaisTwoDForm = new DecimalFormat("0.00",new DecimalFormatSymbols(Locale.UK));
	/**
	 * Trailing zeros are dropped and at most three decimals are kept: 3.5 gives "3.5" and 1.23456
	 * gives "1.235".
	 */
	public static DecimalFormat maxThreeDForm = new DecimalFormat("0.###",new DecimalFormatSymbols(Locale.UK));
	public static DecimalFormat maxFiveDForm = new DecimalFormat("0.#####",new DecimalFormatSymbols(Locale.UK));

	public static File mkDirs(String dirPath) throws Exception {
		File dir = new File(dirPath);
		// Returns the File whether or not any directories were created, because the boolean result
		// of mkdirs is not checked.
		dir.mkdirs();
		return dir;
	}

	public static File mkFile(File dir, String filePath) throws Exception {
		return new File(dir, filePath);
	}

	// Date: return two digit month (00 - 11)
	public static String getMonth(Date date) {
		// Subtracting one makes January "01" become "0", padded to "00", and December "12" become
		// "11".
		String month = String.valueOf(Integer.parseInt(monthFormatter.format(date)) - 1);
		if (month.length() != 2)
			month = "0"+month;
		return month;
	}

	public static int getInt(Element elValues, String name, int defaultValue) {
		Element el = elValues.getChild(name);
		if (el == null)
			return defaultValue;
		// An element that is present but not numeric throws NumberFormatException instead of
		// falling back to the default.
		return Integer.parseInt(el.getValue());
	}

	public static String getString(Element elValues, String name, String defaultValue) {
		Element el = elValues.getChild(name);
		if (el == null)
			return defaultValue;
		return el.getValue();
	}

	public static float getFloat(Element elValues, String name, float defaultValue) {
		Element el = elValues.getChild(name);
		if (el == null)
			return defaultValue;
		return Float.parseFloat(el.getValue());
	}

	public static String stripExtension(String name) {
		// Cuts at the last dot, so "data.v2.csv" gives "data.v2". A name with no dot makes
		// lastIndexOf return -1, and substring then throws.
		return name.substring(0, name.lastIndexOf('.'));
	}

	public static float parseFloatValueWithK(String value) throws Exception {
		try {
			// A plain number returns at once. Any parse failure, including a null value, falls
			// through to the "k" check.
			return Float.valueOf(value);
		} catch(Exception e) {} //ignore
		
		// check special values with 'k'
		value = value.toLowerCase().trim();
		// After lowercasing and trimming, only exactly two characters, a digit from 1 to 9
		// followed by k, are accepted. For example " 5K " becomes "5k" and returns 5000, while
		// "10k" or "0k" reach the exception.
		if (value.toLowerCase().contains("k") && value.length() == 2) {
			if (value.equals("1k"))
				return 1000;
			if (value.equals("2k"))
				return 2000;
			if (value.equals("3k"))
				return 3000;
			if (value.equals("4k"))
				return 4000;
			if (value.equals("5k"))
				return 5000;
			if (value.equals("6k"))
				return 6000;
			if (value.equals("7k"))
				return 7000;
			if (value.equals("8k"))
				return 8000;
			if (value.equals("9k"))
				return 9000;
		}
		throw new Exception("Incorrect float value. "+value);
	}
}
