// Stand-in for the host's AI library (com.sysarex.ailib): the paths outside the workspace the user let
// the agent read in this chat (the files attached to it).
package com.sysarex.ailib.chat;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SQAIPathGrants {

	private static final Set<String> granted = ConcurrentHashMap.newKeySet();

	public static void grant(String path) {
		granted.add(path);
	}

	public static boolean isGranted(String path) {
		return granted.contains(path);
	}

	public static void reset() {
		granted.clear();
	}
}
