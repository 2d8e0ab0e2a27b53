/*
 * Runs the app's network jobs against WebStandIn: the licence check, the update check and
 * download, team chat action logging and text messages. Refuse simulates a down network for one
 * scheme through the JVM proxy properties. Tests wait for the AsyncTask pool to empty and advance
 * the main looper's clock by three hours to reach the periodic update check. After each test,
 * settle drains tasks and Refuse(null) clears the proxy.
 */
package com.norvatro.shopmanagementalldata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.WebStandIn;

@RunWith(RobolectricTestRunner.class)
public class WebJobsTest {

	@Before
	public void setUp() throws Exception {
		StandIns.start();
		// Guarded insert of the shop phone that the action and gateway requests carry as digits
		// only.
		StandIns.execute("INSERT INTO SharedSettings ([Key],[Value]) SELECT 'ShopPhone','(555) 123-4567' WHERE NOT EXISTS (SELECT 1 FROM SharedSettings WHERE [Key] = 'ShopPhone')");
	}

	@After
	public void settle() throws Exception {
		StandIns.settle();
		// Clears any proxy a test set, so the next test's requests go through.
		Refuse(null);
	}

	// Sends the app's requests of that scheme ("http" or "https") to a port where nothing answers, as when the network is down; null lets all through
	private static void Refuse(String scheme) {
		// Both schemes are handled on every call: the named one gets the proxy and the other is
		// cleared. A call therefore leaves exactly one scheme refused, or none for null.
		for (String s : new String[] { "http", "https" }) {
			if (s.equals(scheme)) {
				// Port 1 on the local machine has nothing listening, so connections through this
				// proxy fail the way they would with no network.
				System.setProperty(s + ".proxyHost", "127.0.0.1");
				System.setProperty(s + ".proxyPort", "1");
			} else {
				System.clearProperty(s + ".proxyHost");
				System.clearProperty(s + ".proxyPort");
			}
		}
	}

