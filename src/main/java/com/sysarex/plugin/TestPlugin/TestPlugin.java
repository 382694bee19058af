/*
 * Plugin contract with one string-returning operation that may throw any checked exception.
 */
package com.sysarex.plugin.TestPlugin;

import com.sysarex.lib.plugin.SQPlugin;

public interface TestPlugin extends SQPlugin {
	String doSomething() throws Exception;
}
