package com.norvatro.shopmanagementalldata;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

import standin.ShopDatabase;
import standin.WebStandIn;

/** Starts the stand-ins once per JVM and points the app's settings at this machine, as a user does in Settings. */
public class StandIns {
	public static final int DB_PORT = 21433;

	public static void start() throws Exception {
		if (System.getProperty("standin.db") == null) {
			ShopDatabase.start(DB_PORT);
			System.setProperty("standin.db", "started");
		}
		WebStandIn.Start();
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences("MySettings", Context.MODE_PRIVATE).edit()
				.putString("IpAddress", "127.0.0.1")
				.putString("Port", String.valueOf(DB_PORT))
				.commit();
	}

	/** Empties the database and loads the shop's schema again. */
	public static void resetDatabase() throws Exception {
		execute("DROP ALL OBJECTS; RUNSCRIPT FROM '" + new File("stubs/schema.sql").getAbsolutePath() + "'");
	}

	/** Runs a T-SQL batch on the stand-in as the app does. */
	public static void execute(String sql) throws Exception {
		try (Connection conn = connect(); Statement stmt = conn.createStatement()) {
			stmt.execute(sql);
		}
	}

	/** The first column of the first row, or null when there is no row. */
	public static String query(String sql) throws Exception {
		try (Connection conn = connect(); Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	private static Connection connect() throws Exception {
		Class.forName("net.sourceforge.jtds.jdbc.Driver");
		return DriverManager.getConnection("jdbc:jtds:sqlserver://127.0.0.1:" + DB_PORT + "/ServiceCenter", "sa", "YOUR_DB_PASSWORD");
	}

	/** Runs the main looper until the condition holds: the app's tasks run on background threads. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}
}
