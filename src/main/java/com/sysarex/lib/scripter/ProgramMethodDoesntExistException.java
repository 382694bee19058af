package com.sysarex.lib.scripter;

public class ProgramMethodDoesntExistException extends Exception {

	private static final long serialVersionUID = 1L;

	public ProgramMethodDoesntExistException(String methodName) {
		super("Program method '" + methodName + "' doesn't exist");
	}
}
