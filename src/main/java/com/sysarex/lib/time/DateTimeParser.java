package com.sysarex.lib.time;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Parses the date/time texts of a report. The format is not known in advance: recognizeDateFormat
 * picks the first known format that reads every sample.
 */
public class DateTimeParser {

	private static final String[] FORMATS = { "yyyy.MM.dd HH:mm:ss", "yyyy.MM.dd HH:mm", "yyyy.MM.dd",
			"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
			"yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm", "yyyy/MM/dd",
			"dd.MM.yyyy HH:mm:ss", "dd.MM.yyyy HH:mm", "dd.MM.yyyy",
			"MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy HH:mm", "MM/dd/yyyy",
			"dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy HH:mm", "dd/MM/yyyy",
			"dd-MM-yyyy HH:mm:ss", "dd-MM-yyyy HH:mm", "dd-MM-yyyy" };

	private SimpleDateFormat format = null;

	public void recognizeDateFormat(List<String> samples) throws Exception {
		for (String f : FORMATS) {
			SimpleDateFormat sdf = new SimpleDateFormat(f);
			sdf.setLenient(false);
			boolean all = true;
			for (String s : samples) {
				if (parse(sdf, s) == null) {
					all = false;
					break;
				}
			}
			if (all) {
				format = sdf;
				return;
			}
		}
		throw new Exception("Unknown date format.");
	}

	public SQTime parse(String text) throws Exception {
		if (format == null)
			recognizeDateFormat(List.of(text));
		Date d = parse(format, text);
		if (d == null)
			throw new Exception("Cannot parse date '" + text + "' as " + format.toPattern());
		return new SQTime(d.getTime());
	}

	private static Date parse(SimpleDateFormat sdf, String text) {
		String s = text.trim();
		ParsePosition pos = new ParsePosition(0);
		Date d = sdf.parse(s, pos);
		return pos.getIndex() == s.length() && pos.getErrorIndex() < 0 ? d : null;
	}
}
