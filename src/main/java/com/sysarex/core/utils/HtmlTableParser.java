package com.sysarex.core.utils;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * Reads the rows of the HTML tables in a text, one by one: each row is given as the text of its
 * cells joined with ';' (a cell spanning n columns is followed by n-1 empty cells), "" for a row
 * without cells.
 */
public class HtmlTableParser {

	private final ArrayList<String> rows = new ArrayList<>();
	private int next = 0;

	public HtmlTableParser(String html) {
		for (Element tr : Jsoup.parse(html).select("tr")) {
			StringBuilder sb = new StringBuilder();
			boolean first = true;
			for (Element cell : tr.children()) {
				if (!cell.tagName().equals("td") && !cell.tagName().equals("th"))
					continue;
				if (!first)
					sb.append(';');
				first = false;
				sb.append(cell.text().replace('\u00a0', ' ').trim());
				int span = cell.attr("colspan").trim().matches("\\d+") ? Integer.parseInt(cell.attr("colspan").trim()) : 1;
				for (int i = 1; i < span; i++)
					sb.append(';');
			}
			rows.add(sb.toString());
		}
	}

	public boolean hasNextRow() {
		return next < rows.size();
	}

	public String getNextParsedRow() {
		return rows.get(next++);
	}
}
