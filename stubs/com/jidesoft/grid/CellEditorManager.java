// Stand-in for JIDE Grids' com.jidesoft.grid.CellEditorManager (commercial, served by no registry):
// the registry of cell editor factories by value class.
package com.jidesoft.grid;

import java.util.HashMap;

public class CellEditorManager {

	private static final HashMap<Class<?>, CellEditorFactory> editors = new HashMap<Class<?>, CellEditorFactory>();

	public static void initDefaultEditor() {
		editors.clear();
	}

	public static void registerEditor(Class<?> clazz, CellEditorFactory factory) {
		editors.put(clazz, factory);
	}
}
