// Stand-in for the web host's com.sysarex.tradinglib.servlet.IServletPlugin: a plugin handing its Jetty handler to the host.
package com.sysarex.tradinglib.servlet;

import org.eclipse.jetty.server.Handler;

public interface IServletPlugin {

	public String getProduct();

	public int getPreferredPosition();

	public void initPlugin() throws Exception;

	public Handler getHandler();
}
