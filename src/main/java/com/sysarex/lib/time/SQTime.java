package com.sysarex.lib.time;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A point in time in milliseconds; the program works in UTC.
 */
public class SQTime {

	private long millis;

	public SQTime() {
		this(System.currentTimeMillis());
	}

	public SQTime(long millis) {
		this.millis = millis;
	}

	public long getMilis() {
		return millis;
	}

	public static void setDefaultTimeZone() {
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
	}

	@Override
	public String toString() {
		return new SimpleDateFormat("yyyy.MM.dd HH:mm").format(new Date(millis));
	}
}
