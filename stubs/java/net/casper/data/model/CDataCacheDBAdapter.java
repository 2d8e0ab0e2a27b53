// Stand-in for Casper Datasets' net.casper.data.model.CDataCacheDBAdapter (the library is not on a
// package registry): only loadData, which copies every row of a JDBC ResultSet into a container.
package net.casper.data.model;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CDataCacheDBAdapter {

	// cacheName, primaryKeys and map are accepted as the library takes them and not used here
	public static CDataCacheContainer loadData(ResultSet resultSet, String cacheName, String[] primaryKeys, Map map)
			throws SQLException {
		ResultSetMetaData meta = resultSet.getMetaData();
		int columnCount = meta.getColumnCount();
		String[] columnNames = new String[columnCount];
		for (int i = 0; i < columnCount; i++) {
			columnNames[i] = meta.getColumnLabel(i + 1);
		}

		List<Object[]> rows = new ArrayList<Object[]>();
		while (resultSet.next()) {
			Object[] row = new Object[columnCount];
			for (int i = 0; i < columnCount; i++) {
				row[i] = resultSet.getObject(i + 1);
			}
			rows.add(row);
		}

		return new CDataCacheContainer(columnNames, rows);
	}
}
