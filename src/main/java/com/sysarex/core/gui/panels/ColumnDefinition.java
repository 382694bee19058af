package com.sysarex.core.gui.panels;

import javax.swing.table.TableCellRenderer;

/**
 * One column of an ExtendedTableModel
 */
public class ColumnDefinition {

	public String name;
	public int width;
	public TableCellRenderer renderer;
	public Class<?> columnClass;

	public ColumnDefinition(String name, int width, TableCellRenderer renderer, Class<?> columnClass) {
		this.name = name;
		this.width = width;
		this.renderer = renderer;
		this.columnClass = columnClass;
	}
}
