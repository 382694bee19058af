/*
 * Logs to the logger named GLOBAL the runtime simple class name beside EC2's declared simple name;
 * for a plain EC2 both halves read EC2.
 */
package com.sysarex.qa;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EC2 extends EquityControl
{
	public void logClassName() {
		Logger Log = LoggerFactory.getLogger("GLOBAL");
		Log.info("CLASS NAME: "+ getClassName() + " | "+EC2.class.getSimpleName());
	}
}
