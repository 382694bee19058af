package com.sysarex.lib.comparators;

import com.sysarex.lib.results.SQOrder;

import java.util.Comparator;

public class OrderComparatorByCloseTime implements Comparator<SQOrder> {

	@Override
	public int compare(SQOrder o1, SQOrder o2) {
		int c = Long.compare(o1.CloseTime, o2.CloseTime);
		if (c == 0)
			c = Long.compare(o1.OpenTime, o2.OpenTime);
		return c != 0 ? c : Integer.compare(o1.Ticket, o2.Ticket);
	}
}
