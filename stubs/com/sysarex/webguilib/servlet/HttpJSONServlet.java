// Stand-in for the web host's com.sysarex.webguilib.servlet.HttpJSONServlet (StrategyQuant X server edition):
// a servlet answering JSON commands; the command is the last part of the request path.
package com.sysarex.webguilib.servlet;

import com.sysarex.lib.language.L;

import jakarta.servlet.MultipartConfigElement;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.server.Request;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class HttpJSONServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	static final Logger Log = LoggerFactory.getLogger("HttpJSONServlet");

	/** Request parameters naming a results group (see getRgParams) */
	private static final String[] RG_PARAMS = { "backtestID" };

	/** @return the JSON answer of the command */
	protected abstract String execute(String command, Map<String, String[]> params, String method) throws Exception;

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String path = request.getPathInfo() == null ? "" : request.getPathInfo();
		String command = path.substring(path.lastIndexOf('/') + 1);

		String json;
		try {
			json = execute(command, getParameters(request, null), request.getMethod());
		} catch (Exception e) {
			json = apiErrorJSON(e.getMessage(), e);
		}

		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		response.getWriter().write(json == null ? "" : json);
	}

	/** @return the request's parameters joined with the given ones (either may be null) */
	protected Map<String, String[]> getParameters(HttpServletRequest request, Map<String, String[]> params) {
		Map<String, String[]> all = new HashMap<>();
		if (request != null) {
			// Jetty sets this for a servlet with a multipart config; without one, a form's text fields are still read
			boolean files = request.getAttribute(Request.__MULTIPART_CONFIG_ELEMENT) != null;
			if (!files) {
				request.setAttribute(Request.__MULTIPART_CONFIG_ELEMENT, new MultipartConfigElement(""));
			}
			all.putAll(request.getParameterMap());
			if (files) {
				addFileParts(request, all);
			}
		}
		if (params != null) {
			all.putAll(params);
		}
		return all;
	}

	/** A multipart request's files: each saved to a temporary file; parameter <part> = its path, <part>Name = its name */
	private static void addFileParts(HttpServletRequest request, Map<String, String[]> all) {
		if (request.getContentType() == null || !request.getContentType().startsWith("multipart/form-data")) {
			return;
		}
		try {
			for (Part part : request.getParts()) {
				if (part.getSubmittedFileName() != null) {
					File f = File.createTempFile("upload", ".part");
					f.deleteOnExit();
					try (InputStream in = part.getInputStream()) {
						Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
					all.merge(part.getName(), new String[] { f.getPath() }, HttpJSONServlet::concat);
					all.merge(part.getName() + "Name", new String[] { part.getSubmittedFileName() }, HttpJSONServlet::concat);
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read the uploaded files: " + e.getMessage(), e);
		}
	}

	private static String[] concat(String[] a, String[] b) {
		String[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	/** @return the parameters that name a results group */
	protected Map<String, String[]> getRgParams(Map<String, String[]> params) {
		Map<String, String[]> rgParams = new HashMap<>();
		for (String name : RG_PARAMS) {
			if (params.containsKey(name)) {
				rgParams.put(name, params.get(name));
			}
		}
		return rgParams;
	}

	/** @return the values of a parameter; throws if it is missing */
	protected String[] tryGetParam(Map<String, String[]> params, String name) throws Exception {
		String[] values = params == null ? null : params.get(name);
		if (values == null || values.length == 0) {
			throw new Exception(L.t("Missing parameter '%s'.", name));
		}
		return values;
	}

	/** @return the first value of a parameter, or the default when it is missing */
	protected String getParam(Map<String, String[]> params, String name, String defaultValue) {
		String[] values = params == null ? null : params.get(name);
		return values == null || values.length == 0 ? defaultValue : values[0];
	}

	protected String apiErrorJSON(String message, Exception e) {
		Log.error(message, e);
		return apiErrorJSONNoLog(message, e);
	}

	protected String apiErrorJSONNoLog(String message, Exception e) {
		return new JSONObject().put("error", message == null ? String.valueOf(e) : message).toString();
	}
}
