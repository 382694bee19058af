package com.sysarex.lib.comparators;

import java.util.Comparator;

/** Orders result keys: "Portfolio" first, then the symbols alphabetically. */
public class SymbolsComparator implements Comparator<String> {

	@Override
	public int compare(String s1, String s2) {
		boolean p1 = "Portfolio".equals(s1), p2 = "Portfolio".equals(s2);
		if (p1 || p2)
			return p1 == p2 ? 0 : (p1 ? -1 : 1);
		return s1.compareToIgnoreCase(s2);
	}
}
