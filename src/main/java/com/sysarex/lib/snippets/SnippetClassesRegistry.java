package com.sysarex.lib.snippets;

import com.sysarex.core.compilation.SQStructure;

import java.io.File;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances of the built-in classes of a type plus those of the user's snippets (compiled by CompilerBulk into the
 * snippets jar) that extend the type.
 */
public abstract class SnippetClassesRegistry<T> {

	public static final Logger Log = LoggerFactory.getLogger("SnippetClassesRegistry");

	private final Class<T> type;
	private final Class<?>[] builtIn;
	private ArrayList<T> available = null;

	protected SnippetClassesRegistry(Class<T> type, Class<?>... builtIn) {
		this.type = type;
		this.builtIn = builtIn;
	}

	/** (Re)reads the built-in classes and the user classes of the snippets jar */
	public synchronized void loadAvailableClasses() throws Exception {
		ArrayList<T> list = new ArrayList<>();
		for (Class<?> c : builtIn) {
			list.add(type.cast(c.getDeclaredConstructor().newInstance()));
		}
		File jar = new File(SQStructure.SNIPPETS_JAR_PATH);
		if (jar.exists()) {
			// the classes are read into memory, so that the jar stays free to be compiled again
			TreeMap<String, byte[]> classes = new TreeMap<>();
			try (JarFile jf = new JarFile(jar)) {
				for (JarEntry e : Collections.list(jf.entries())) {
					if (e.getName().endsWith(".class")) classes.put(e.getName().substring(0, e.getName().length() - 6).replace('/', '.'), jf.getInputStream(e).readAllBytes());
				}
			}
			ClassLoader loader = new ClassLoader(type.getClassLoader()) {
				@Override
				protected Class<?> findClass(String name) throws ClassNotFoundException {
					byte[] b = classes.get(name);
					if (b == null) throw new ClassNotFoundException(name);
					return defineClass(name, b, 0, b.length);
				}
			};
			for (String name : classes.keySet()) {
				if (name.contains("$")) continue;
				try {
					Class<?> c = loader.loadClass(name);
					if (type.isAssignableFrom(c) && !Modifier.isAbstract(c.getModifiers())) {
						list.add(type.cast(c.getDeclaredConstructor().newInstance()));
					}
				} catch (Throwable t) {
					Log.error("Cannot load snippet class " + name, t);
				}
			}
		}
		available = list;
	}

	public synchronized ArrayList<T> getAvailableClasses() throws Exception {
		if (available == null) loadAvailableClasses();
		return new ArrayList<>(available);
	}

	/** The instance whose class has the simple name, or null */
	public synchronized T findClassByName(String simpleName) throws Exception {
		for (T o : getAvailableClasses()) {
			if (o.getClass().getSimpleName().equals(simpleName)) return o;
		}
		return null;
	}
}
