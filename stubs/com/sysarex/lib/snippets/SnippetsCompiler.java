// Stand-in for the host's snippet compiler: builds every snippet source below SQStructure.SNIPPETS_DIR_PATH with
// CompilerBulk into the snippets jar (sources that don't compile are left out); the result says what failed.
package com.sysarex.lib.snippets;

import java.io.File;
import java.util.ArrayList;

import com.sysarex.core.compilation.CompilerBulk;
import com.sysarex.lib.snippets.compile.CompilationResult;

public class SnippetsCompiler {
	private static SnippetsCompiler instance;

	public static synchronized SnippetsCompiler getInstance() {
		if (instance == null) {
			instance = new SnippetsCompiler();
		}
		return instance;
	}

	/** Full build: every source below SNIPPETS_DIR_PATH, into a new jar (always written). */
	public synchronized CompilationResult run(boolean writeJar) throws Exception {
		CompilerBulk compiler = new CompilerBulk();
		boolean ok = compiler.compile();
		return new CompilationResult(ok, compiler.getErrors());
	}

	/** The given sources (below SNIPPETS_DIR_PATH) with all the others: a full build. */
	public synchronized CompilationResult run(ArrayList<File> files, boolean writeJar) throws Exception {
		return run(writeJar);
	}
}
