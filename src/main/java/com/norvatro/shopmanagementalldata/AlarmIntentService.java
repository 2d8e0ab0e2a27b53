/*
 * Checks the database for the newest team chat message, queried with the employee ID stored in
 * preferences. When that message's ID is higher than the one last saved in preferences, it saves
 * the new ID, posts a notification that opens MainActivity on the team chat drawer entry, and
 * broadcasts BROADCAST_NEW_TEAM_CHAT so that open chat screens reload. AlarmReceiver starts it.
 * The stored "LastTeamChatID" is the only state kept between runs.
 */
package com.norvatro.shopmanagementalldata;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;

import java.sql.ResultSet;

public class AlarmIntentService extends IntentService {

	/**
	 * ChatActivity and ChatListFragment register receivers for this action string.
	 */
	public static final String BROADCAST_NEW_TEAM_CHAT = "com.norvatro.shopmanagement.broadcast.teamchat";
	
	public AlarmIntentService(){
		// IntentService takes a worker thread name, and an empty one is passed here.
		super("");
	}

	Intent intent;

	@Override
	protected void onHandleIntent(Intent incomingIntent) {

		Context context = getBaseContext();
		if(context != null){

			SharedPreferences settings = context.getSharedPreferences("MySettings", Context.MODE_PRIVATE);
			// The default of 0 means that on the first run any positive message ID counts as new.
			int LastSavedTeamChatID = settings.getInt("LastTeamChatID", 0);

			SQLConnection sql = new SQLConnection(context);
			// The employee ID defaults to "0" when no user has been assigned to the device.
			ResultSet results = sql.Fill(String.format(context.getString(R.string.sql_select_team_chat_last_message), settings.getString("MobileUserEmployeeID", "0")));
			try{
				// Only the first row is read, and an empty result means there is nothing to
				// notify.
				if(results.next()){

					int LastDatabaseTeamChatID = results.getInt("TeamChatID");
					// Example: stored 40, database 42, so 42 is saved and a notification is shown.
					// An equal or lower ID does nothing, so repeated alarms don't notify twice.
					if(LastDatabaseTeamChatID > LastSavedTeamChatID){

						SharedPreferences.Editor prefEditor = settings.edit();
						prefEditor.putInt("LastTeamChatID", LastDatabaseTeamChatID);
						// The ID is saved before the notification is built, so a later exception
						// still won't repeat this message. A synchronous commit is acceptable
						// because onHandleIntent runs off the main thread.
						prefEditor.commit();

						String NotifyTitle = "New Team Chat Message";
						// The title falls back to a generic one when the sender name is empty.
						if(!results.getString("SentFromUserName").equals("")){
							NotifyTitle = results.getString("SentFromUserName");
						}

						Intent notificationIntent = new Intent(context, MainActivity.class);
						// The team chat drawer constant is passed under the "FragmentNumber"
						// extra.
						notificationIntent.putExtra("FragmentNumber", Constants.DRAWER_MAIN_TEAMCHAT);

						NotificationCompat.BigTextStyle bigstyle = new NotificationCompat.BigTextStyle();
						bigstyle.bigText(results.getString("MessageText"));

						NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
						.setSmallIcon(R.drawable.ic_launcher)
						.setContentTitle(NotifyTitle)
						.setAutoCancel(true)
						.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
						.setStyle(bigstyle)
						.setPriority(Notification.PRIORITY_MAX)
						.setLights(Color.GREEN, 300, 100)
						.setContentText(results.getString("MessageText"));

						// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and
						// refreshes its extras.
						PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						builder.setContentIntent(contentIntent);

						NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
						// The fixed notification ID 0 makes a newer message replace the previous
						// notification instead of stacking.
						manager.notify(0, builder.build());
						
						intent = new Intent(BROADCAST_NEW_TEAM_CHAT);
						sendBroadcast(intent);

					}
				}
			}catch (Exception ex){
			}

		}
	}

}
