/*
 * Robolectric checks on how MainActivity opens. Without extras it shows WIPFragment in
 * content_frame beside a five-entry drawer. A FragmentNumber extra picks a different page to start
 * on.
 */
package com.norvatro.shopmanagementalldata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() throws Exception {
		// StandIns.start runs before each test and StandIns.settle after it.
		StandIns.start();
	}

	@After
	public void settle() throws Exception {
		StandIns.settle();
	}

	@Test
	public void opensOnWipWithTheDrawer() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		assertEquals(5, drawer.getAdapter().getCount());
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof WIPFragment);
	}

	@Test
	public void fragmentNumberThreeOpensChat() {
		// Passing DRAWER_MAIN_TEAMCHAT as FragmentNumber makes ChatListFragment the fragment in
		// content_frame instead of WIPFragment.
		Intent intent = new Intent().putExtra("FragmentNumber", Constants.DRAWER_MAIN_TEAMCHAT);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof ChatListFragment);
	}
}
