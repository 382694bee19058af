package com.sysarex.lib.results;

/**
 * One closed trade (or a balance / commission record) of a strategy result.
 * Type: 1 buy, 2 sell, 3 buy limit, 4 sell limit, 5 buy stop, 6 sell stop, 7 deposit, 8 withdrawal,
 * 27 commission. CloseType: 2 closed in loss, 3 closed in profit, 10 balance, 12 commission.
 */
public class SQOrder implements Cloneable {

	public String Symbol;
	public String Comment;
	public int Ticket;
	public int Order;
	public byte Type;
	public byte OriginalType;
	public byte CloseType;
	public long OpenTime;
	public long CloseTime;
	public long OpenStopLimitTime;
	public double Size;
	public double OpenPrice;
	public double ClosePrice;
	public double PL;
	public double CommSwap;

	/** Order type from its text in a report ("buy", "sell stop", "LONG", ...). */
	public static byte getOpenType(String type) {
		String t = type.toLowerCase().trim();
		boolean buy = t.contains("buy") || t.contains("long");
		if (!buy && !t.contains("sell") && !t.contains("short"))
			return 0;
		if (t.contains("limit"))
			return (byte) (buy ? 3 : 4);
		if (t.contains("stop"))
			return (byte) (buy ? 5 : 6);
		return (byte) (buy ? 1 : 2);
	}

	public boolean isLong() {
		return Type == 1 || Type == 3 || Type == 5;
	}

	/** A trade, not a balance, credit or commission record. */
	public boolean isRealOrder() {
		return Type >= 1 && Type <= 6;
	}

	/** Profit/loss of the order, with commission and swap when addCommSwap. */
	public double getPL(boolean addCommSwap) {
		return addCommSwap ? PL + CommSwap : PL;
	}

	@Override
	public SQOrder clone() {
		try {
			return (SQOrder) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
