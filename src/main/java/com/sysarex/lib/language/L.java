package com.sysarex.lib.language;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Translations. Each language is a file lang/&lt;Language&gt;.lng in the data folder (UTF-8),
 * one "English text=translated text" per line; lines starting with # are comments.
 */
public class L {

	public static final Logger Log = LoggerFactory.getLogger("L");

	public static ArrayList<String> langList = new ArrayList<>();
	private static File langDir = null;
	private static HashMap<String, String> texts = new HashMap<>();

	public static void loadAvailableLangs(File dir) throws Exception {
		langDir = dir;
		langList.clear();
		File[] files = dir.listFiles((d, name) -> name.endsWith(".lng"));
		if (files == null) {
			throw new Exception("Language folder " + dir.getAbsolutePath() + " not found.");
		}
		for (File f : files) {
			langList.add(f.getName().substring(0, f.getName().length() - 4));
		}
		Collections.sort(langList);
	}

	public static void load(String lang) throws Exception {
		HashMap<String, String> loaded = new HashMap<>();
		for (String line : Files.readAllLines(new File(langDir, lang + ".lng").toPath(), StandardCharsets.UTF_8)) {
			int ix = line.indexOf('=');
			if (line.startsWith("#") || ix <= 0) {
				continue;
			}
			loaded.put(line.substring(0, ix), line.substring(ix + 1));
		}
		texts = loaded;
		Log.info("Language " + lang + " loaded, " + loaded.size() + " texts.");
	}

	public static String t(String text, Object... args) {
		String s = texts.getOrDefault(text, text);
		return args == null || args.length == 0 ? s : String.format(s, args);
	}

	public static String tsq(String text) {
		return t(text);
	}

	public static String tHtml(String text) {
		return "<html>" + t(text) + "</html>";
	}
}
