/*
 * Gives subclasses their runtime simple class name, so on an EC2 instance getClassName returns
 * "EC2".
 */
package com.sysarex.qa;

public abstract class EquityControl {
	public String getClassName() {
		return getClass().getSimpleName();
	}
}
