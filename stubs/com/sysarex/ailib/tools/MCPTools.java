// Stand-in for the host's AI library (com.sysarex.ailib): the agent's own tools: the UI catalog and flows
// (ui-catalog.json, ui-flows.json), reading a strategy (a file, or user/projects/<p>/databanks/<db>/<s>.sqx;
// a .sqx is a zip with *strategy*.xml and *settings*.xml), the Algo Wizard action, an HTML report as PDF.
package com.sysarex.ailib.tools;

import com.sysarex.ailib.model.SQAIConfig;
import com.sysarex.ailib.reports.AIReports;
import com.sysarex.lib.app.MainApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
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
		int pages = writePdf(pdf, lines);
		AIReports.add(pdf.getName(), pdf.getAbsolutePath());
		return new JSONObject().put("success", "Saved " + pdf.getName()).put("pdfFile", pdf.getAbsolutePath()).put("pages", pages).put("bytes", pdf.length());
	}

	private static int writePdf(File pdf, List<String> lines) throws Exception {
		int perPage = 60, pages = Math.max(1, (lines.size() + perPage - 1) / perPage);
		List<String> objs = new ArrayList<>();
		objs.add("<< /Type /Catalog /Pages 2 0 R >>");
		StringBuilder kids = new StringBuilder();
		for (int p = 0; p < pages; p++) kids.append(4 + 2 * p).append(" 0 R ");
		objs.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
		objs.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
		for (int p = 0; p < pages; p++) {
			StringBuilder s = new StringBuilder("BT /F1 10 Tf 50 792 Td 12 TL\n");
			for (String l : lines.subList(p * perPage, Math.min(lines.size(), (p + 1) * perPage))) {
				s.append('(').append(l.replaceAll("[^\\x20-\\x7e]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
			}
			s.append("ET");
			objs.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents " + (5 + 2 * p) + " 0 R >>");
			objs.add("<< /Length " + s.length() + " >>\nstream\n" + s + "\nendstream");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("%PDF-1.4\n".getBytes(StandardCharsets.ISO_8859_1));
		StringBuilder xref = new StringBuilder("xref\n0 " + (objs.size() + 1) + "\n0000000000 65535 f \n");
		for (int i = 0; i < objs.size(); i++) {
			xref.append(String.format("%010d 00000 n \n", out.size()));
			out.write(((i + 1) + " 0 obj\n" + objs.get(i) + "\nendobj\n").getBytes(StandardCharsets.ISO_8859_1));
		}
		int start = out.size();
		out.write((xref + "trailer\n<< /Size " + (objs.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n").getBytes(StandardCharsets.ISO_8859_1));
		pdf.getAbsoluteFile().getParentFile().mkdirs();
		Files.write(pdf.toPath(), out.toByteArray());
		return pages;
	}
}
