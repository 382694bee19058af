// Stand-in for the web host's com.sysarex.tradinglib.databank.DatabankColumns: the registry of databank columns
// (in the host, compiled snippet classes) by name.
package com.sysarex.tradinglib.databank;

import com.sysarex.lib.snippets.NonexistingCustomClassException;
import com.sysarex.tradinglib.DatabankColumn;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class DatabankColumns {

	private static final DatabankColumns instance = new DatabankColumns();

	private final LinkedHashMap<String, DatabankColumn> columns = new LinkedHashMap<>();

	private DatabankColumns() {
		// the columns that the host's own code names
		add(new DatabankColumn("NetProfit", DatabankColumn.MAXIMIZE));
		add(new DatabankColumn("NumberOfTrades", DatabankColumn.MAXIMIZE));
		add(new DatabankColumn("ReturnDDRatio", DatabankColumn.MAXIMIZE));
	}

	public static DatabankColumns get() {
		return instance;
	}

	private void add(DatabankColumn column) {
		columns.put(column.name, column);
	}

	public synchronized DatabankColumn findClassByName(String name) throws NonexistingCustomClassException {
		DatabankColumn column = columns.get(name);
		if (column == null) {
			throw new NonexistingCustomClassException(name);
		}
		return column;
	}

	public synchronized ArrayList<DatabankColumn> getColumns() {
		return new ArrayList<>(columns.values());
	}
}
