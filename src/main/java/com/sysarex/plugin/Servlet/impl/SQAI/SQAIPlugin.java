/*
 * Registers a servlet plugin that serves an AI chat backend under the /sqai context of an embedded
 * Jetty server. initPlugin prepares the model factory and then the turn wakeups, while getHandler
 * builds a context without sessions whose single servlet takes every request under /sqai and
 * accepts multipart uploads.
 */
package com.sysarex.plugin.Servlet.impl.SQAI;

import com.sysarex.ailib.chat.QProduct;
import com.sysarex.ailib.chat.SQAITurns;
import com.sysarex.ailib.model.SQAIModelFactory;
import com.sysarex.plugin.annotations.Category;
import com.sysarex.plugin.annotations.License;
import com.sysarex.plugin.annotations.Name;
import com.sysarex.plugin.annotations.ShortDesc;
import com.sysarex.tradinglib.servlet.IServletPlugin;

import jakarta.servlet.MultipartConfigElement;

import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.annotations.meta.Author;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Author(name = "Example Vendor")
@Name(name = "SQAI Plugin")
@Category(name = "Server Extension")
@License(text = "")
@ShortDesc(text = "AI chat panel backend")
@PluginImplementation
public class SQAIPlugin implements IServletPlugin {

    private static final Logger Log = LoggerFactory.getLogger("SQAIPlugin");

    @Override
    public String getProduct() {
        return "SQUANTQDM";
    }

    @Override
    public int getPreferredPosition() {
        return 0;
    }

    @Override
    public void initPlugin() throws Exception {
        SQAIModelFactory.initModel();

        SQAITurns.initWakeups();
    }

    @Override
    public Handler getHandler() {
        try {
            ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
            ctx.setContextPath("/sqai");

            ServletHolder holder = new ServletHolder("sqai", new SQAIServlet());
            // Parts go to ./tmp, relative to the working directory. Files may be up to 64 MiB and
            // whole requests up to 70 MiB, and parts over 1 MiB are written to disk.
            holder.getRegistration().setMultipartConfig(
                new MultipartConfigElement("./tmp", 64L * 1024 * 1024, 70L * 1024 * 1024, 1 * 1024 * 1024));

            ctx.addServlet(holder, "/*");
            Log.info("Q backend registered at /sqai for " + QProduct.name());
            return ctx;
        } catch (Exception e) {
            Log.error("Failed to initialize SQAI backend", e);
            // On any setup exception the error is logged and null is returned instead of a
            // handler.
            return null;
        }
    }
}
