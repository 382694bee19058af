/*
 * Abstract money-management tab base that reports product "EAA" and holds a shared logger and a
 * panel reference for subclasses.
 */
package com.sysarex.plugin.MoneyManagement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MoneyManagementTabPluginClass implements MoneyManagementTabPlugin {

	public static final Logger Log = LoggerFactory.getLogger(MoneyManagementTabPluginClass.class.getSimpleName());
	
	protected MoneyManagementTabPanel panel = null;

	public String getProduct() {
		return "EAA";
	}
	
}
