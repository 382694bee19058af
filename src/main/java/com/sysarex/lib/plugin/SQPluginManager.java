package com.sysarex.lib.plugin;

import com.sysarex.core.update.SQUpdater;
import com.sysarex.lib.app.MainApp;
import com.sysarex.lib.language.L;
import com.sysarex.lib.scripter.ProgramInterface;
import com.sysarex.lib.scripter.ProgramMethodDoesntExistException;
import com.sysarex.plugin.annotations.Name;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ScanResult;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.swing.JOptionPane;

import net.xeoh.plugins.base.annotations.PluginImplementation;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the @PluginImplementation classes of a plugin type on the class path, keeps those of the
 * product (getProduct() "any" or containing the product code), ordered by getPreferredPosition().
 * Registered as Program "PluginManager": displayUpdates shows what the build that the updater installed brings.
 */
public class SQPluginManager implements ProgramInterface {

	public static final Logger Log = LoggerFactory.getLogger("SQPluginManager");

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

	@Override
	public Object call(String methodName, Object parameters) throws Exception {
		if (!methodName.equals("displayUpdates")) {
			throw new ProgramMethodDoesntExistException(methodName);
		}
		displayUpdates();
		return null;
	}

	/** "What's new": name and notes of the running build, as the vendor's update feed lists it */
	public void displayUpdates() {
		try {
			JSONObject build = new SQUpdater().getInstalledBuild();
			if (build != null) {
				JOptionPane.showMessageDialog(MainApp.getFrame(), build.getString("name") + "\n\n" + build.optString("notes"), L.t("What's new"),
						JOptionPane.INFORMATION_MESSAGE);
			}
		} catch (Exception e) {
			Log.error("Exc.", e);
		}
	}
}
