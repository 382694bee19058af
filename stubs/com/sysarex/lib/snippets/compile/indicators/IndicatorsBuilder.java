// Stand-in for the host's indicators registry builder: writes SNIPPETS_DIR_PATH/Internal/Indicators.java
// listing the classes of the given snippet sources that define an IndicatorBlock.
package com.sysarex.lib.snippets.compile.indicators;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sysarex.core.compilation.SQStructure;

public class IndicatorsBuilder {
	private static final Pattern PACKAGE = Pattern.compile("^\\s*package\\s+([\\w.]+)\\s*;", Pattern.MULTILINE);

	public void run(ArrayList<File> files) throws Exception {
		File target = new File(SQStructure.SNIPPETS_DIR_PATH + "Internal/Indicators.java");
		String pkg = target.getParentFile().getAbsolutePath().replace('\\', '/').replaceFirst(".*/Snippets/", "").replace('/', '.');
		StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic class Indicators {\n\tpublic static final String[] CLASSES = {\n");
		for (File f : files) {
			String src = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
			if (src.contains("IndicatorBlock")) {
				Matcher m = PACKAGE.matcher(src);
				String name = f.getName().replaceFirst("\\.java$", "");
				sb.append("\t\t\"").append(m.find() ? m.group(1) + "." + name : name).append("\",\n");
			}
		}
		sb.append("\t};\n}\n");
		target.getParentFile().mkdirs();
		Files.write(target.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
	}
}
