// Stand-in for the jTDS JDBC driver (net.sourceforge.jtds.jdbc.Driver), which talks to SQL Server.
// It takes the app's jdbc:jtds:sqlserver://IP:Port/Database;... URL and hands the work to the H2
// server at that IP and port (standin.ShopDatabase). Like SQL Server, a statement's text is a batch:
// its statements (separated by ';') run in turn and executeQuery answers with the batch's first
// result set, or runs the batch and then throws when it has none, as jTDS does.
package net.sourceforge.jtds.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

public class Driver implements java.sql.Driver {
	static final String Prefix = "jdbc:jtds:sqlserver://";

	static {
		try {
			DriverManager.registerDriver(new Driver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		// host[:port][/database][;name=value...]
		String[] parts = url.substring(Prefix.length()).split(";");
		String server = parts[0];
		String database = "ServiceCenter";
		int slash = server.indexOf('/');
		if (slash >= 0) {
			database = server.substring(slash + 1);
			server = server.substring(0, slash);
		}
		if (server.indexOf(':') < 0) {
			server = server + ":1433";
		}
		Properties props = new Properties();
		// Only user and password are read from the URL's name=value pairs here, whereas jTDS also
		// honors its other connection properties, such as instance and domain.
		for (int i = 1; i < parts.length; i++) {
			String[] pair = parts[i].split("=", 2);
			if (pair.length == 2 && (pair[0].equalsIgnoreCase("user") || pair[0].equalsIgnoreCase("password"))) {
				props.setProperty(pair[0].toLowerCase(), pair[1]);
			}
		}
		if (info != null) {
			for (String name : new String[] { "user", "password" }) {
				if (info.getProperty(name) != null) {
					props.setProperty(name, info.getProperty(name));
				}
			}
		}
		// Connects over TCP to an H2 in-memory database named by the URL, or ServiceCenter when
		// the URL names none, instead of to SQL Server, so SQL runs under H2's rules.
		Connection conn = org.h2.Driver.load().connect("jdbc:h2:tcp://" + server + "/mem:" + database + ";SCHEMA=dbo", props);
		return (Connection) Proxy.newProxyInstance(Driver.class.getClassLoader(), new Class<?>[] { Connection.class }, (proxy, method, args) -> {
			if (method.getName().equals("createStatement") && method.getParameterCount() == 0) {
				return BatchStatement(conn, conn.createStatement());
			}
			return Invoke(conn, method, args);
		});
	}

	static Statement BatchStatement(Connection conn, Statement stmt) {
		return (Statement) Proxy.newProxyInstance(Driver.class.getClassLoader(), new Class<?>[] { Statement.class }, (proxy, method, args) -> {
			String name = method.getName();
			if ((name.equals("executeQuery") || name.equals("execute")) && method.getParameterCount() == 1) {
				ResultSet first = null;
				for (String sql : SplitBatch((String) args[0])) {
					Statement s = conn.createStatement();
					if (s.execute(sql) && first == null) {
						first = s.getResultSet();
					} else {
						s.close();
					}
				}
				if (name.equals("execute")) {
					return first != null;
				}
				if (first == null) {
					throw new SQLException("The executeQuery method must return a result set.", "24000");
				}
				return first;
			}
			return Invoke(stmt, method, args);
		});
	}

	static Object Invoke(Object target, java.lang.reflect.Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	// Splits a batch at each ';' outside quotes, [names] and comments.
	static List<String> SplitBatch(String batch) {
		List<String> statements = new ArrayList<String>();
		StringBuilder current = new StringBuilder();
		int i = 0;
		while (i < batch.length()) {
			char c = batch.charAt(i);
			int end = i + 1;
			if (c == '\'' || c == '"' || c == '[') {
				char close = c == '[' ? ']' : c;
				end = batch.indexOf(close, i + 1) + 1;
				while (end > 0 && end < batch.length() && batch.charAt(end) == close) {
					end = batch.indexOf(close, end + 1) + 1;
				}
			} else if (batch.startsWith("--", i)) {
				end = batch.indexOf('\n', i) + 1;
			} else if (batch.startsWith("/*", i)) {
				end = batch.indexOf("*/", i + 2) + 2;
				if (end == 1) {
					end = 0;
				}
			} else if (c == ';') {
				if (current.toString().trim().length() > 0) {
					statements.add(current.toString());
				}
				current.setLength(0);
				i++;
				continue;
			}
			if (end <= 0) {
				end = batch.length();
			}
			current.append(batch, i, end);
			i = end;
		}
		if (current.toString().trim().length() > 0) {
			statements.add(current.toString());
		}
		return statements;
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(Prefix);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		// Describes no properties here, whereas jTDS lists its connection properties.
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 3;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
