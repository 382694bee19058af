package com.sysarex.core.databanks;

import com.sysarex.core.gui.panels.ColumnDefinition;
import com.sysarex.core.gui.panels.ExtendedTableModel;
import com.sysarex.core.gui.panels.SQStatusBar;
import com.sysarex.lib.app.MainApp;
import com.sysarex.lib.databank.Databank;
import com.sysarex.lib.language.L;
import com.sysarex.lib.results.SQOrder;
import com.sysarex.lib.results.SQResult;
import com.sysarex.lib.results.SQResultsGroup;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * Table of a databank's results (name, symbols, trades, net profit, drawdown); the rows the user selects are the
 * databank's selected results, and its count is shown in the status bar
 */
public class DatabankResults extends JPanel implements Databank.Listener {

	public String databankName;
	private final Databank databank;
	private final JTable table = new JTable();
	private final ArrayList<SQResultsGroup> shown = new ArrayList<SQResultsGroup>();
	private boolean refreshing = false;

	private final ExtendedTableModel model = new ExtendedTableModel() {
		@Override
		protected void initColumns() {
			columnsDef.add(new ColumnDefinition(L.t("Strategy name"), 250, defaultRendererAlignLeft, String.class));
			columnsDef.add(new ColumnDefinition(L.t("Symbol"), 150, defaultRendererAlignLeft, String.class));
			columnsDef.add(new ColumnDefinition(L.t("# of trades"), 80, defaultRendererAlignLeft, Integer.class));
			columnsDef.add(new ColumnDefinition(L.t("Net profit"), 100, float2Renderer, Double.class));
			columnsDef.add(new ColumnDefinition(L.t("Max DD"), 100, float2Renderer, Double.class));
		}

		@Override
		public boolean isCellEditable(int row, int col) {
			return false;
		}
	};

	public DatabankResults(Databank databank) {
		super(new BorderLayout());
		this.databank = databank;
		this.databankName = databank.getName();
		model.registerTable(table, false);
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table.getSelectionModel().addListSelectionListener(e -> {
			if (!refreshing && !e.getValueIsAdjusting()) {
				databank.setSelectedResults(getSelectedRows());
			}
		});
		add(new JScrollPane(table), BorderLayout.CENTER);
		databank.addListener(this);
		refresh();
	}

	@Override
	public void databankChanged(Databank db) {
		SwingUtilities.invokeLater(this::refresh);
	}

	private ArrayList<SQResultsGroup> getSelectedRows() {
		ArrayList<SQResultsGroup> list = new ArrayList<SQResultsGroup>();
		for (int row : table.getSelectedRows()) {
			list.add(shown.get(row));
		}
		return list;
	}

	private void refresh() {
		refreshing = true;
		try {
			shown.clear();
			shown.addAll(databank.getResults());
			model.reset();
			for (SQResultsGroup r : shown) {
				model.addRow(row(r));
			}
			for (SQResultsGroup r : databank.getSelectedResults()) {
				int row = shown.indexOf(r);
				if (row >= 0) {
					table.addRowSelectionInterval(row, row);
					table.scrollRectToVisible(table.getCellRect(row, 0, true));
				}
			}
		} finally {
			refreshing = false;
		}
		SQStatusBar statusBar = MainApp.getAppStatusBar();
		if (statusBar != null) {
			statusBar.printValue(databankName, String.valueOf(shown.size()));
		}
	}

	private Vector<Object> row(SQResultsGroup r) {
		Vector<Object> data = new Vector<Object>();
		TreeSet<String> symbols = new TreeSet<String>();
		for (SQOrder o : r.getOrdersForResultKey("Portfolio")) {
			if (o.isRealOrder()) {
				symbols.add(o.Symbol);
			}
		}
		SQResult main = r.getMainResult();
		data.add(r.getName());
		data.add(String.join(", ", symbols));
		data.add(main == null ? 0 : main.getNumberOfTrades());
		data.add(main == null ? 0 : main.getNetProfit());
		data.add(main == null ? 0 : main.getMaxDrawdown());
		return data;
	}
}
