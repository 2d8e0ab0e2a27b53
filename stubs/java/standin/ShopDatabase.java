// Stand-in for the shop's SQL Server (database ServiceCenter): an H2 TCP server on 127.0.0.1 holding
// an in-memory database in MODE=MSSQLServer with the schema script stubs/schema.sql, reached by the
// app through the jTDS stand-in (net.sourceforge.jtds.jdbc.Driver).
// Start: java standin.ShopDatabase [port]   (port 1433 unless given; run from the repository root)
package standin;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.h2.tools.Server;

public class ShopDatabase {
	static final String Schema = "stubs/schema.sql";

	// Starts the server on the port with a fresh database: every earlier table dropped, the schema loaded.
	public static Server start(int port) throws SQLException {
		if (System.getProperty("h2.bindAddress") == null) {
			System.setProperty("h2.bindAddress", "127.0.0.1");
		}
		Properties props = new Properties();
		props.setProperty("user", "sa");
		props.setProperty("password", "YOUR_DB_PASSWORD");
		Connection conn = org.h2.Driver.load().connect("jdbc:h2:mem:ServiceCenter;MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1", props);
		Statement stmt = conn.createStatement();
		stmt.execute("DROP ALL OBJECTS");
		stmt.execute("RUNSCRIPT FROM '" + new File(Schema).getAbsolutePath().replace("'", "''") + "'");
		conn.close();
		return Server.createTcpServer("-tcpPort", String.valueOf(port)).start();
	}

	public static void main(String[] args) throws SQLException {
		Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 1433);
		System.out.println("ServiceCenter stand-in: " + server.getURL());
	}
}
