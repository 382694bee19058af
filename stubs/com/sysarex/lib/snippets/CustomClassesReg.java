// Stand-in for the host's registry of custom (snippet) classes: reloadAll loads every class of the
// snippets jar SQStructure.SNIPPETS_JAR_PATH in a new class loader, replacing the former one.
package com.sysarex.lib.snippets;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.sysarex.core.compilation.SQStructure;

public class CustomClassesReg {
	static final Logger Log = LoggerFactory.getLogger("CustomClassesReg");
	private static URLClassLoader loader;

	public static synchronized void reloadAll() throws Exception {
		if (loader != null) {
			loader.close();
			loader = null;
		}
		File jar = new File(SQStructure.SNIPPETS_JAR_PATH);
		if (!jar.isFile()) {
			return;
		}
		loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, CustomClassesReg.class.getClassLoader());
		int count = 0;
		try (JarFile jf = new JarFile(jar)) {
			for (JarEntry e : Collections.list(jf.entries())) {
				if (e.getName().endsWith(".class")) {
					Class.forName(e.getName().replace(".class", "").replace('/', '.'), false, loader);
					count++;
				}
			}
		}
		Log.info("Loaded " + count + " custom classes from " + jar);
	}
}
