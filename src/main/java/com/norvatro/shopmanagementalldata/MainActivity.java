/*
 * Hosts the app's screens behind a navigation drawer. onCreate routes each drawer tap through
 * SelectItem and, on a fresh start, shows the screen named by the FragmentNumber extra. It then
 * runs the licence, update and tables checks and schedules a repeating broadcast to AlarmReceiver.
 * SelectItem swaps the chosen fragment into the content frame, or opens the user prompt for the
 * user row, and closes the drawer either way.
 */
package com.norvatro.shopmanagementalldata;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class MainActivity extends Activity {
	/**
	 * 60,000 ms: the first firing is one minute from now, then once every minute.
	 */
	private static final int ALARM_INTERVAL = 1000 * 60;

	private DrawerLayout MainDrawerLayout;
	private ListView DrawerList;
	private DrawerItemAdapter DrawerAdapter;
	/**
	 * SelectItem compares the tapped position with the DRAWER_MAIN_* constants, so this order has
	 * to line up with them.
	 */
	private String[] DrawerItems = new String[] {"User", "WIP", "Schedule", "Chat", "Settings"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		MainDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		DrawerList = (ListView) findViewById(R.id.left_drawer);
		DrawerAdapter = new DrawerItemAdapter(this, R.layout.listview_item_drawer, DrawerItems);
		DrawerList.setAdapter(DrawerAdapter);
		DrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SelectItem(position);
			}
		});

		// After recreation the fragment manager restores the shown fragment itself; selecting
		// again would replace it.
		if (savedInstanceState == null) {
			SelectItem(getIntent().getIntExtra("FragmentNumber", Constants.DRAWER_MAIN_WIP));
		}

		new LicenseCheck(this).PerformCheck();
		new UpdateCheck(this).PerformCheck();
		new TablesCheck(this).PerformCheck();
		SetAlarm();
	}

	@Override
	protected void onResume() {
		super.onResume();
		//The first row shows the device user, who may have changed
		DrawerAdapter.notifyDataSetChanged();
	}

	private void SelectItem(int position) {
		// Stays null for the user row and any unmatched position, so the content and the checked
		// row are left as they were.
		Fragment fragment = null;
		switch (position) {
			case Constants.DRAWER_MAIN_USER:
				new MobileUser(this).PromptForUser(false);
				break;
			case Constants.DRAWER_MAIN_WIP:
				fragment = new WIPFragment();
				break;
			case Constants.DRAWER_MAIN_SCHEDULE:
				fragment = new ScheduleFragment();
				break;
			case Constants.DRAWER_MAIN_TEAMCHAT:
				fragment = new ChatListFragment();
				break;
			case Constants.DRAWER_MAIN_SETTINGS:
				fragment = new SettingsFragment();
				break;
		}

		if (fragment != null) {
			getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
			DrawerList.setItemChecked(position, true);
		}
		MainDrawerLayout.closeDrawer(DrawerList);
	}

	private void SetAlarm() {
		// Request code 0 with the same intent yields an equal PendingIntent each time, so
		// setRepeating replaces an alarm set by an earlier onCreate instead of adding a second
		// one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, AlarmReceiver.class), 0);
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + ALARM_INTERVAL, ALARM_INTERVAL, pendingIntent);
	}
}
