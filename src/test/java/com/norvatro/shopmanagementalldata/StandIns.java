package com.norvatro.shopmanagementalldata;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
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
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences("MySettings", Context.MODE_PRIVATE).edit()
				.putString("IpAddress", "127.0.0.1")
				.putString("Port", String.valueOf(DB_PORT))
				.commit();
	}

	/** Points the app's Port setting where no database answers, as when the shop's server is down, or back at the stand-in. */
	public static void databaseDown(boolean down) {
		RuntimeEnvironment.getApplication().getSharedPreferences("MySettings", Context.MODE_PRIVATE).edit()
				.putString("Port", down ? "1" : String.valueOf(DB_PORT))
				.commit();
	}

	// The device's media store: it scans the camera intent's file (answering the file itself) and takes shared images
	public static class Media extends ContentProvider {
		public boolean onCreate() { return true; }
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}
		public Uri insert(Uri uri, ContentValues values) { return Uri.withAppendedPath(uri, "1"); }
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri uri) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Runs the app's tables check from a screen, as the app does, and waits for its last update and the device-user prompt that follows it. */
	public static void createAppTables() throws Exception {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		new TablesCheck(screen).PerformCheck();
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		shadowOf(screen).clearNextStartedActivities();
		assertEquals("6", query("SELECT MAX(VersionNumber) FROM BOT_Mobile_Version"));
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

	/** Lets the app's background tasks end and hand their results to the screens, so none outlives its test. */
	public static void settle() throws Exception {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle());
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
