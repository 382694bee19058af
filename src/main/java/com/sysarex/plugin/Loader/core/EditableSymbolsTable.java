/*
 * Shows a SymbolsTable as a three-column grid of symbol, point value and tick size. printData
 * rebuilds the rows whenever a symbols table is set. The custom editor parses input as Double and
 * refuses to close on values of zero or below. loadSettings copies the edited numbers back into
 * each symbol's SymbolInfo, so edits stay in the table model until it is called.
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
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditableSymbolsTable extends JTable {
	
    public static final Logger Log = LoggerFactory.getLogger("EditableSymbolsTable");
    private TableModel tableModel;
    private SymbolsTable symbolsTable = null;
    /**
     * Width of the symbol column: the no-argument constructor uses 150 and the single-argument one
     * 300.
     */
    private int symbolColumnWidth = 150;
    
    public EditableSymbolsTable() {
    	this(null, 150);
    }
    
    public EditableSymbolsTable(SymbolsTable symbolsTable) {
    	this(symbolsTable, 300);
    }

    public EditableSymbolsTable(SymbolsTable symbolsTable, int symbolColumnWidth) {
    	
        super();
        this.symbolsTable = symbolsTable;
        this.symbolColumnWidth = symbolColumnWidth;

        // Built after the width field is set, since initColumns reads symbolColumnWidth.
        tableModel = new TableModel();
		// Makes Swing stop an open edit when the table loses focus, so a typed value reaches the
		// model before loadSettings reads it.
		this.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        
        tableModel.registerTable(this, false);
        
        setDefaultEditor(Double.class, new TableCellEditor(this));

        setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
        getTableHeader().setFont(new Font("Arial Unicode MS",Font.PLAIN,11));
        
        printData();
    }
    
    public void setSymbolsTable(SymbolsTable symbolsTable) {
    	
    	this.symbolsTable = symbolsTable;
    	printData();
    }

    private class TableModel extends ExtendedTableModel {

        public TableModel() {
        }
    
        @Override
		protected void initColumns() {
            columnsDef.add(new ColumnDefinition(L.t("Symbol"), symbolColumnWidth, defaultRendererAlignLeft, String.class));
            columnsDef.add(new ColumnDefinition(L.t("Point Value"), 110, float5Renderer, Double.class));
            columnsDef.add(new ColumnDefinition(L.t("Pip/Tick size"), 110, float5Renderer, Double.class));
        }
        
        /**
         * Column 0, the symbol, is read-only; columns 1 and 2 are editable.
         */
        @Override
		public boolean isCellEditable(int row, int col) {
            if (col > 0)
                return true;
            return false;
        }    
       
    }
    
    /**
     * Clears the rows first, so a null symbols table leaves an empty grid. Symbols with no
     * SymbolInfo are skipped, and rows follow the iteration order of getSymbolsSet.
     */
    private void printData() {

        tableModel.reset();

        if (symbolsTable == null)
        	return;
        
        for (String symbol : symbolsTable.getSymbolsSet()) {

        	SymbolInfo si  = symbolsTable.getSymbolInfoFor(symbol);
        	if (si == null)
        		continue;
        	
            Vector<Object> data = new Vector<Object>();
            data.add(symbol);
            
            data.add(si.pointValue);
            data.add(si.tickSize);
            
            tableModel.addRow(data);
        }
    }
    
    public static class TableCellEditor extends DefaultCellEditor {

    	private EditableSymbolsTable parentComponent = null;
    	
    	public TableCellEditor(EditableSymbolsTable parentComponent) {
    		
            super(new JTextField());
            setClickCountToStart(1);
            this.parentComponent = parentComponent;
        }
        
        /**
         * Shows the number with at most eight decimals and no exponent, so 12.50 appears as 12.5.
         * If formatting fails, for example on a null value, it logs the error and returns a new
         * text field that is not linked to the editor.
         */
        @Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            try {
                JTextField c = (JTextField)super.getTableCellEditorComponent(table, value, isSelected, row, column);
                DecimalFormat decimalForm = new DecimalFormat("#.########");
                c.setText(decimalForm.format(value));
                return c;
            } catch (Exception e) {
                Log.error("Exc.", e);
            }
            return new JTextField();
        }

        /**
         * Returns a Double when the text parses, so "0.25" gives 0.25; otherwise it returns the
         * raw text, which stopCellEditing then rejects.
         */
        @Override
		public Object getCellEditorValue() {
            Object value = super.getCellEditorValue();
            try {
                return Double.valueOf(value.toString());
            } catch (Exception e) {/*ignore*/}
            return super.getCellEditorValue();
        }
        
        /**
         * Keeps the editor open on bad input: "0" or "-1" shows an error dialog, while text such
         * as "abc" throws in Double.valueOf and is only logged.
         */
        @Override
        public boolean stopCellEditing() {
        	
        	Object value = getCellEditorValue();
        	
			try {
				double v = Double.valueOf(value.toString());
				if (v <= 0) {
					JOptionPane.showMessageDialog(parentComponent, "Value must be greater than zero.", "Error", JOptionPane.ERROR_MESSAGE);
					return false; // don't close the editor
				}
				return super.stopCellEditing();
			} catch (Exception e) {
				Log.error("Exc.", e);
				return false;
			}
        }
        
    }
    
    /**
     * Writes each row's numbers into the matching SymbolInfo. Rows exist only after printData ran
     * with a non-null symbols table, and symbols without info are skipped.
     */
    public void loadSettings() {
    	
    	for (int row = 0; row < getRowCount(); row++) {
    		
    		String symbol = (String)getValueAt(row, 0);
    		Double pointValue = (Double)getValueAt(row, 1);
    		Double tickSize = (Double)getValueAt(row, 2);
    		
    		SymbolInfo si  = symbolsTable.getSymbolInfoFor(symbol);
    		if (si == null)
    			continue;
    		
			si.pointValue = pointValue;
			si.tickSize = tickSize;
    		
    	}
    	
    }
}
