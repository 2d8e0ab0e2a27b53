/*
 * Shows one work order as five swipeable pages (customer, vehicle, order, history, inspection) in
 * a ViewPager kept in step with action bar tabs. onCreate reads the order's IDs and display
 * strings from the launching intent's extras, sets the titles and font, and builds the tabs. The
 * Customer and Vehicle tabs appear only when their IDs are set, so the tab list can be shorter
 * than the fixed five pages. Tab selection maps a tab's text to a page index, and a page change
 * maps the index back to a tab by text. The adapter hands the stored IDs to each page's fragment
 * as arguments.
 */
package com.norvatro.shopmanagementalldata;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

public class WorkOrderActivity extends FragmentActivity implements
		ActionBar.TabListener {

	/**
	 * Set once in onCreate and read by SectionsPagerAdapter when it builds fragment arguments.
	 */
	String RepairOrderID, CustID, VehicleID, WorkOrderNumber;
	SectionsPagerAdapter mSectionsPagerAdapter;
	ViewPager mViewPager;
	Activity activity;
	String LockedByComputer="";

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_workorder);
		this.activity = this; 

		
		// The extras are expected to carry RepairOrderID, CustID, VehicleID, WorkOrder, Type,
		// Customer and Vehicle.
		final Bundle bundle = this.getIntent().getExtras();
		this.RepairOrderID = bundle.getString("RepairOrderID");
		this.CustID = bundle.getString("CustID");
		this.VehicleID = bundle.getString("VehicleID");
		this.WorkOrderNumber = bundle.getString("WorkOrder");
		// For example, Type "RO" and WorkOrder "1042" give the title "RO# 1042".
		this.setTitle(bundle.getString("Type") + "# "
				+ bundle.getString("WorkOrder"));

		TextView TitleTextView = (TextView) this
				.findViewById(R.id.TitleTextView);
		TitleTextView.setText(bundle.getString("Customer").toUpperCase()
				+ "    " + bundle.getString("Vehicle").toUpperCase());
		// A TextView scrolls a marquee only while selected or focused, so this lets a long
		// customer-and-vehicle line scroll if the layout asks for marquee ellipsizing.
		TitleTextView.setSelected(true);

		TextView CustomerTextView = (TextView) this
				.findViewById(R.id.CustomerTextView);
		TextView VehicleTextView = (TextView) this
				.findViewById(R.id.VehicleTextView);

		CustomerTextView.setText(bundle.getString("Customer").toUpperCase());
		VehicleTextView.setText(bundle.getString("Vehicle").toUpperCase());

		// Set up the action bar.
		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		
		 Typeface font = Typeface.createFromAsset( getAssets(), "fonts/roboto-light.ttf" ); 
		 // Applies the font to the views under the content area only, which is why the action bar
		 // title gets its own span below.
		 Utilities.applyFonts(this.findViewById(android.R.id.content), font);
		 
		SpannableString s = new SpannableString(this.getTitle());
		s.setSpan(new TypeFaceSpan(font), 0, s.length(),
		        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Update the action bar title with the TypefaceSpan instance
		actionBar.setTitle(s);

		ActionBar.Tab tabCustomer = actionBar.newTab().setText("CUSTOMER")
				.setTabListener(this);
		ActionBar.Tab tabVehicle = actionBar.newTab().setText("VEHICLE")
				.setTabListener(this);
		ActionBar.Tab tabOrder = actionBar.newTab().setText("ORDER")
				.setTabListener(this);
		ActionBar.Tab tabHistory = actionBar.newTab().setText("HISTORY")
				.setTabListener(this);
		ActionBar.Tab tabInspection = actionBar.newTab().setText("INSPECTION")
				.setTabListener(this);

		// An ID of "0" or "" means there is no record, so no tab is added, but its page still
		// exists in the pager.
		if (!CustID.equals("0") && !CustID.equals("")) {
			actionBar.addTab(tabCustomer, false);
		}
		if (!VehicleID.equals("0") && !VehicleID.equals("")) {
			actionBar.addTab(tabVehicle, false);
		}

		// Passing true makes ORDER the tab chosen at start.
		actionBar.addTab(tabOrder, true);
		actionBar.addTab(tabHistory, false);
		actionBar.addTab(tabInspection, false);

		// Create the adapter that will return a fragment for each section
		// of the activity.
		mSectionsPagerAdapter = new SectionsPagerAdapter(
				getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);

		mViewPager
				.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						// An absent Customer or Vehicle tab shifts the tabs: select the page's tab by its text
						String[] Titles = { "CUSTOMER", "VEHICLE", "ORDER", "HISTORY", "INSPECTION" };
						// For example, with CustID "0" the tabs are VEHICLE, ORDER, HISTORY and
						// INSPECTION, so page 2 matches "ORDER" at tab index 1. Page 0 then
						// matches no tab and the selection stays as it was. startsWith also lets a
						// "VEHICLE*" label match.
						for (int i = 0; i < actionBar.getTabCount(); i++) {
							if (actionBar.getTabAt(i).getText().toString().startsWith(Titles[position])) {
								actionBar.setSelectedNavigationItem(i);
							}
						}
					}
				});

		// Tab mode is switched on only after mViewPager is assigned, because selecting a tab runs
		// onTabSelected, which uses mViewPager.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

		// Page indices are fixed whatever tabs exist. Text that matches no case falls back to page
		// 0.
		int SelectedVal = 0;

		if (tab.getText().equals("CUSTOMER")) {
			SelectedVal = 0;
		} else if (tab.getText().equals("VEHICLE")
				|| tab.getText().equals("VEHICLE*")) {
			SelectedVal = 1;
		} else if (tab.getText().equals("ORDER")) {
			SelectedVal = 2;
		} else if (tab.getText().equals("HISTORY")) {
			SelectedVal = 3;
		} else if (tab.getText().equals("INSPECTION")) {
			SelectedVal = 4;
		}

		mViewPager.setCurrentItem(SelectedVal);

	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}

	/**
	 * Always serves five pages. FragmentPagerAdapter calls getItem only when it has no fragment
	 * for a position yet, so arguments reflect the IDs at that moment.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {

			// This plain Fragment is returned only for a position outside 0 to 4, which getCount
			// rules out.
			Fragment fragment = new Fragment();
			Bundle data = new Bundle();
			switch (position) {

			case 0:
				fragment = new CustomerFragment();
				data.putString("CustID", CustID);
				fragment.setArguments(data);
				break;

			case 1:
				fragment = new VehicleFragment();
				data.putString("VehicleID", VehicleID);
				fragment.setArguments(data);
				break;

			case 2:
				fragment = new OrderFragment();
				data.putString("RepairOrderID", RepairOrderID);
				data.putString("VehicleID", VehicleID);
				fragment.setArguments(data);
				break;

			case 3:
				fragment = new HistoryFragment();
				data.putString("VehicleID", VehicleID);
				fragment.setArguments(data);
				break;

			case 4:
				fragment = new InspectionFragment();
				data.putString("RepairOrderID", RepairOrderID);
				data.putString("WorkOrderNumber", WorkOrderNumber);
				data.putString("CustID", CustID);
				data.putString("VehicleID", VehicleID);
				fragment.setArguments(data);
				break;

			}

			return fragment;

		}

		@Override
		public int getCount() {
			// Show 5 total pages.
			return 5;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The first four titles come from string resources and the fifth is a literal. Any
			// other position gives null.
			switch (position) {
			case 0:
				return getString(R.string.title_section1);
			case 1:
				return getString(R.string.title_section2);
			case 2:
				return getString(R.string.title_section3);
			case 3:
				return getString(R.string.title_section4);
			case 4:
				return "Inspection";
			}
			return null;
		}
	}


	@Override
	public void onResume() { // After a pause OR at startup
		super.onResume();

		// Reapplied on every resume so the soft keyboard stays hidden when returning to the
		// screen.
		this.getWindow().setSoftInputMode(
		WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button

		case android.R.id.home:
			// Up acts like Back, returning to whatever screen is below on the back stack. The
			// result still comes from the superclass call.
			this.onBackPressed();
			break;

		default:
			break;

		}
		return super.onOptionsItemSelected(item);
	}

	
	
	/**
	 * A dummy fragment representing a section of the app.
	 */
	public static class DummySectionFragment extends Fragment {

		public DummySectionFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// attachToRoot is false, so the container only supplies layout parameters and the
			// fragment manager adds the view itself.
			View rootView = inflater.inflate(
					R.layout.fragment_work_order_dummy, container, false);
			return rootView;
		}
	}

}
