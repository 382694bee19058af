/*
 * Message object carrying the tab a toolbar change came from, the control key (data or direction),
 * and the new value.
 */
package com.sysarex.plugin.Analyzer;

public class AnalyzerTabProperty {

	public static String KEY_DATA = "data";
	public static String KEY_DIRECTION = "direction";

	public String tabName;
	public String key;
	public Object value;
	
	public AnalyzerTabProperty(String tab, String k, Object v) {
		tabName = tab;
		key = k;
		value = v;
	}
	
}
