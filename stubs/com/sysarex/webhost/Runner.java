// Stand-in for the web host program (the server edition that the servlet plugins under com.sysarex.plugin App, DataManager, FitnessMethod, Results and Servlet belong to):
// starts Jetty on 127.0.0.1, loads the IServletPlugins through SQPluginManager, calls initPlugin() and mounts each
// getHandler(); also mounts the host's own servlets that no plugin hands on, and the strategies sent to AlgoCloud.
// Start: java -cp <classpath> com.sysarex.webhost.Runner <port>
package com.sysarex.webhost;

import com.sysarex.lib.app.MainApp;
import com.sysarex.lib.plugin.SQPluginManager;
import com.sysarex.plugin.App.impl.Marketplace.MarketplaceServlet;
import com.sysarex.plugin.App.impl.SQXHome.SQXHomeServlet;
import com.sysarex.plugin.DataManager.impl.Home.HomeServlet;
import com.sysarex.tradinglib.algocloud.AlgoCloudImport;
import com.sysarex.tradinglib.results.AbstractBacktestPlugin;
import com.sysarex.tradinglib.results.ResultsGroupRegistry;
import com.sysarex.tradinglib.servlet.IServletPlugin;
import com.sysarex.tradinglib.project.websocket.SQWebSocketManager;

import jakarta.servlet.Servlet;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Runner {

	static final Logger Log = LoggerFactory.getLogger("Runner");

	/** Product the host loads plugins for; the plugins' product codes contain it */
	public static final String PRODUCT = "SQUANT";

	/** The backtest results the host serves to the plugins (registered by a caller, or the webhost.resultsGroups file) */
	public static ResultsGroupRegistry resultsGroups;

	public static void main(String[] args) throws Exception {
		MainApp.add(new HostApp());
		Server server = start(Integer.parseInt(args[0]));
		Log.info("Web host running on http://127.0.0.1:" + getPort(server) + "/");
		server.join();
	}

	/** Starts the host on 127.0.0.1 (port 0: any free port) */
	public static Server start(int port) throws Exception {
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		server.addConnector(connector);

		ContextHandlerCollection contexts = new ContextHandlerCollection();

		resultsGroups = ResultsGroupRegistry.fromSettings();
		SQPluginManager.initForProduct(PRODUCT);
		SQPluginManager.loadPlugins(IServletPlugin.class);
		for (IServletPlugin plugin : SQPluginManager.getPlugins(IServletPlugin.class)) {
			// services the host hands a plugin come here, before initPlugin()
			if (plugin instanceof AbstractBacktestPlugin) {
				((AbstractBacktestPlugin) plugin).setResultsGroupProvider(resultsGroups);
			}
			try {
				plugin.initPlugin();
				Handler handler = plugin.getHandler();
				if (handler != null) {
					contexts.addHandler(handler);
				}
				Log.info("Servlet plugin '" + SQPluginManager.getPluginName(plugin) + "' mounted");
			} catch (Exception e) {
				Log.error("Servlet plugin '" + SQPluginManager.getPluginName(plugin) + "' failed to start", e);
			}
		}

		// the host's own servlets, that no plugin hands on, each under its plugin folder's name
		contexts.addHandler(context("/SQXHome", new SQXHomeServlet()));
		contexts.addHandler(context("/Home", new HomeServlet()));
		contexts.addHandler(context("/Marketplace", new MarketplaceServlet()));
		contexts.addHandler(context("/events", new SQWebSocketManager.EventsServlet()));
		contexts.addHandler(context("/algocloud/strategy", new AlgoCloudImport.StrategyServlet()));

		server.setHandler(contexts);
		server.start();
		AlgoCloudImport.url = "http://127.0.0.1:" + getPort(server) + "/algocloud/strategy";
		return server;
	}

	private static ServletContextHandler context(String contextPath, Servlet servlet) {
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath(contextPath);
		context.addServlet(new ServletHolder(servlet), "/*");
		return context;
	}

	public static int getPort(Server server) {
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}
}
