// Stand-in for the host's snippet compilation result: whether the compile succeeded and the compiler's messages.
package com.sysarex.lib.snippets.compile;

import java.util.List;

public class CompilationResult {
	public boolean success;
	private final List<String> messages;

	public CompilationResult(boolean success, List<String> messages) {
		this.success = success;
		this.messages = messages;
	}

	/** One line per compiler message. */
	public String getAsSimpleString() {
		return String.join("\n", messages) + "\n";
	}
}