	@Test
	public void startShowsTheLicenceRefusalAndServedVersion37ChangesNothing() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		StandIns.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("License not found.. please call support to reactivate.", shadowOf(dialog).getMessage().toString());
		// Lets the first update check finish, then moves the clock three hours so the periodic
		// check runs. It waits again and drains the looper before asserting.
		StandIns.waitFor(() -> Idle());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(3));
		StandIns.waitFor(() -> Idle());
		shadowOf(Looper.getMainLooper()).idle();
		// No progress dialog means no download started, and no notification means no update was
		// announced.
		assertNull(Download());
		assertEquals(0, Notifications(activity).length);
	}

	@Test
	public void emptyVersionFileChangesNothing() throws Exception {
		File folder = Files.createTempDirectory("update").toFile();
		Files.write(new File(folder, "mobilemanager-alldata.txt").toPath(), new byte[0]);
		File served = WebStandIn.Update;
		// Swapped before MainActivity starts so the first check reads the empty version file;
		// finally restores the shared folder for other tests.
		WebStandIn.Update = folder;
		try {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			StandIns.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && Idle());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(3));
			StandIns.waitFor(() -> Idle());
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(Download());
			assertEquals(0, Notifications(activity).length);
		} finally {
			WebStandIn.Update = served;
		}
	}

	@Test
	public void higherVersionDownloadsDeletesTheUnsignedApkAndTheThreeHourlyCheckNotifies() throws Exception {
		Refuse("http");
		File folder = Files.createTempDirectory("update").toFile();
		Files.write(new File(folder, "mobilemanager-alldata.txt").toPath(), "38\n".getBytes());
		Files.copy(new File(WebStandIn.Update, "mobilemanager-alldata.apk").toPath(), new File(folder, "mobilemanager-alldata.apk").toPath());
		File served = WebStandIn.Update;
		WebStandIn.Update = folder;
		try {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			StandIns.waitFor(() -> Download() != null);
			final ProgressDialog download = Download();
			StandIns.waitFor(() -> !download.isShowing());
			// The download ran to completion before the dialog closed.
			assertEquals(100, download.getProgress());
			assertFalse(activity.getFileStreamPath("update.apk").exists());
			// Drains every started intent; none may be a view intent, so no install is offered for
			// the deleted file.
			for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
				assertFalse(Intent.ACTION_VIEW.equals(started.getAction()));
			}

			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(3));
			// The periodic check three hours later still finds the newer version and posts exactly
			// one notification.
			StandIns.waitFor(() -> Notifications(activity).length == 1);
			assertEquals("Press to download a new update.", Notifications(activity)[0].extras.getString(Notification.EXTRA_TEXT));
		} finally {
			WebStandIn.Update = served;
		}
	}

	@Test
	public void teamChatSendLogsTheMobileActionWithTheShopPhone() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Employee 34 is the sender whose chat send should be logged.
		context.getSharedPreferences("MySettings", Context.MODE_PRIVATE).edit().putString("MobileUserEmployeeID", "34").commit();
		Intent intent = new Intent().putExtra("ChattingWithName", "Team").putExtra("ChattingWithUserID", "-1");
		ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
		// The size before sending is the index where the new action must land.
		int before = WebStandIn.MobileActions.size();
		((EditText) activity.findViewById(R.id.MessageEditText)).setText("t34 action");
		activity.findViewById(R.id.SendButton).performClick();
		StandIns.waitFor(() -> WebStandIn.MobileActions.size() > before);
		Map<String, String> action = WebStandIn.MobileActions.get(before);
		// The shop phone "(555) 123-4567" is reduced to its digits, "5551234567".
		assertEquals("5551234567", action.get("ShopPhone"));
		assertEquals("15", action.get("ActionTypeID"));
	}

	@Test
	public void textMessageFillsTheCustomersNumberAndSendsThroughTheGateway() throws Exception {
		StandIns.execute("INSERT INTO Customer (LastName, MobilePhone) VALUES ('T34 Text', '(555) 987-6543')");
		// MAX(CustID) picks the row just inserted, since reruns add more customers with the same
		// name.
		TextMessageActivity activity = OpenTextMessage(StandIns.query("SELECT MAX(CustID) FROM Customer WHERE LastName = 'T34 Text'"));
		final EditText phone = (EditText) activity.findViewById(R.id.TextMessagePhoneEditText);
		// The customer's number is filled from a background lookup, so the test waits for it.
		StandIns.waitFor(() -> phone.getText().toString().equals("(555) 987-6543"));
		((EditText) activity.findViewById(R.id.TextMessageBodyEditText)).setText("Ready & waiting");
		int before = WebStandIn.TextMessages.size();
		activity.findViewById(R.id.TextMessageSendImageButton).performClick();
		// The screen closes as soon as Send is pressed; the transaction row and gateway request
		// follow in the background.
		assertTrue(activity.isFinishing());
		StandIns.waitFor(() -> StandIns.query("SELECT TextMessage FROM BOT_Text_Transaction WHERE PhoneNum = '(555) 987-6543'") != null);
		assertEquals("Ready & waiting", StandIns.query("SELECT TextMessage FROM BOT_Text_Transaction WHERE PhoneNum = '(555) 987-6543'"));
		Map<String, String> sent = WebStandIn.TextMessages.get(before);
		// The recipient keeps its formatting, while the shop phone is sent as digits only.
		assertEquals("(555) 987-6543", sent.get("To"));
		assertEquals("Ready & waiting", sent.get("Body"));
		assertEquals("5551234567", sent.get("ShopPhone"));
	}

	@Test
	public void textMessageTheGatewayCannotBeReachedSaysSo() throws Exception {
		StandIns.execute("INSERT INTO Customer (LastName, MobilePhone) VALUES ('T34 Offline', '(555) 987-6500')");
		TextMessageActivity activity = OpenTextMessage(StandIns.query("SELECT MAX(CustID) FROM Customer WHERE LastName = 'T34 Offline'"));
		StandIns.waitFor(() -> ((EditText) activity.findViewById(R.id.TextMessagePhoneEditText)).getText().toString().equals("(555) 987-6500"));
		((EditText) activity.findViewById(R.id.TextMessageBodyEditText)).setText("Ready");
		// Refused only after the phone has loaded, so just the gateway send fails.
		Refuse("https");
		activity.findViewById(R.id.TextMessageSendImageButton).performClick();
		StandIns.waitFor(() -> "There was a problem sending the text message.".equals(ShadowToast.getTextOfLatestToast()));
		// A failed send records no transaction row.
		assertNull(StandIns.query("SELECT TextMessage FROM BOT_Text_Transaction WHERE PhoneNum = '(555) 987-6500'"));
	}

	@Test
	public void textMessageWithAnEmptyFieldIsNotSent() throws Exception {
		StandIns.execute("INSERT INTO Customer (LastName) VALUES ('T34 No Mobile')");
		TextMessageActivity activity = OpenTextMessage(StandIns.query("SELECT MAX(CustID) FROM Customer WHERE LastName = 'T34 No Mobile'"));
		// A customer without a mobile number gets a warning and an empty phone field.
		StandIns.waitFor(() -> "A text message number was not found for this customer..".equals(ShadowToast.getTextOfLatestToast()));
		((EditText) activity.findViewById(R.id.TextMessageBodyEditText)).setText("Hello");
		int before = WebStandIn.TextMessages.size();
		activity.findViewById(R.id.TextMessageSendImageButton).performClick();
		// Validation happens during the click itself: the toast is checked without waiting, the
		// screen stays open and no gateway request is made.
		assertEquals("Please fill out all of the fields...", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		assertEquals(before, WebStandIn.TextMessages.size());
	}

	// Opened as the customer tab's Text Message menu item opens it
	private static TextMessageActivity OpenTextMessage(String CustID) {
		// Only the CustID extra is passed; the screen looks up the customer's number itself.
		Intent intent = new Intent().putExtra("CustID", CustID);
		return Robolectric.buildActivity(TextMessageActivity.class, intent).setup().get();
	}

	private static ProgressDialog Download() {
		// Returns the first ProgressDialog ever shown, or null when none was; only the update
		// download shows one in these tests.
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			if (shown instanceof ProgressDialog) {
				return (ProgressDialog) shown;
			}
		}
		return null;
	}

	/**
	 * Checks only the AsyncTask pool, not the looper, so callers idle the looper themselves.
	 */
	private static boolean Idle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
	}

	private static Notification[] Notifications(Activity activity) {
		// Every notification posted through the activity's notification manager.
		return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().toArray(new Notification[0]);
	}
}
