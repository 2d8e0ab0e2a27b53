/*
 * Lets the user find an existing customer or vehicle, or create new ones, and hands the chosen
 * customer and vehicle IDs back to the activity that started it. The spinner's search type and the
 * text box, or a VIN scanned with ZBarScannerActivity, pick one of three SQL string resources;
 * SearchTask runs that query on a background thread and fills the list. Tapping a row copies its
 * IDs into the shared StartOrder object, which StartOrder() returns as the activity result. The
 * insert tasks fill the same object from newly created database rows before returning it.
 * SelectedIndex controls which menu items show, and every new search or type change resets it.
 */
package com.norvatro.shopmanagementalldata;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dm.zbar.android.scanner.ZBarScannerActivity;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class StartOrderSearchActivity extends Activity {

	/**
	 * StartOrderSearchItemList backs the list view and its click handler; SearchTask builds the
	 * Temp list on its worker thread, and onPostExecute swaps it in on the UI thread.
	 */
	ListView StartOrderSearchListView;
	List<StartOrderSearchItem> StartOrderSearchItemList;
	List<StartOrderSearchItem> StartOrderSearchItemListTemp;

	Activity activity;
	/**
	 * Position of the tapped row, or -1 when nothing is selected; onPrepareOptionsMenu reads it to
	 * show or hide the new-vehicle action.
	 */
	int SelectedIndex = -1;
	/**
	 * IDs and labels that StartOrder() returns; a row tap, a single VIN match or one of the insert
	 * tasks fills it, and otherwise its fields stay empty strings.
	 */
	StartOrderItem StartOrder = new StartOrderItem();

	EditText SearchEditText;
	Spinner SearchSpinner;
	ImageButton SearchButton;
	Button ScanVinButton;
	Button StartOrderButton;
	
	/**
	 * Built by PerformSearch and read by SearchTask on its background thread; it stays empty when
	 * the selected type matches none of the three options.
	 */
	String SearchSQL;

	// spinner options
	final String SEARCH_OPTION_VIN = "Search By VIN";
	/**
	 * All three are compared with the spinner's selected text, so the spinner entries must match
	 * them exactly; if none matches, PerformSearch builds no query.
	 */
	final String SEARCH_OPTION_LICENSE = "Search By License";
	final String SEARCH_OPTION_CUSTOMER_NAME = "Search By Customer Name";
	
	/**
	 * Applies the Roboto Light asset font to the layout and the action bar title, wires the
	 * listeners and then restores the last search type. LoadSelection runs last because it reads
	 * the activity field set just before it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start_order_search);

		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/roboto-light.ttf");
		Utilities.applyFonts(findViewById(android.R.id.content), font);
		
		// The title is wrapped in a span so the action bar shows it in the same font as the
		// layout.
		SpannableString s = new SpannableString(getTitle());
		s.setSpan(new TypeFaceSpan(font), 0, s.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		getActionBar().setTitle(s);

		SearchEditText = (EditText) findViewById(R.id.StartOrderSearchEditText);
		SearchSpinner = (Spinner) findViewById(R.id.StartOrderSearchSpinner);
		SearchButton = (ImageButton) findViewById(R.id.StartOrderSearchButton);
		ScanVinButton = (Button) findViewById(R.id.StartOrderScanVINButton);
		StartOrderButton = (Button) findViewById(R.id.StartOrderStartButton);

		StartOrderSearchListView = (ListView) findViewById(R.id.StartOrderSearchListView);

		SearchEditText.setOnEditorActionListener(new EditAction());
		SearchSpinner.setOnItemSelectedListener(new SpinnerSelection());

		ScanVinButton.setOnClickListener(new ButtonClick());
		StartOrderButton.setOnClickListener(new ButtonClick());
		SearchButton.setOnClickListener(new ButtonClick());

		activity = this;
		getActionBar().setDisplayHomeAsUpEnabled(true);

		LoadSelection();
	}

	/**
	 * Home acts as back, and the two "new" actions insert database rows before returning an order;
	 * returning true marks every item as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.action_start_order_new_vehicle:
			NewVehicle();
			break;
		case R.id.action_start_order_new_customer:
			NewCustomerVehicle();
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// new vehicle is only offered once a search result is selected
		if(SelectedIndex == -1){
			menu.findItem(R.id.action_start_order_new_vehicle).setVisible(false);
		} else {
			menu.findItem(R.id.action_start_order_new_vehicle).setVisible(true);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.start_order, menu);
		return true;
	}

	/**
	 * Request code 0 is the ZBar scanner launched by the scan button. Its SCAN_RESULT text is
	 * passed through Utilities.ValidateVIN, put in the search box and searched at once, so a
	 * single match can finish the activity without a tap.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 0:
				String VinResult = data.getStringExtra("SCAN_RESULT");
				VinResult = Utilities.ValidateVIN(VinResult);
				SearchEditText.setText(VinResult);
				PerformSearch();
				break;
			}
		}
	}

	/**
	 * Clears the old results, then formats the query for the selected type with the escaped text
	 * as its argument and runs SearchTask on the shared thread pool. Empty text stops after the
	 * reset, so the search type is not saved either. The two-string array only supplies
	 * SearchTask's return value.
	 */
	private void PerformSearch() {
		ResetSearch();
		
		SearchSQL = "";
		String SearchType = SearchSpinner.getSelectedItem().toString();

		String SearchText = SearchEditText.getText().toString();
		// user did not enter text. use can not search for "nothing" that doesn't make any sense
		if(!SearchText.equals("")){
			// escape quotes so the text stays inside the SQL string literal
			String EscapedText = SearchText.replace("'", "''");
			// determine search sql
			if (SearchType.equals(SEARCH_OPTION_CUSTOMER_NAME)) {
				SearchSQL = String.format(getResources().getString(R.string.sql_select_search_by_cust_name), EscapedText);
			} else if (SearchType.equals(SEARCH_OPTION_LICENSE)) {
				SearchSQL = String.format(getResources().getString(R.string.sql_select_search_by_license), EscapedText);
			} else if (SearchType.equals(SEARCH_OPTION_VIN)) {
				SearchSQL = String.format(getResources().getString(R.string.sql_select_search_by_vin), EscapedText);
			}
			
			if(!SearchSQL.equals("")){
				SearchTask task = new SearchTask();
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "", "" });
			}
			
			// save selection to shared preferences
			SaveSelection();
		}
	}

	/**
	 * Drops the adapter, disables the start button and rebuilds the options menu, so the
	 * new-vehicle action stays hidden until a new row is tapped.
	 */
	private void ResetSearch() {
		SelectedIndex = -1;
		StartOrderSearchListView.setAdapter(null);
		StartOrderButton.setEnabled(false);
		invalidateOptionsMenu();
	}

	/**
	 * Returns StartOrder's customer ID, vehicle ID, customer name and YMM to the caller as extras,
	 * with YMM under the key Vehicle, and closes the screen.
	 */
	private void StartOrder() {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("CustID", StartOrder.CustID);
		returnIntent.putExtra("VehicleID", StartOrder.VehicleID);
		returnIntent.putExtra("Customer", StartOrder.Customer);
		returnIntent.putExtra("Vehicle", StartOrder.YMM);
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	/**
	 * Restores the spinner to the saved search type and falls back to customer-name search. Any
	 * exception, such as a spinner whose adapter is not an ArrayAdapter, leaves the current
	 * selection unchanged.
	 */
	private void LoadSelection() {
		try {
			SharedPreferences settings = this.activity.getSharedPreferences("MySettings", Activity.MODE_PRIVATE);
			ArrayAdapter SearchSelectionAdapter = (ArrayAdapter) SearchSpinner.getAdapter();
			SearchSpinner.setSelection(SearchSelectionAdapter.getPosition(settings.getString("SearchSelection", SEARCH_OPTION_CUSTOMER_NAME)));
		} catch (Exception e) {

		}
	}
	
	/**
	 * Stores the spinner text under SearchSelection in MySettings, the same key LoadSelection
	 * reads; commit writes it before returning.
	 */
	private void SaveSelection() {
		SharedPreferences settings = this.activity.getSharedPreferences("MySettings", Activity.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = settings.edit();
		prefEditor.putString("SearchSelection", SearchSpinner.getSelectedItem().toString());
		prefEditor.commit();
	}
	
	private void NewCustomerVehicle(){
		// insert new customer and vehicle in to database, then start order
		InsertCustomerVehicleTask task = new InsertCustomerVehicleTask();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "", "" });
		// The insert finishes on its own thread; the mobile action is reported right away, not
		// after the insert.
		URLExecute action = new URLExecute(activity);
		action.MobileAction(URLExecute.MOBILE_ACTION_NEW_CUSTOMER);
	}
	
	/**
	 * The insert uses the CustID copied from the tapped row, which is why the menu item shows only
	 * once a row is selected.
	 */
	private void NewVehicle(){
		// insert new vehicle in to database, then start order
		InsertVehicleTask task = new InsertVehicleTask();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "", "" });
		URLExecute action = new URLExecute(activity);
		action.MobileAction(URLExecute.MOBILE_ACTION_NEW_VEHICLE);
	}
	
	/**
	 * Formats the vehicle insert with StartOrder.CustID, reads the new VehicleID from the first
	 * returned row and labels the vehicle NEW VEHICLE. An exception returns null, which
	 * onPostExecute turns into a toast; any other result starts the order.
	 */
	private class InsertVehicleTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... param) {
			try {
				SQLConnection sql = new SQLConnection(activity);
				String selSQL = getResources().getString(R.string.sql_insert_vehicle);
				ResultSet results = sql.Fill(String.format(selSQL, StartOrder.CustID));
				if(results.next()){
					StartOrder.VehicleID = results.getString("VehicleID");
					StartOrder.YMM = "NEW VEHICLE";
				}
			} catch (Exception e) {
				return null;
			}
			return "";
		}
	
		@Override
		protected void onPostExecute(String result) {
			if (result != null)
				StartOrder();
			else
				Toast.makeText(activity, "There was a problem adding the vehicle.", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * The customer-and-vehicle insert takes no format arguments; both new IDs come from the first
	 * returned row.
	 */
	private class InsertCustomerVehicleTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... param) {
			try {
				SQLConnection sql = new SQLConnection(activity);
				String selSQL = getResources().getString(R.string.sql_insert_customer_vehicle);
				ResultSet results = sql.Fill(selSQL);
				if(results.next()){
					StartOrder.CustID = results.getString("CustID");
					StartOrder.VehicleID = results.getString("VehicleID");
					StartOrder.Customer = "NEW CUSTOMER";
					StartOrder.YMM = "NEW VEHICLE";
				}
			} catch (Exception e) {
				return null;
			}
			return "";
		}
	
		@Override
		protected void onPostExecute(String result) {
			if (result != null)
				StartOrder();
			else
				Toast.makeText(activity, "There was a problem adding the customer.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Only the keyboard's search action is handled: it toggles the soft keyboard and searches.
	 * Other actions return false, so their default handling still runs.
	 */
	class EditAction implements EditText.OnEditorActionListener {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean ret = false;
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				InputMethodManager inputManager = (InputMethodManager) getBaseContext()
						.getSystemService(
								Context.INPUT_METHOD_SERVICE);
				inputManager.toggleSoftInput(0, 0);
				PerformSearch();
				ret = true;
			}
			return ret;
		}
	}

	/**
	 * Shows the scan button only for VIN search and clears the results, so rows found under one
	 * search type never stay listed under another.
	 */
	class SpinnerSelection implements OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> arg0, View v, int position,
				long id) {
			if (SearchSpinner.getSelectedItem().toString().equals(SEARCH_OPTION_VIN)) {
				ScanVinButton.setVisibility(View.VISIBLE);
			} else {
				ScanVinButton.setVisibility(View.GONE);
			}
			ResetSearch();
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}
	}

	/**
	 * One listener serves all three buttons, which it tells apart by view identity. The scan
	 * button clears results before it opens the scanner with request code 0, the code
	 * onActivityResult checks.
	 */
	class ButtonClick implements OnClickListener {
		@Override
		public void onClick(View v) {
			if (v == ScanVinButton) {
				ResetSearch();
				Intent intent = new Intent(activity,
						ZBarScannerActivity.class);
				startActivityForResult(intent, 0);
				URLExecute action = new URLExecute(activity);
				action.MobileAction(URLExecute.MOBILE_ACTION_NEW_VIN_SCAN);
			} else if (v == SearchButton) {
				PerformSearch();
			} else if (v == StartOrderButton) {
				StartOrder();
				URLExecute action = new URLExecute(activity);
				action.MobileAction(URLExecute.MOBILE_ACTION_NEW_ESTIMATE);
			}
		}
	}

	/**
	 * Runs SearchSQL on a worker thread and collects each row's seven columns into a fresh temp
	 * list. A query or read error ends the loop and keeps the rows read so far. The return value
	 * is param[1] from PerformSearch, and onPostExecute does not use it.
	 */
	private class SearchTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... param) {
			StartOrderSearchItemListTemp = new ArrayList<StartOrderSearchItem>();
			try {
				SQLConnection sql = new SQLConnection(getApplication());
				ResultSet results = sql.Fill(SearchSQL);
				while (results.next()) {
					StartOrderSearchItem item = new StartOrderSearchItem();
					item.CustID = results.getString("CustID");
					item.VehicleID = results.getString("VehicleID");
					item.CustomerName = results.getString("CustomerName");
					item.Address = results.getString("Address");
					item.YMM = results.getString("YMM");
					item.License = results.getString("License");
					item.Vin = results.getString("Vin");

					StartOrderSearchItemListTemp.add(item);
				}
			} catch (Exception e) {
			}
			String ReturnVal = param[1];
			return ReturnVal;
		}

		@Override
		protected void onPostExecute(String result) {
			// Publishes the temp list on the UI thread and gives the adapter an array holding the
			// same item objects, so list positions match StartOrderSearchItemList.
			if (StartOrderSearchItemListTemp != null) {
				StartOrderSearchItemList = StartOrderSearchItemListTemp;
				StartOrderSearchItemAdapter adapter = new StartOrderSearchItemAdapter(
						activity, R.layout.listview_item_start_order_search,
						StartOrderSearchItemList
								.toArray(new StartOrderSearchItem[StartOrderSearchItemList
										.size()]));
				StartOrderSearchListView.setAdapter(adapter);
				StartOrderSearchListView.setClickable(true);
				StartOrderSearchListView
						.setOnItemClickListener(new OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								// Ignores a tap beyond the current list; with 3 rows, only
								// positions 0 to 2 pass.
								if (StartOrderSearchItemList.size() - 1 >= position) {
									SelectedIndex = position;
									invalidateOptionsMenu();
									StartOrder.CustID = StartOrderSearchItemList.get(SelectedIndex).CustID;
									StartOrder.VehicleID = StartOrderSearchItemList.get(SelectedIndex).VehicleID;
									StartOrder.Customer = StartOrderSearchItemList.get(SelectedIndex).CustomerName;
									StartOrder.YMM = StartOrderSearchItemList.get(SelectedIndex).YMM;
									view.setSelected(true);
									// a customer row without a vehicle cannot start an order
									if (!StartOrderSearchItemList.get(position).VehicleID
											.equals("0"))
										StartOrderButton.setEnabled(true);
									else
										StartOrderButton.setEnabled(false);
								}
							}
						});

				// A VIN search with exactly one result starts the order at once, for example right
				// after a scan; with zero or several rows the user must tap one.
				if (StartOrderSearchItemList.size() == 1 && SearchSpinner.getSelectedItem().toString().equals(SEARCH_OPTION_VIN)) {
					StartOrder.CustID = StartOrderSearchItemList
							.get(0).CustID;
					StartOrder.VehicleID = StartOrderSearchItemList
							.get(0).VehicleID;
					StartOrder.Customer = StartOrderSearchItemList
							.get(0).CustomerName;
					StartOrder.YMM = StartOrderSearchItemList
							.get(0).YMM;
					StartOrder();
				}
			}
		}
	}

	/**
	 * Caller-facing result values; anything never filled reaches the caller as an empty string.
	 */
	private class StartOrderItem {
		String CustID = "";
		String VehicleID = "";
		String Customer = "";
		String YMM = "";
	}
}
