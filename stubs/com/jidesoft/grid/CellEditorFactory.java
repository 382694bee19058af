// Stand-in for JIDE Grids' com.jidesoft.grid.CellEditorFactory (commercial, served by no registry): makes a cell editor.
package com.jidesoft.grid;

import javax.swing.CellEditor;

public interface CellEditorFactory {

	CellEditor create();
}
