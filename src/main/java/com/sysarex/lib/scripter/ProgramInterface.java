package com.sysarex.lib.scripter;

/** A program registered under a name in Program, called by method name */
public interface ProgramInterface {

	public Object call(String methodName, Object parameters) throws Exception;
}
