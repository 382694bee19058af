// Stand-in for JIDE Grids' com.jidesoft.grid.CellRendererManager (commercial, served by no registry):
// the registry of cell renderers by value class.
package com.jidesoft.grid;

import java.util.HashMap;

import javax.swing.table.TableCellRenderer;

public class CellRendererManager {

	private static final HashMap<Class<?>, TableCellRenderer> renderers = new HashMap<Class<?>, TableCellRenderer>();

	public static void initDefaultRenderer() {
		renderers.clear();
	}

	public static void registerRenderer(Class<?> clazz, TableCellRenderer renderer) {
		renderers.put(clazz, renderer);
	}
}
