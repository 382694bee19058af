// Stand-in for the web host's com.sysarex.pluginlib.program.IProgram: a program callable by method name.
package com.sysarex.pluginlib.program;

public interface IProgram {

	public Object call(String methodName, Object... parameters) throws Exception;
}
