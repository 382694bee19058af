// Stand-in for the host's snippet compiler: compiles snippet sources with the JDK compiler (javax.tools)
// into the snippets jar SQStructure.SNIPPETS_JAR_PATH; the result says what failed.
package com.sysarex.lib.snippets;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.sysarex.core.compilation.SQStructure;
import com.sysarex.lib.snippets.compile.CompilationResult;

public class SnippetsCompiler {
	static final Logger Log = LoggerFactory.getLogger("SnippetsCompiler");
	private static SnippetsCompiler instance;

	public static synchronized SnippetsCompiler getInstance() {
		if (instance == null) {
			instance = new SnippetsCompiler();
		}
		return instance;
	}

	/** Full build: every source below SNIPPETS_DIR_PATH, into a new jar when writeJar. */
	public synchronized CompilationResult run(boolean writeJar) throws Exception {
		ArrayList<File> files = new ArrayList<>();
		try (Stream<Path> s = Files.walk(new File(SQStructure.SNIPPETS_DIR_PATH).toPath())) {
			s.filter(p -> p.toString().endsWith(".java")).forEach(p -> files.add(p.toFile()));
		}
		return compile(files, writeJar, false);
	}

	/** The given sources against the classes of the existing jar; their classes replace the jar's when writeJar. */
	public synchronized CompilationResult run(ArrayList<File> files, boolean writeJar) throws Exception {
		return compile(files, writeJar, true);
	}

	private CompilationResult compile(List<File> files, boolean writeJar, boolean keepJar) throws Exception {
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		DiagnosticCollector<JavaFileObject> diags = new DiagnosticCollector<>();
		File jar = new File(SQStructure.SNIPPETS_JAR_PATH);
		Path out = Files.createTempDirectory("snippets");
		String cp = System.getProperty("java.class.path") + (keepJar && jar.isFile() ? File.pathSeparator + jar.getAbsolutePath() : "");
		try (StandardJavaFileManager fm = compiler.getStandardFileManager(diags, null, StandardCharsets.UTF_8)) {
			boolean ok = !files.isEmpty() && compiler.getTask(null, fm, diags, List.of("-d", out.toString(), "-cp", cp, "-encoding", "UTF-8", "-nowarn"),
					null, fm.getJavaFileObjectsFromFiles(files)).call();
			Log.info("Compiled " + files.size() + " snippet source(s): " + (ok ? "OK" : "failed"));
			if (ok && writeJar) {
				writeJar(jar, out, keepJar);
			}
			return new CompilationResult(ok, diags.getDiagnostics());
		} finally {
			FileUtils.deleteQuietly(out.toFile());
		}
	}

	/** The compiled classes of dir, plus (keepOld) the old jar's entries that they don't replace. */
	private void writeJar(File jar, Path dir, boolean keepOld) throws Exception {
		jar.getParentFile().mkdirs();
		File tmp = new File(jar.getPath() + ".tmp");
		List<Path> classes;
		try (Stream<Path> s = Files.walk(dir)) {
			classes = s.filter(Files::isRegularFile).toList();
		}
		try (JarOutputStream jos = new JarOutputStream(new FileOutputStream(tmp))) {
			ArrayList<String> names = new ArrayList<>();
			for (Path p : classes) {
				String name = dir.relativize(p).toString().replace('\\', '/');
				names.add(name);
				jos.putNextEntry(new JarEntry(name));
				jos.write(Files.readAllBytes(p));
				jos.closeEntry();
			}
			if (keepOld && jar.isFile()) {
				try (JarFile old = new JarFile(jar)) {
					for (JarEntry e : java.util.Collections.list(old.entries())) {
						if (!e.isDirectory() && !names.contains(e.getName())) {
							jos.putNextEntry(new JarEntry(e.getName()));
							jos.write(old.getInputStream(e).readAllBytes());
							jos.closeEntry();
						}
					}
				}
			}
		}
		Files.move(tmp.toPath(), jar.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
	}
}
