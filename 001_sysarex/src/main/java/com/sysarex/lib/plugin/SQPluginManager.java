package com.sysarex.lib.plugin;

import com.sysarex.plugin.annotations.Name;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ScanResult;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import net.xeoh.plugins.base.annotations.PluginImplementation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the @PluginImplementation classes of a plugin type on the class path, keeps those of the
 * product (getProduct() "any" or containing the product code), ordered by getPreferredPosition().
 */
public class SQPluginManager {

	static final Logger Log = LoggerFactory.getLogger("SQPluginManager");

	private static String product;
	private static List<String> pluginClassNames;
	private static final HashMap<Class<?>, ArrayList<Object>> plugins = new HashMap<>();

	public static synchronized void initForProduct(String productCode) {
		product = productCode;
		plugins.clear();
	}

	public static synchronized void loadPlugins(Class<?> type) throws Exception {
		if (pluginClassNames == null) {
			try (ScanResult scan = new ClassGraph().enableClassInfo().enableAnnotationInfo().acceptPackages("com.sysarex").scan()) {
				pluginClassNames = scan.getClassesWithAnnotation(PluginImplementation.class.getName()).getNames();
			}
		}

		ArrayList<Object> list = new ArrayList<>();
		for (String className : pluginClassNames) {
			Class<?> c = Class.forName(className, false, SQPluginManager.class.getClassLoader());
			if (!type.isAssignableFrom(c) || c.isInterface() || Modifier.isAbstract(c.getModifiers())) {
				continue;
			}

			try {
				Object plugin = c.getDeclaredConstructor().newInstance();
				String pluginProduct = (String) c.getMethod("getProduct").invoke(plugin);
				if ("any".equals(pluginProduct) || (pluginProduct != null && pluginProduct.contains(product))) {
					list.add(plugin);
					Log.info("Plugin '" + getPluginName(plugin) + "' loaded as " + type.getSimpleName());
				}
			} catch (ReflectiveOperationException e) {
				Log.error("Plugin " + className + " can't be loaded", e);
			}
		}

		list.sort(Comparator.comparingInt(SQPluginManager::getPreferredPosition));
		plugins.put(type, list);
	}

	@SuppressWarnings("unchecked")
	public static synchronized <T> ArrayList<T> getPlugins(Class<T> type) {
		return new ArrayList<>((List<T>) plugins.getOrDefault(type, new ArrayList<>()));
	}

	public static String getPluginName(Object plugin) {
		Name name = plugin.getClass().getAnnotation(Name.class);
		return name != null ? name.name() : plugin.getClass().getSimpleName();
	}

	private static int getPreferredPosition(Object plugin) {
		try {
			return (Integer) plugin.getClass().getMethod("getPreferredPosition").invoke(plugin);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
