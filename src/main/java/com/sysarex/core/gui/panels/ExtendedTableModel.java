package com.sysarex.core.gui.panels;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Table model whose columns (name, width, renderer, class) come from initColumns()
 */
public abstract class ExtendedTableModel extends AbstractTableModel {

	protected DefaultTableCellRenderer defaultRendererAlignLeft = new DefaultTableCellRenderer();
	protected DefaultTableCellRenderer float5Renderer = new NumberRenderer(new DecimalFormat("0.#####"));
	protected DefaultTableCellRenderer float2Renderer = new NumberRenderer(new DecimalFormat("0.00"));

	protected ArrayList<ColumnDefinition> columnsDef = new ArrayList<ColumnDefinition>();
	private final Vector<Vector<Object>> rows = new Vector<Vector<Object>>();

	public ExtendedTableModel() {
		initColumns();
	}

	protected abstract void initColumns();

	/** Sets this model on the table with the columns' widths and renderers */
	public void registerTable(JTable table, boolean sortable) {
		table.setModel(this);
		table.setAutoCreateRowSorter(sortable);
		for (int i = 0; i < columnsDef.size(); i++) {
			TableColumn column = table.getColumnModel().getColumn(i);
			column.setPreferredWidth(columnsDef.get(i).width);
			column.setCellRenderer(columnsDef.get(i).renderer);
		}
	}

	public void reset() {
		rows.clear();
		fireTableDataChanged();
	}

	public void addRow(Vector<Object> data) {
		rows.add(data);
		fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
	}

	@Override
	public int getRowCount() {
		return rows.size();
	}

	@Override
	public int getColumnCount() {
		return columnsDef.size();
	}

	@Override
	public String getColumnName(int col) {
		return columnsDef.get(col).name;
	}

	@Override
	public Class<?> getColumnClass(int col) {
		return columnsDef.get(col).columnClass;
	}

	@Override
	public Object getValueAt(int row, int col) {
		return rows.get(row).get(col);
	}

	@Override
	public void setValueAt(Object value, int row, int col) {
		rows.get(row).set(col, value);
		fireTableCellUpdated(row, col);
	}

	private static class NumberRenderer extends DefaultTableCellRenderer {

		private final DecimalFormat format;

		NumberRenderer(DecimalFormat format) {
			this.format = format;
			setHorizontalAlignment(SwingConstants.RIGHT);
		}

		@Override
		protected void setValue(Object value) {
			setText(value instanceof Number ? format.format(value) : (value == null ? "" : value.toString()));
		}
	}
}
