/*
 * Plugin that exposes AlgoCloudServlet in two ways: as a Jetty context mounted at /algocloud/ for
 * HTTP requests, and through call for direct invocation. Both paths create the servlet lazily
 * around the inherited results-group provider.
 */
package com.sysarex.plugin.Servlet.impl.AlgoCloud;

import com.sysarex.plugin.annotations.Category;
import com.sysarex.plugin.annotations.License;
import com.sysarex.plugin.annotations.Name;
import com.sysarex.plugin.annotations.ShortDesc;
import com.sysarex.pluginlib.program.IProgram;
import com.sysarex.tradinglib.results.AbstractBacktestPlugin;

import java.util.Map;

import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.annotations.meta.Author;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

@Author(name = "SysaRex")
@Name(name = "AlgoCloud Servlet Plugin")
@Category(name = "Server Extension")
@License(text = "")
@ShortDesc(text = "Open in AlgoCloud: uploads a strategy to AlgoCloud and returns the URL to open")
@PluginImplementation
public class AlgoCloudServletPlugin extends AbstractBacktestPlugin implements IProgram {

    private ServletContextHandler dataContext;
    private AlgoCloudServlet servlet;

    @Override
    public String getProduct() {
        return "SQUANT";
    }

    @Override
    public int getPreferredPosition() {
        return 0;
    }

    @Override
    public void initPlugin() throws Exception { }

    @Override
    public Handler getHandler() {
        // The context is built once and returned again on later calls.
        if (dataContext==null){
            servlet = new AlgoCloudServlet(rgProvider);
            dataContext = new ServletContextHandler(ServletContextHandler.SESSIONS);
            dataContext.setContextPath("/algocloud/");
            dataContext.addServlet(new ServletHolder(servlet), "/*");
        }
        return dataContext;
    }

    public Object call(String method, Object... params) throws Exception {
        if (servlet == null)
            servlet = new AlgoCloudServlet(rgProvider);
        // The first argument is taken as the parameter map. With no arguments the map is null,
        // which paramValue treats as absent parameters, so an "import" call then answers with the
        // no-strategy error.
        Map<String,String[]> par = params == null || params.length == 0 ? null : (Map)params[0];
        // The method name acts as the action, and no HTTP method is passed.
        return servlet.execute(method, par, null);
    }
}
