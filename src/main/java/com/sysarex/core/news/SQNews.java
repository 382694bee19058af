package com.sysarex.core.news;

import javax.swing.JOptionPane;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.sysarex.lib.app.MainApp;
import com.sysarex.lib.language.L;
import com.sysarex.lib.utils.SQUtils;

/**
 * News from the vendor's server feed /news/news.json: [{"id":1,"title":"...","text":"..."}].
 * News newer than the last one shown (DB setting last_news_id) are shown once.
 */
public class SQNews {

	public static final Logger Log = LoggerFactory.getLogger("SQNews");

	private static SQNews instance = null;

	private JSONArray news = new JSONArray();

	public static synchronized SQNews getInstance() {
		if (instance == null) {
			instance = new SQNews();
		}
		return instance;
	}

	public void checkForNews() throws Exception {
		JSONArray all = new JSONArray(SQUtils.readFromVendorServer("/news/news.json"));
		int lastShown = Integer.parseInt(MainApp.getDb().getSetting("last_news_id", "0"));
		JSONArray fresh = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getInt("id") > lastShown) {
				fresh.put(all.getJSONObject(i));
			}
		}
		news = fresh;
	}

	public boolean newsExists() {
		return news.length() > 0;
	}

	public void displayNews() {
		StringBuilder html = new StringBuilder("<html><body style='width:400px'>");
		int maxId = 0;
		for (int i = 0; i < news.length(); i++) {
			JSONObject n = news.getJSONObject(i);
			html.append("<b>").append(n.optString("title")).append("</b><br>").append(n.optString("text")).append("<br><br>");
			maxId = Math.max(maxId, n.getInt("id"));
		}
		MainApp.getDb().setSetting("last_news_id", String.valueOf(maxId));
		news = new JSONArray();
		JOptionPane.showMessageDialog(MainApp.getFrame(), html.append("</body></html>").toString(), L.t("News"), JOptionPane.INFORMATION_MESSAGE);
	}
}
