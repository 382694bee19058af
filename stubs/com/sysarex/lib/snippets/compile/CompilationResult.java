// Stand-in for the host's snippet compilation result: whether the compile succeeded and the compiler's messages.
package com.sysarex.lib.snippets.compile;

import java.util.ArrayList;
import java.util.List;

import javax.tools.Diagnostic;
import javax.tools.JavaFileObject;

public class CompilationResult {
	public boolean success;
	private final List<String> messages = new ArrayList<>();

	public CompilationResult(boolean success, List<Diagnostic<? extends JavaFileObject>> diagnostics) {
		this.success = success;
		for (Diagnostic<? extends JavaFileObject> d : diagnostics) {
			String file = d.getSource() == null ? "" : d.getSource().getName() + ":" + d.getLineNumber() + ": ";
			messages.add(file + d.getKind().toString().toLowerCase() + ": " + d.getMessage(null));
		}
	}

	/** One line per compiler message. */
	public String getAsSimpleString() {
		return String.join("\n", messages) + "\n";
	}
}
