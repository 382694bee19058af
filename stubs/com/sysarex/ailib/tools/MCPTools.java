// Stand-in for the host's AI library (com.sysarex.ailib): the agent's own tools: the UI catalog and flows
// (ui-catalog.json, ui-flows.json), reading a strategy (a file, or user/projects/<p>/databanks/<db>/<s>.sqx;
// a .sqx is a zip with *strategy*.xml and *settings*.xml), the Algo Wizard action, an HTML report as PDF.
package com.sysarex.ailib.tools;

import com.sysarex.ailib.model.SQAIConfig;
import com.sysarex.ailib.reports.AIReports;
import com.sysarex.lib.app.MainApp;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class MCPTools {

	public static JSONArray loadUiCatalogArray() {
		return SQAIConfig.readArray(SQAIConfig.file("ui-catalog.json"));
	}

	public static JSONArray loadUiFlowsArray() {
		return SQAIConfig.readArray(SQAIConfig.file("ui-flows.json"));
	}

	public static void deleteSessionWorkspace(String sid) {
		FileUtils.deleteQuietly(SQAIConfig.file("workspace/sessions/" + sid));
	}

	/** strategyXML, lastSettingsXML and fileName of the strategy, or error. */
	public static JSONObject strategySource(String file, String project, String databank, String strategy) throws Exception {
		File f = null;
		if (file != null && !file.trim().isEmpty()) {
			f = new File(file.trim());
		} else {
			if (strategy == null || strategy.trim().isEmpty()) return new JSONObject().put("error", "Give a strategy file or a strategy name.");
			String db = databank == null || databank.trim().isEmpty() ? "Results" : databank.trim();
			File[] projects = project != null && !project.trim().isEmpty() ? new File[] { new File(MainApp.getDataPath(), "user/projects/" + project.trim()) }
					: new File(MainApp.getDataPath(), "user/projects").listFiles(File::isDirectory);
			String name = strategy.trim().endsWith(".sqx") ? strategy.trim() : strategy.trim() + ".sqx";
			for (File p : projects == null ? new File[0] : projects) {
				File c = new File(p, "databanks/" + db + "/" + name);
				if (c.isFile()) f = c;
			}
			if (f == null) return new JSONObject().put("error", "The strategy " + strategy + " was not found in the databank " + db + (project == null ? "" : " of the project " + project) + ".");
		}
		if (!f.isFile()) return new JSONObject().put("error", "File not found: " + f.getPath());
		String xml = null, settings = null;
		byte[] bytes = Files.readAllBytes(f.toPath());
		if (bytes.length > 1 && bytes[0] == 'P' && bytes[1] == 'K') {
			try (ZipInputStream zip = new ZipInputStream(new FileInputStream(f))) {
				for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
					String n = e.getName().toLowerCase();
					if (!n.endsWith(".xml")) continue;
					String text = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
					if (n.contains("strategy") && xml == null) xml = text;
					else if (n.contains("settings") && settings == null) settings = text;
				}
			}
		} else {
			xml = new String(bytes, StandardCharsets.UTF_8);
		}
		if (xml == null || xml.trim().isEmpty()) return new JSONObject().put("error", "There is no strategy in " + f.getName() + ".");
		JSONObject r = new JSONObject().put("strategyXML", xml).put("fileName", f.getName().replaceAll("\\.[^.]*$", ""));
		return settings == null ? r : r.put("lastSettingsXML", settings);
	}

	/** The client action opening the strategy in the Algo Wizard (askName: the client asks for the name). */
	public static JSONObject openInAlgoWizardPayload(String file, String name, String databank, String strategy, boolean askName) throws Exception {
		JSONObject src = strategySource(file, null, databank, strategy);
		if (src.has("error")) return src;
		String n = name != null && !name.trim().isEmpty() ? name.trim() : src.getString("fileName");
		JSONObject action = new JSONObject().put("type", "openInAlgoWizard").put("name", n).put("askName", askName).put("strategyXML", src.getString("strategyXML"));
		if (src.has("lastSettingsXML")) action.put("lastSettingsXML", src.getString("lastSettingsXML"));
		return new JSONObject().put("success", "Opening " + n + " in the Algo Wizard").put("_action", action);
	}

	/** Saves the HTML report's text as a PDF (A4, Helvetica); no pdfFile: next to the HTML file. */
	public static JSONObject reportPdfToChosenFile(String htmlFile, String pdfFile) throws Exception {
		File html = new File(htmlFile.trim());
		if (!html.isFile()) return new JSONObject().put("error", "File not found: " + htmlFile);
		File pdf = new File(pdfFile != null && !pdfFile.trim().isEmpty() ? pdfFile.trim() : html.getPath().replaceAll("\\.[^.\\\\/]*$", "") + ".pdf");
		List<String> lines = new ArrayList<>();
		for (Element el : Jsoup.parse(html, "UTF-8").body().select("h1,h2,h3,h4,p,li,tr,pre")) {
			String t = el.text().trim();
			while (t.length() > 90) {
				int cut = t.lastIndexOf(' ', 90);
				cut = cut < 20 ? 90 : cut;
				lines.add(t.substring(0, cut));
				t = t.substring(cut).trim();
			}
			if (!t.isEmpty()) lines.add(t);
		}
		int perPage = 60, pages = Math.max(1, (lines.size() + perPage - 1) / perPage);
		try (PDDocument doc = new PDDocument()) {
			PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
			for (int p = 0; p < pages; p++) {
				PDPage page = new PDPage(PDRectangle.A4);
				doc.addPage(page);
				try (PDPageContentStream s = new PDPageContentStream(doc, page)) {
					s.beginText();
					s.setFont(font, 10);
					s.setLeading(12);
					s.newLineAtOffset(50, 792);
					for (String l : lines.subList(p * perPage, Math.min(lines.size(), (p + 1) * perPage))) {
						s.showText(l.replaceAll("[^\\x20-\\x7e]", "?"));
						s.newLine();
					}
					s.endText();
				}
			}
			pdf.getAbsoluteFile().getParentFile().mkdirs();
			doc.save(pdf);
		}
		AIReports.add(pdf.getName(), pdf.getAbsolutePath());
		return new JSONObject().put("success", "Saved " + pdf.getName()).put("pdfFile", pdf.getAbsolutePath()).put("pages", pages).put("bytes", pdf.length());
	}
}
