// Stand-in for the host's AI library (com.sysarex.ailib): the product the AI core serves, the web host
// "SysaRex X" (product code SQUANT).
package com.sysarex.ailib.chat;

public class QProduct {

	public static String key() {
		return "SQUANT";
	}

	public static String name() {
		return "SysaRex X";
	}
}
