/*
 * Shows the point value and tick size of every symbol in a SymbolsTable as editable rows, and
 * writes edited values back into the SymbolInfo objects only when loadSettings is called.
 * printData rebuilds the rows whenever a table is set. The custom Double editor shows values with
 * up to eight decimals, turns the text back into a Double, and refuses values that are zero or
 * negative.
 */
package com.sysarex.plugin.Loader.core;

import com.sysarex.core.gui.panels.ColumnDefinition;
import com.sysarex.core.gui.panels.ExtendedTableModel;
import com.sysarex.futurelib.backtester.SymbolInfo;
import com.sysarex.futurelib.backtester.SymbolsTable;
import com.sysarex.lib.language.L;

import java.awt.Component;
import java.awt.Font;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Set;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditableSymbolsTable extends JTable {

	/**
	 * Used by TableCellEditor to log formatting and parsing exceptions.
	 */
	public static final Logger Log = LoggerFactory.getLogger("EditableSymbolsTable");

	private TableModel tableModel;
    private SymbolsTable symbolsTable = null;
    /**
     * Width of the Symbol column; the no-argument constructor passes 150 and the one-argument
     * constructor passes 300.
     */
    private int symbolColumnWidth = 150; 
    			
	public EditableSymbolsTable() {
		this(null, 150);
	}
	
	public EditableSymbolsTable(SymbolsTable symbolsTable) {
		this(symbolsTable, 300);
	}

	public EditableSymbolsTable(SymbolsTable symbolsTable, int symbolColumnWidth) {

		this.symbolsTable = symbolsTable;
		this.symbolColumnWidth = symbolColumnWidth;

		tableModel = new TableModel();
		
	    // Leaving a cell commits the edit through stopCellEditing, so validation applies and the
	    // model holds the value before loadSettings reads it.
	    this.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		tableModel.registerTable(this, false);
	    // Covers the two Double-typed columns, Point Value and Pip/Tick size.
	    setDefaultEditor(Double.class, new TableCellEditor(this));
	    
		setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));	    
		getTableHeader().setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));

		// With a null SymbolsTable this only resets the model, leaving an empty table.
		printData();

	}

	public void setSymbolsTable(SymbolsTable symbolsTable) {
		this.symbolsTable = symbolsTable;
		printData();
	}
	
	
	/**
	 * Clears the model, then adds one row [symbol, pointValue, tickSize] per symbol that has a
	 * SymbolInfo. Row order follows getSymbolsSet iteration, and the column order must match
	 * initColumns and the indexes used by loadSettings.
	 */
	private void printData() {
		
		tableModel.reset();
		
		if (symbolsTable == null) {
			return;
		}
		
		Set<String> symbols = symbolsTable.getSymbolsSet();
		
		for (String s : symbols) {
			
			SymbolInfo info = symbolsTable.getSymbolInfoFor(s);
			if (info == null) {
				continue;
			}
			
			Vector<Object> r = new Vector<Object>();
			
			r.add(s);
			r.add(info.pointValue);
			r.add(info.tickSize);
			
			tableModel.addRow(r);
		}
	}
	

	/**
	 * Reads each row back by column index and stores column 1 as pointValue and column 2 as
	 * tickSize on the matching SymbolInfo. Rows are only added by printData when a table is
	 * present, so the symbolsTable lookup has a table whenever the loop body runs.
	 */
	public void loadSettings() {
		
		for (int i = 0; i < getRowCount(); i++) {
			String symbol = (String) getValueAt(i, 0);
			// The cast holds because a commit only succeeds after the text has parsed as a number,
			// which getCellEditorValue returns as a Double.
			Double pointValue = (Double) getValueAt(i, 1);
			Double pipValue = (Double) getValueAt(i, 2);
			
			SymbolInfo info = symbolsTable.getSymbolInfoFor(symbol);
			if (info == null) {
				continue;
			}
	
			info.pointValue = pointValue;
			info.tickSize = pipValue;
		}
		
	}
	
	
	
	//-----------------------------------------------------------------------
	
	private class TableModel extends ExtendedTableModel {
		public TableModel() {}
	
		protected void initColumns(){
	
			// Column positions 0..2 here define the indexes used by printData and loadSettings.
			columnsDef.add( new ColumnDefinition( L.t("Symbol"), symbolColumnWidth, defaultRendererAlignLeft, String.class));
			columnsDef.add( new ColumnDefinition( L.t("Point Value"), 110, float5Renderer, Double.class));
			columnsDef.add( new ColumnDefinition( L.t("Pip/Tick size"), 110, float5Renderer, Double.class));
		}
		
		
		@Override
		public boolean isCellEditable(int row, int col) {
			// Only the Symbol column (0) is read-only, which keeps the key that loadSettings looks
			// up unchanged.
			return col > 0;
		}
		
	}
	
	
	//-----------------------------------------------------------------------

	
	public static class TableCellEditor extends DefaultCellEditor {

		private EditableSymbolsTable parentComponent = null;
        
		public TableCellEditor(EditableSymbolsTable parent){
			super( new JTextField());
			// A single click starts editing instead of the default double click.
			this.setClickCountToStart(1);
			
			this.parentComponent = parent;
		}
		
		/**
		 * Formats the cell value with "#.########", so 12.5 shows as "12.5" and 0.00001 as
		 * "0.00001", with no grouping and at most eight decimals. If formatting throws, for
		 * example on a null value, it returns a detached empty field.
		 */
		public Component getTableCellEditorComponent(JTable table,
                Object value,
                boolean selected,
                int row,
                int column) {

			JTextField editor = null;
			try {
				editor = (JTextField)super.getTableCellEditorComponent(table, value, selected, row, column);
	
				NumberFormat nf = new DecimalFormat("#.########"); 
				editor.setText(nf.format(value));
			
			} 
			catch (Exception e){
				Log.error("Exc.", e);
				return new JTextField();
			}

			return editor;
		}
		
		
		/**
		 * Returns a Double when the text parses, for example "0.25" gives 0.25; otherwise it
		 * returns the raw editor value unchanged.
		 */
		public Object getCellEditorValue() {
			Object value = super.getCellEditorValue();
			try {
				return Double.valueOf(value.toString());
			} 
			catch (Exception e){
				return super.getCellEditorValue();
			}
		}
		
		/**
		 * "0" or "-1" shows an error dialog and keeps the cell in edit mode. Text such as "abc"
		 * throws while parsing, is logged, and also keeps editing, but with no message. A positive
		 * number commits through the superclass.
		 */
		public boolean stopCellEditing() {
			Object value = getCellEditorValue();
			try {
				double numValue = Double.valueOf(value.toString());
				if(numValue <= 0) {
					JOptionPane.showMessageDialog(parentComponent, "Value must be greater than zero.", "Error", JOptionPane.ERROR_MESSAGE);
					return false;
				}
				
				return super.stopCellEditing();
				
			} 
			catch (Exception e){
				Log.error("Exc.", e);
				return false;
			}
			
		}
		
	}
	
	
	
	
}
