/*
 * Serves an instruments servlet two ways: over HTTP through a Jetty context at /instruments/, and
 * as a program called by name through the plugin library. initPlugin must run first, because it
 * creates the servlet that both getHandler and call use. The HTTP context is built once, on first
 * request, and then reused.
 */
package com.sysarex.plugin.DataManager.impl.Instruments;

import com.sysarex.plugin.annotations.Category;
import com.sysarex.plugin.annotations.License;
import com.sysarex.plugin.annotations.Name;
import com.sysarex.plugin.annotations.ShortDesc;
import com.sysarex.pluginlib.program.IProgram;
import com.sysarex.pluginlib.program.Program;
import com.sysarex.tradinglib.servlet.IServletPlugin;

import java.util.Map;

import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.annotations.meta.Author;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

@Author(name = "Alex Sample")
@Name(name = "Instruments Servlet Plugin - SQ")
@Category(name = "Server Extension")
@License(text = "")
@ShortDesc(text = "Server API for instruments management")
@PluginImplementation
public class InstrumentsServletPlugin implements IServletPlugin, IProgram {

    /**
     * Created in initPlugin and shared by the HTTP handler and by call, so both routes reach the
     * same instance.
     */
    private InstrumentsServlet instrumentsServlet;
    private ServletContextHandler dataContext;

    @Override
    public String getProduct() {
        return "SQUANTSQMANAGERQDM";
    }

    @Override
    public int getPreferredPosition() {
        return 0;
    }

    @Override
    public void initPlugin() throws Exception {
        instrumentsServlet = new InstrumentsServlet();
        // Registers the plugin so the library can reach call under this name.
        Program.register("DataManagerInstruments", this);
    }

    @Override
    public Handler getHandler() {
        if(dataContext == null){
            // The SESSIONS option turns on HTTP session support for this context.
            dataContext = new ServletContextHandler(ServletContextHandler.SESSIONS);
            dataContext.setContextPath("/instruments/");
            dataContext.addServlet(new ServletHolder(instrumentsServlet), "/*");
        }
        return dataContext;
    }

    @Override
    public Object call(String methodName, Object... parameters) throws Exception {
        // Only the first argument is used, cast to a request-style parameter map. With no
        // arguments, or a null array, the servlet receives null.
        return instrumentsServlet.execute(methodName, parameters==null || parameters.length==0 ? null : (Map<String,String[]>)parameters[0], null);
    }
}
