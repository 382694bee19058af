package com.sysarex.core.compilation;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compiles the user's snippet sources (user/extend/Snippets) with the JDK compiler into the snippets jar.
 * Sources that do not compile are left out of the jar and listed.
 */
public class CompilerBulk {

	public static final Logger Log = LoggerFactory.getLogger("CompilerBulk");

	private final ArrayList<File> uncompiled = new ArrayList<>();
	private final ArrayList<String> errors = new ArrayList<>();

	/** true when every source compiled */
	public boolean compile() {
		uncompiled.clear();
		errors.clear();
		try {
			List<File> sources = listSources();
			if (sources.isEmpty()) {
				return true;
			}
			JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
			if (javac == null) {
				throw new IOException("No Java compiler found, a JDK is needed to compile snippets.");
			}
			Path out = Files.createTempDirectory("snippets");
			try {
				// sources with errors are left out and the rest compiled again, until all that is left compiles
				while (!sources.isEmpty()) {
					Set<File> failed = compile(javac, sources, out);
					if (failed.isEmpty()) {
						break;
					}
					uncompiled.addAll(failed);
					sources.removeAll(failed);
				}
				writeJar(out, new File(SQStructure.SNIPPETS_JAR_PATH));
			} finally {
				try (Stream<Path> s = Files.walk(out)) {
					s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
				}
			}
			Log.info("Snippets compiled, " + sources.size() + " compiled, " + uncompiled.size() + " failed.");
		} catch (Exception e) {
			Log.error("Compiling snippets failed.", e);
			return false;
		}
		return uncompiled.isEmpty();
	}

	/** the sources that did not compile in the last compile() */
	public ArrayList<File> findUncompiledSnippetsList() {
		for (String error : errors) {
			Log.warn("Snippet does not compile: " + error);
		}
		return new ArrayList<>(uncompiled);
	}

	/** the compiler's errors of the last compile(), "File.java:line: message" */
	public ArrayList<String> getErrors() {
		return new ArrayList<>(errors);
	}

	private List<File> listSources() throws IOException {
		Path dir = new File(SQStructure.SNIPPETS_DIR_PATH).toPath();
		if (!Files.isDirectory(dir)) {
			return new ArrayList<>();
		}
		try (Stream<Path> s = Files.walk(dir)) {
			return s.filter(p -> p.toString().endsWith(".java")).map(Path::toFile).sorted().collect(Collectors.toList());
		}
	}

	private Set<File> compile(JavaCompiler javac, List<File> sources, Path out) throws IOException {
		Set<File> failed = new LinkedHashSet<>();
		DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
		try (StandardJavaFileManager fm = javac.getStandardFileManager(diagnostics, null, null)) {
			List<String> options = Arrays.asList("-d", out.toString(), "-cp", System.getProperty("java.class.path"), "-nowarn", "-encoding", "UTF-8");
			javac.getTask(null, fm, diagnostics, options, null, fm.getJavaFileObjectsFromFiles(sources)).call();
		}
		for (Diagnostic<? extends JavaFileObject> d : diagnostics.getDiagnostics()) {
			if (d.getKind() == Diagnostic.Kind.ERROR && d.getSource() == null) {
				throw new IOException(d.getMessage(null));
			} else if (d.getKind() == Diagnostic.Kind.ERROR) {
				File f = new File(d.getSource().toUri());
				failed.add(f);
				errors.add(f.getName() + ":" + d.getLineNumber() + ": " + d.getMessage(null));
			}
		}
		return failed;
	}

	private void writeJar(Path classes, File jar) throws IOException {
		jar.getParentFile().mkdirs();
		try (JarOutputStream jos = new JarOutputStream(Files.newOutputStream(jar.toPath())); Stream<Path> s = Files.walk(classes)) {
			for (Path p : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
				jos.putNextEntry(new JarEntry(classes.relativize(p).toString().replace('\\', '/')));
				Files.copy(p, jos);
				jos.closeEntry();
			}
		}
	}
}
