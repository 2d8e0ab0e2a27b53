package com.norvatro.shopmanagementalldata;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

import standin.ShopDatabase;
import standin.WebStandIn;

/** Starts the stand-ins once per JVM and points the app's settings at this machine. */
public class StandIns {
	public static final int DB_PORT = 21433;

	public static void start() throws Exception {
		if (System.getProperty("standin.db") == null) {
			ShopDatabase.start(DB_PORT);
			System.setProperty("standin.db", "started");
		}
		try { WebStandIn.Start(); } catch (java.net.BindException e) { }
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences("MySettings", Context.MODE_PRIVATE).edit()
				.putString("IpAddress", "127.0.0.1")
				.putString("Port", String.valueOf(DB_PORT))
				.commit();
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
