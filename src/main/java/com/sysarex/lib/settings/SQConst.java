package com.sysarex.lib.settings;

public class SQConst {

	private static final String[] TF_NAMES = { "M1", "M5", "M15", "M30", "H1", "H4", "D1" };
	private static final int[] TF_MINUTES = { 1, 5, 15, 30, 60, 240, 1440 };

	/** Timeframe name (M1 ... D1) to its length in minutes, 0 when unknown. */
	public static int translateTFToInt(String tf) {
		for (int i = 0; i < TF_NAMES.length; i++) {
			if (TF_NAMES[i].equals(tf))
				return TF_MINUTES[i];
		}
		return 0;
	}
}
