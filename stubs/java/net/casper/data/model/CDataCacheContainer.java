// Stand-in for Casper Datasets' net.casper.data.model.CDataCacheContainer (the library is not on a
// package registry): holds the rows CDataCacheDBAdapter.loadData copied; only getAll.
package net.casper.data.model;

import java.util.List;

public class CDataCacheContainer {

	private final String[] columnNames;
	private final List<Object[]> rows;

	CDataCacheContainer(String[] columnNames, List<Object[]> rows) {
		this.columnNames = columnNames;
		this.rows = rows;
	}

	// All rows, as a row set positioned before the first row
	public CDataRowSet getAll() {
		return new CDataRowSet(columnNames, rows);
	}
}
