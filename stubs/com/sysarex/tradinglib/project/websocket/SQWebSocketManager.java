// Stand-in for the web host's web-socket manager: events are queued per page id; the runner's
// EventsServlet (GET <path>/<pageId>) hands a page its queued events (and empties the queue)
// where the real host would push them over the page's web socket.
package com.sysarex.tradinglib.project.websocket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class SQWebSocketManager {
	private static final Map<String, List<DataToSend>> queues = new HashMap<>();

	public static synchronized void addToDataQueue(DataToSend data, String[] pageIds) {
		for (String pageId : pageIds) {
			queues.computeIfAbsent(pageId, k -> new ArrayList<>()).add(data);
		}
	}

	/** The events queued for the page, oldest first; the queue is emptied. */
	public static synchronized JSONArray takeQueue(String pageId) {
		JSONArray events = new JSONArray();
		List<DataToSend> queue = queues.remove(pageId);
		if (queue != null) {
			for (DataToSend d : queue) {
				events.put(d.toJSON());
			}
		}
		return events;
	}

	public static class EventsServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			String page = req.getPathInfo() == null ? "" : req.getPathInfo().replaceFirst("^/", "");
			resp.setContentType("application/json;charset=UTF-8");
			resp.getWriter().write(takeQueue(page).toString());
		}
	}
}
