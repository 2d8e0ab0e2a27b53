// Stand-in for Casper Datasets' net.casper.data.model.CDataRowSet (the library is not on a package
// registry): a cursor over copied rows; only next and getString(columnName).
package net.casper.data.model;

import java.util.List;

public class CDataRowSet {

	private final String[] columnNames;
	private final List<Object[]> rows;
	private int position = -1;

	CDataRowSet(String[] columnNames, List<Object[]> rows) {
		this.columnNames = columnNames;
		this.rows = rows;
	}

	// Moves to the next row; false when there is none
	public boolean next() {
		if (position < rows.size()) {
			position++;
		}
		return position < rows.size();
	}

	// The value of the named column (matched ignoring case) in the current row as text, null for
	// SQL NULL
	public String getString(String columnName) {
		if (position < 0 || position >= rows.size()) {
			throw new IllegalStateException("No current row");
		}
		for (int i = 0; i < columnNames.length; i++) {
			if (columnNames[i].equalsIgnoreCase(columnName)) {
				Object value = rows.get(position)[i];
				return value == null ? null : value.toString();
			}
		}
		throw new IllegalArgumentException("No column " + columnName);
	}
}
