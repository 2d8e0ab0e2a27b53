/*
 * Exercises the chat screens against the database that StandIns prepares. It covers the chat list
 * leading to a private conversation, the older team chat fragment, the refusal to send without a
 * device user, and the alarm path that posts a notification for a new team message. setUp makes
 * sure two employees with the last name Chatsix exist and keeps their IDs. setUser stores which of
 * them the app treats as the device user. Messages go straight into BOT_Mobile_TeamChat and are
 * checked both on screen and by querying the table.
 */
package com.norvatro.shopmanagementalldata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

	private Application app;
	private String me, other;

	@Before
	public void setUp() throws Exception {
		StandIns.start();
		app = RuntimeEnvironment.getApplication();
		StandIns.createAppTables();
		// query returns null when no row matches, so the two employees are inserted only once and
		// reruns on the same database reuse them.
		if (StandIns.query("SELECT EmployeeID FROM Employee WHERE LastName = 'Chatsix'") == null) {
			StandIns.execute("INSERT INTO Employee (FirstName, LastName) VALUES ('Tess', 'Chatsix'); INSERT INTO Employee (FirstName, LastName) VALUES ('Omar', 'Chatsix')");
		}
		// IDs are kept as strings and joined straight into the SQL of the tests.
		me = StandIns.query("SELECT EmployeeID FROM Employee WHERE FirstName = 'Tess' AND LastName = 'Chatsix'");
		other = StandIns.query("SELECT EmployeeID FROM Employee WHERE FirstName = 'Omar' AND LastName = 'Chatsix'");
	}

	@After
	public void settle() throws Exception {
		StandIns.settle();
	}

	private void setUser(String id) {
		// commit writes synchronously, so the value is in place before the activity built next
		// reads it.
		app.getSharedPreferences("MySettings", Context.MODE_PRIVATE).edit().putString("MobileUserEmployeeID", id).commit();
	}

	private static ListView list(ChatActivity chat) throws Exception {
		ListView view = (ListView) chat.findViewById(R.id.TeamChatListView);
		// The adapter is attached later than setup returns, so this polls until it exists.
		StandIns.waitFor(() -> view.getAdapter() != null);
		return view;
	}

	private static boolean shows(ListView view, String text) {
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			if (((TeamChatItem) view.getAdapter().getItem(i)).MessageText.equals(text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void chatListOpenPrivateChatSendAndCopy() throws Exception {
		setUser(me);
		// A NULL SentToUserID marks a team message; the second row is a private message from the
		// other employee to the device user.
		StandIns.execute("INSERT INTO BOT_Mobile_TeamChat (SentFromUserID, SentToUserID, MessageText, DateSent) VALUES (" + other + ", NULL, 'team six hello', GETDATE());"
				+ "INSERT INTO BOT_Mobile_TeamChat (SentFromUserID, SentToUserID, MessageText, DateSent) VALUES (" + other + ", " + me + ", 'private six hi', GETDATE())");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("FragmentNumber", Constants.DRAWER_MAIN_TEAMCHAT)).setup().get();
		ListView chats = (ListView) main.findViewById(R.id.ChatListView);
		StandIns.waitFor(() -> chats.getAdapter() != null);
		// Row 0 must be the team chat; every later row is one other employee, never the device
		// user.
		ChatListItem team = (ChatListItem) chats.getAdapter().getItem(0);
		assertTrue(team.isTeam);
		assertEquals("team six hello", team.MessageText);
		int row = -1;
		for (int i = 1; i < chats.getAdapter().getCount(); i++) {
			ChatListItem item = (ChatListItem) chats.getAdapter().getItem(i);
			assertFalse(item.isTeam || item.EmployeeID.equals(me));
			if (item.EmployeeID.equals(other)) {
				row = i;
				assertEquals("Omar Chatsix", item.EmployeeName);
				assertEquals("private six hi", item.MessageText);
			}
		}
		// Robolectric records the activity the click starts instead of launching it, so the intent
		// is read back and the activity is built by hand.
		chats.performItemClick(null, row, row);
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(other, opened.getStringExtra("ChattingWithUserID"));

		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, opened).setup().get();
		ListView messages = list(chat);
		assertTrue(shows(messages, "private six hi"));
		// The private conversation must not mix in team messages.
		assertFalse(shows(messages, "team six hello"));
		((EditText) chat.findViewById(R.id.MessageEditText)).setText("it's six o'clock");
		chat.findViewById(R.id.SendButton).performClick();
		StandIns.waitFor(() -> shows(messages, "it's six o'clock"));
		// Each apostrophe is doubled inside the SQL literal to match the text typed.
		assertEquals(other, StandIns.query("SELECT SentToUserID FROM BOT_Mobile_TeamChat WHERE MessageText = 'it''s six o''clock' AND SentFromUserID = " + me));

		// The message just sent is expected as the last row; tapping it copies its text and shows
		// a toast.
		int last = messages.getAdapter().getCount() - 1;
		messages.performItemClick(null, last, last);
		assertEquals("it's six o'clock", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("Message copied to clipboard", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void olderTeamChatScreenListsAndSendsTeamMessages() throws Exception {
		setUser(me);
		StandIns.execute("INSERT INTO BOT_Mobile_TeamChat (SentFromUserID, SentToUserID, MessageText, DateSent) VALUES (" + other + ", NULL, 'older six team', GETDATE())");
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		TeamChatFragment fragment = new TeamChatFragment();
		// commitNow attaches the fragment at once, so its view exists on the next line.
		host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		ListView messages = (ListView) fragment.getView().findViewById(R.id.TeamChatListView);
		StandIns.waitFor(() -> messages.getAdapter() != null && shows(messages, "older six team"));
		((EditText) fragment.getView().findViewById(R.id.MessageEditText)).setText("older six reply");
		fragment.getView().findViewById(R.id.SendButton).performClick();
		StandIns.waitFor(() -> shows(messages, "older six reply"));
		// A count of exactly 1 also proves the reply was stored once and as a team message.
		assertEquals("1", StandIns.query("SELECT COUNT(*) FROM BOT_Mobile_TeamChat WHERE MessageText = 'older six reply' AND SentToUserID IS NULL AND SentFromUserID = " + me));
	}

	@Test
	public void teamChatSendWithoutDeviceUserIsRefused() throws Exception {
		setUser("");
		// ChattingWithUserID "-1" opens the team chat.
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("ChattingWithUserID", "-1").putExtra("ChattingWithName", "Team Chat")).setup().get();
		list(chat);
		((EditText) chat.findViewById(R.id.MessageEditText)).setText("six without user");
		chat.findViewById(R.id.SendButton).performClick();
		assertEquals("You must assign a user to this device before sending a Team Chat...", ShadowToast.getTextOfLatestToast());
		// Gives any background insert time to land before checking that no row was written.
		Thread.sleep(300);
		assertNull(StandIns.query("SELECT TeamChatID FROM BOT_Mobile_TeamChat WHERE MessageText = 'six without user'"));
	}

	@Test
	public void alarmNotifiesOfNewTeamMessageOnce() throws Exception {
		setUser(me);
		// ISNULL turns an empty table's MAX into 0; storing it as LastTeamChatID leaves only the
		// message inserted below as new.
		int lastId = Integer.parseInt(StandIns.query("SELECT ISNULL(MAX(TeamChatID), 0) FROM BOT_Mobile_TeamChat"));
		app.getSharedPreferences("MySettings", Context.MODE_PRIVATE).edit().putInt("LastTeamChatID", lastId).commit();
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("ChattingWithUserID", "-1").putExtra("ChattingWithName", "Team Chat")).setup().get();
		ListView messages = list(chat);
		StandIns.execute("INSERT INTO BOT_Mobile_TeamChat (SentFromUserID, SentToUserID, MessageText, DateSent) VALUES (" + other + ", NULL, 'six from elsewhere', GETDATE())");
		String newId = StandIns.query("SELECT MAX(TeamChatID) FROM BOT_Mobile_TeamChat");

		// onReceive only starts AlarmIntentService; Robolectric records that start, so the service
		// is built and its onHandleIntent is called on the test thread.
		new AlarmReceiver().onReceive(app, new Intent());
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(AlarmIntentService.class.getName(), started.getComponent().getClassName());
		AlarmIntentService service = Robolectric.buildService(AlarmIntentService.class, started).create().get();
		service.onHandleIntent(started);

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly one notification is posted, titled with the sender and opening MainActivity on
		// the team chat screen; LastTeamChatID then moves to the new message's ID.
		assertEquals(1, shadowOf(manager).size());
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Omar Chatsix", notification.extras.getString(Notification.EXTRA_TITLE));
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(Constants.DRAWER_MAIN_TEAMCHAT, open.getIntExtra("FragmentNumber", 0));
		assertEquals(Integer.parseInt(newId), app.getSharedPreferences("MySettings", Context.MODE_PRIVATE).getInt("LastTeamChatID", 0));
		StandIns.waitFor(() -> shows(messages, "six from elsewhere"));

		// no newer message: nothing more is posted
		manager.cancelAll();
		// With LastTeamChatID now at the newest message, a second run finds nothing newer and
		// posts nothing.
		service.onHandleIntent(started);
		assertEquals(0, shadowOf(manager).size());
	}
}
