package com.sysarex.lib.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sysarex.plugin.annotations.Name;

import java.util.ArrayList;
import java.util.List;

import net.xeoh.plugins.base.annotations.PluginImplementation;

import org.junit.jupiter.api.Test;

class SQPluginManagerTest {

	public interface Part {
		String getProduct();

		int getPreferredPosition();
	}

	@PluginImplementation
	@Name(name = "Second")
	public static class ProductPart implements Part {
		public String getProduct() { return "TESTPRODUCTOTHER"; }
		public int getPreferredPosition() { return 20; }
	}

	@PluginImplementation
	@Name(name = "First")
	public static class AnyPart implements Part {
		public String getProduct() { return "any"; }
		public int getPreferredPosition() { return 10; }
	}

	@PluginImplementation
	public static class OtherProductPart implements Part {
		public String getProduct() { return "EAA"; }
		public int getPreferredPosition() { return 0; }
	}

	public static class NotAPluginPart extends AnyPart {
	}

	@Test
	void findsThePluginsOfTheProductInOrder() throws Exception {
		SQPluginManager.initForProduct("TESTPRODUCT");
		SQPluginManager.loadPlugins(Part.class);

		List<String> names = new ArrayList<>();
		for (Part p : SQPluginManager.getPlugins(Part.class)) {
			names.add(SQPluginManager.getPluginName(p));
		}
		assertEquals(List.of("First", "Second"), names);
	}
}
