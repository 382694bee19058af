// Stand-in for the web host's com.sysarex.lib.snippets.NonexistingCustomClassException: a named
// custom class (e.g. a databank column) does not exist.
package com.sysarex.lib.snippets;

public class NonexistingCustomClassException extends Exception {

	private static final long serialVersionUID = 1L;

	public NonexistingCustomClassException(String className) {
		super("Custom class '" + className + "' doesn't exist");
	}
}
