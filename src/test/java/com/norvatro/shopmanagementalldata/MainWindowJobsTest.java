/*
 * Robolectric tests that drive the main window's jobs against a database: the device-user prompt,
 * the settings page, the WIP list, the new-order search and the schedule. Each test seeds rows
 * with SQL through StandIns and the Id, Order and Appointment helpers, then opens MainActivity on
 * a drawer page. It hands background results to StandIns.waitFor before asserting. Started
 * activities are read off the shadow's queue by Started and Next, which consume the intents they
 * pass over. Scanner runs and date picks are played by Scan and Pick.
 */
package com.norvatro.shopmanagementalldata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dm.zbar.android.scanner.ZBarScannerActivity;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** The main window's jobs: device user, settings, WIP, new order, schedule. */
@RunWith(RobolectricTestRunner.class)
public class MainWindowJobsTest {

	@Before
	public void setUp() throws Exception {
		StandIns.start();
		StandIns.createAppTables();
	}

	@After
	public void settle() throws Exception {
		StandIns.settle();
	}

	@Test
	public void deviceUserIsPromptedAtFirstStartAndPickedFromTheDrawer() throws Exception {
		// the first start on a database that has only the shop's tables: the app makes its own, then asks
		StandIns.resetDatabase();
		// Id returns the new employee's identity as text; the OK button later must store that same
		// value under MobileUserEmployeeID.
		String id = Id("INSERT INTO Employee (FirstName, LastName) VALUES ('Tess', 'Fivewright')");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		// The first Next consumes the prompt started at first start; without it the next Next
		// would return that intent instead of the one the drawer click starts.
		Next(main, MobileUserActivity.class);
		ListView drawer = main.findViewById(R.id.left_drawer);
		// Clicking the drawer item at Constants.DRAWER_MAIN_USER starts a second
		// MobileUserActivity, which is built from the intent the following Next finds.
		drawer.performItemClick(null, Constants.DRAWER_MAIN_USER, 0);
		MobileUserActivity user = Robolectric.buildActivity(MobileUserActivity.class, Next(main, MobileUserActivity.class)).setup().get();
		Spinner spinner = user.findViewById(R.id.EmployeeSpinner);
		// The employee list fills the spinner after a background load, so the adapter is null
		// until it lands.
		StandIns.waitFor(() -> spinner.getAdapter() != null);
		assertEquals("<None>", spinner.getAdapter().getItem(0));
		// IndexOf matches on toString, so the employee's spinner item must read first name, space,
		// last name.
		spinner.setSelection(IndexOf(spinner.getAdapter(), "Tess Fivewright"));
		user.findViewById(R.id.OKButton).performClick();
		assertEquals(id, Settings().getString("MobileUserEmployeeID", ""));
		// Pausing and resuming is what the test uses to make the drawer show the chosen user; the
		// name is read from the drawer's first child.
		controller.pause().resume();
		StandIns.waitFor(() -> "Tess Fivewright".equals(((TextView) drawer.getChildAt(0).findViewById(R.id.DrawerItemTextView)).getText().toString()));
	}

	@Test
	public void settingsLoadQuickSettingsFindIpStatusAndSaveOnLeave() throws Exception {
		// Two statuses with distinct descriptions, so each status picker below can be matched by
		// its text.
		StandIns.execute("INSERT INTO SM.RepairOrderStatus (StatusDescription) VALUES ('T5 Inspecting'), ('T5 Inspected')");
		// An old lube computer is stored first, so the end of the test shows the quick settings
		// value replaced it.
		Settings().edit().putString("LubeComputer", "LUBE-OLD").commit();
		MainActivity main = Open(Constants.DRAWER_MAIN_SETTINGS);
		EditText ip = main.findViewById(R.id.SettingsIPEditText), lube = main.findViewById(R.id.SettingsLubeComputerEditText);
		assertEquals("127.0.0.1", ip.getText().toString());
		assertEquals("LUBE-OLD", lube.getText().toString());
		// quick settings: the scanner reads the shop's settings code
		main.findViewById(R.id.QuickSettingsButton).performClick();
		Scan(main, "{\"IP\":\"127.0.0.2\",\"Port\":\"" + StandIns.DB_PORT + "\",\"Lube\":\"LUBE-QS\",\"KeyTag\":\"KEY-QS\",\"Report\":\"RPT-QS\"}");
		assertEquals("Your settings were added successfully.", ShadowToast.getTextOfLatestToast());
		assertEquals("127.0.0.2", ip.getText().toString());
		// find IP: the device is on a loopback subnet, the database's port is open on 127.0.0.1
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.9"));
		// The connection info goes on the WifiManager of the application context.
		shadowOf((WifiManager) main.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		main.findViewById(R.id.FindIPButton).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandIns.waitFor(() -> "Found IP Address: 127.0.0.1".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("127.0.0.1", ip.getText().toString());
		// the order status inspections set
		main.findViewById(R.id.SettingsStatusMultiPointEditText).performClick();
		// Both status pickers are titled Status, so each one is fetched right after its own field
		// is clicked.
		AlertDialog status = Dialog("Status");
		shadowOf(status).clickOnItem(IndexOf(status.getListView().getAdapter(), "T5 Inspecting"));
		main.findViewById(R.id.SettingsStatusMultiPointCompletedEditText).performClick();
		AlertDialog completed = Dialog("Status");
		shadowOf(completed).clickOnItem(IndexOf(completed.getListView().getAdapter(), "T5 Inspected"));
		// change log and image cache from the menu
		shadowOf(main).clickMenuItem(R.id.action_settings_change_log);
		// Only that a Change Log dialog shows is checked.
		Dialog("Change Log");
		shadowOf(main).clickMenuItem(R.id.action_settings_clear_image_cache);
		assertEquals("Image cache successfully cleared", ShadowToast.getTextOfLatestToast());
		((CheckBox) main.findViewById(R.id.SettingsRepairProDemandCheckBox)).setChecked(true);
		// leaving the page saves
		((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, Constants.DRAWER_MAIN_WIP, 0);
		// Clicking the WIP drawer item leaves the settings page and triggers the save; the test
		// waits on one saved value, then reads the others.
		StandIns.waitFor(() -> "T5 Inspecting".equals(Settings().getString("StatusMultiPoint", "")));
		assertEquals("T5 Inspected", Settings().getString("StatusMultiPointCompleted", ""));
		assertEquals("LUBE-QS", Settings().getString("LubeComputer", ""));
		// Report from the quick settings JSON is stored under ReportProComputer.
		assertEquals("RPT-QS", Settings().getString("ReportProComputer", ""));
		assertEquals("127.0.0.1", Settings().getString("IpAddress", ""));
		assertTrue(Settings().getBoolean("RepairProDemand", false));
	}

	@Test
	public void quickSettingsThatAreNoJsonSaySo() throws Exception {
		MainActivity main = Open(Constants.DRAWER_MAIN_SETTINGS);
		main.findViewById(R.id.QuickSettingsButton).performClick();
		// A key=value string is not JSON, so the read fails with a toast and the IP field keeps
		// 127.0.0.1.
		Scan(main, "IP=127.0.0.1");
		assertEquals("There was a problem getting the settings data.", ShadowToast.getTextOfLatestToast());
		assertEquals("127.0.0.1", ((EditText) main.findViewById(R.id.SettingsIPEditText)).getText().toString());
	}

	@Test
	public void wipFiltersSearchesWithAQuoteRefreshesAndOpensAnOrder() throws Exception {
		// The doubled quote is SQL escaping, so the stored last name is O'Fivey, and the search
		// below types it with one quote.
		String cust = Id("INSERT INTO Customer (FirstName, LastName) VALUES ('Fiona', 'O''Fivey')");
		String veh = Id("INSERT INTO Vehicle (CustID, [Year], Make, Model, License) VALUES (" + cust + ", 2015, 'Ford', 'Fivestar', 'T5WIP1')");
		String writer = Id("INSERT INTO Employee (FirstName, LastName) VALUES ('Wanda', 'Writer5')");
		// The test calls type 2 an estimate and type 3 a repair; other is a type 2 order with a
		// NULL writer, so the writer filter later drops it.
		String estimate = Order(cust, veh, 2, writer), repair = Order(cust, veh, 3, writer), other = Order(cust, veh, 2, "NULL");
		MainActivity main = Open(Constants.DRAWER_MAIN_WIP);
		ListView list = main.findViewById(R.id.WIPList);
		// The list loads in the background; seeing repair's id shows the first load has landed.
		StandIns.waitFor(() -> Orders(list).contains(repair));
		shadowOf(main).clickMenuItem(R.id.menu_main_search);
		EditText search = main.findViewById(R.id.WIPSearchEditText);
		search.setText("O'Fivey");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		StandIns.waitFor(() -> Orders(list).size() == 3);
		// All three orders belong to the searched customer, so the search returns exactly them, in
		// the order they were inserted.
		assertEquals(List.of(estimate, repair, other), Orders(list));
		// display options: sorted by type, then estimates only of one service writer
		AlertDialog options = Options(main);
		options.findViewById(R.id.SortByEditText).performClick();
		AlertDialog sort = Dialog("Sort By");
		shadowOf(sort).clickOnItem(IndexOf(sort.getListView().getAdapter(), "Type"));
		options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Sorted by type, the two type 2 orders come before the type 3 repair: estimate, other,
		// repair.
		StandIns.waitFor(() -> Orders(list).equals(List.of(estimate, other, repair)));
		options = Options(main);
		((CheckBox) options.findViewById(R.id.RepairOrdersCheckBox)).setChecked(false);
		options.findViewById(R.id.TechnicianEditText).performClick();
		AlertDialog writers = Dialog("Service Writer");
		// The writer picker opens from TechnicianEditText but is titled Service Writer; with
		// repairs unchecked and Wanda chosen, only estimate remains, since other has no writer.
		shadowOf(writers).clickOnItem(IndexOf(writers.getListView().getAdapter(), "Wanda Writer5"));
		options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandIns.waitFor(() -> Orders(list).equals(List.of(estimate)));
		// An estimate inserted after the filters are set shows only after the refresh menu item,
		// and it passes the same filters.
		String later = Order(cust, veh, 2, writer);
		shadowOf(main).clickMenuItem(R.id.menu_main_refresh);
		StandIns.waitFor(() -> Orders(list).equals(List.of(estimate, later)));
		// Row 0 is estimate, the first of the two rows.
		Tap(list, 0);
		Intent open = Next(main, WorkOrderActivity.class);
		assertEquals(estimate, open.getStringExtra("RepairOrderID"));
		// Expected extras: Type EST for a type 2 order, Customer as first and last name, and
		// Vehicle as year, make and model.
		assertEquals("EST", open.getStringExtra("Type"));
		assertEquals("Fiona O'Fivey", open.getStringExtra("Customer"));
		assertEquals("2015 Ford Fivestar", open.getStringExtra("Vehicle"));
	}

	@Test
	public void wipWarnsOfALockedOrderAndOpensOneWithoutCustomer() throws Exception {
		// A type 3 order with a NULL customer and vehicle, which must still open.
		String order = Order("NULL", "NULL", 3, "NULL");
		// The lock row names another computer, which makes a tap ask before opening.
		StandIns.execute("INSERT INTO SM.Lock (RepairOrderID, ComputerName) VALUES (" + order + ", 'FRONT-DESK')");
		MainActivity main = Open(Constants.DRAWER_MAIN_WIP);
		ListView list = main.findViewById(R.id.WIPList);
		StandIns.waitFor(() -> Orders(list).contains(order));
		Tap(list, Orders(list).indexOf(order));
		Dialog("Locked Record").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Started does not wait: right after the negative button no WorkOrderActivity may have
		// been started.
		assertNull(Started(main, WorkOrderActivity.class));
		Tap(list, Orders(list).indexOf(order));
		// A second tap asks again, and the positive button opens the order despite the lock.
		Dialog("Locked Record").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent open = Next(main, WorkOrderActivity.class);
		assertEquals(order, open.getStringExtra("RepairOrderID"));
		WorkOrderActivity window = Robolectric.buildActivity(WorkOrderActivity.class, open).setup().get();
		// The work order window opens on its ORDER tab, one of three tabs.
		assertEquals("ORDER", window.getActionBar().getSelectedTab().getText());
		assertEquals(3, window.getActionBar().getTabCount());
	}

	@Test
	public void newOrderSearchesPicksAndStartsAnEstimate() throws Exception {
		String cust = Id("INSERT INTO Customer (FirstName, LastName) VALUES ('Nora', 'Neworder5')");
		String veh = Id("INSERT INTO Vehicle (CustID, [Year], Make, Model) VALUES (" + cust + ", 2012, 'Honda', 'Fit')");
		String other = Id("INSERT INTO Customer (FirstName, LastName) VALUES ('Aldo', 'Neworder5')");
		MainActivity main = Open(Constants.DRAWER_MAIN_WIP);
		shadowOf(main).clickMenuItem(R.id.menu_main_new_order);
		// New order is started for a result, so the search activity is built from the request's
		// own intent.
		IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		StartOrderSearchActivity search = Robolectric.buildActivity(StartOrderSearchActivity.class, request.intent).setup().get();
		Spinner spinner = search.findViewById(R.id.StartOrderSearchSpinner);
		assertEquals("Search By Customer Name", spinner.getSelectedItem());
		((EditText) search.findViewById(R.id.StartOrderSearchEditText)).setText("Neworder5");
		search.findViewById(R.id.StartOrderSearchButton).performClick();
		ListView results = search.findViewById(R.id.StartOrderSearchListView);
		// Three rows are expected: both customers named Neworder5, plus Nora's one vehicle.
		StandIns.waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 3);
		// each customer's own row, then its vehicles
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < 3; i++)
			rows.add(((StartOrderSearchItem) results.getAdapter().getItem(i)).CustID + "/" + ((StartOrderSearchItem) results.getAdapter().getItem(i)).VehicleID);
		// A VehicleID of 0 marks a customer's own row; the expected order is Aldo's row, then
		// Nora's row, then Nora's vehicle row.
		assertEquals(List.of(other + "/0", cust + "/0", cust + "/" + veh), rows);
		// Row 2 is the vehicle row, and selecting it enables Start.
		Tap(results, 2);
		Button start = search.findViewById(R.id.StartOrderStartButton);
		assertTrue(start.isEnabled());
		start.performClick();
		// The search's result code and intent are handed back to the main window, which creates
		// the order and opens it.
		shadowOf(main).receiveResult(request.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		Intent open = Next(main, WorkOrderActivity.class);
		String order = open.getStringExtra("RepairOrderID");
		assertEquals("EST", open.getStringExtra("Type"));
		assertEquals("Nora Neworder5", open.getStringExtra("Customer"));
		// CONCAT puts customer, vehicle and type in one string; type 2 matches the EST the window
		// opened with.
		assertEquals(cust + "/" + veh + "/2", Query("SELECT CONCAT(CustID, '/', VehicleID, '/', ERCType) FROM ERC WHERE ERCID = " + order));
		// Starting the estimate also adds exactly one ERCTax row for it.
		assertEquals("1", Query("SELECT COUNT(*) FROM ERCTax WHERE ERCID = " + order));
		// a second estimate that fails opens no order, not the first one
		StandIns.databaseDown(true);
		shadowOf(main).clickMenuItem(R.id.menu_main_new_order);
		// The earlier search result is fed back with RESULT_OK while the database is down, so
		// creating the order fails; StandIns.settle lets that attempt finish before Started checks
		// without waiting.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
		StandIns.settle();
		assertNull(Started(main, WorkOrderActivity.class));
	}

	@Test
	public void newOrderRowWithoutVehicleCannotStartAndNewVehicleOrCustomerCan() throws Exception {
		String cust = Id("INSERT INTO Customer (FirstName, LastName) VALUES ('Vera', 'Novehicle5')");
		// Built without an intent, this search has no caller to receive its result, so only the
		// result it sets and whether it finishes are checked.
		StartOrderSearchActivity search = Robolectric.buildActivity(StartOrderSearchActivity.class).setup().get();
		((EditText) search.findViewById(R.id.StartOrderSearchEditText)).setText("Novehicle5");
		search.findViewById(R.id.StartOrderSearchButton).performClick();
		ListView results = search.findViewById(R.id.StartOrderSearchListView);
		// The only match is the customer's own row, with no vehicle.
		StandIns.waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 1);
		Tap(results, 0);
		// A row without a vehicle leaves Start disabled.
		assertFalse(search.findViewById(R.id.StartOrderStartButton).isEnabled());
		// with the database down neither is added: the search stays open and says so
		StandIns.databaseDown(true);
		shadowOf(search).clickMenuItem(R.id.action_start_order_new_vehicle);
		StandIns.waitFor(() -> ShadowToast.showedToast("There was a problem adding the vehicle."));
		shadowOf(search).clickMenuItem(R.id.action_start_order_new_customer);
		StandIns.waitFor(() -> ShadowToast.showedToast("There was a problem adding the customer."));
		// Not finishing means neither failed add returned a result.
		assertFalse(search.isFinishing());
		StandIns.databaseDown(false);
		// With the database back, new vehicle adds a vehicle for the selected row's customer and
		// finishes.
		shadowOf(search).clickMenuItem(R.id.action_start_order_new_vehicle);
		StandIns.waitFor(() -> search.isFinishing());
		Intent result = shadowOf(search).getResultIntent();
		// The new vehicle belongs to cust, the customer of the selected row.
		assertEquals(cust, Query("SELECT CustID FROM Vehicle WHERE VehicleID = " + result.getStringExtra("VehicleID")));
		assertEquals("NEW VEHICLE", result.getStringExtra("Vehicle"));

		// A fresh search with nothing selected: new customer must add both a customer and a
		// vehicle and return both ids.
		StartOrderSearchActivity again = Robolectric.buildActivity(StartOrderSearchActivity.class).setup().get();
		shadowOf(again).clickMenuItem(R.id.action_start_order_new_customer);
		StandIns.waitFor(() -> again.isFinishing());
		result = shadowOf(again).getResultIntent();
		// The join yields the last name only when the returned vehicle belongs to the returned
		// customer.
		assertEquals("NEW CUSTOMER", Query("SELECT c.LastName FROM Customer c JOIN Vehicle v ON v.CustID = c.CustID WHERE c.CustID = "
				+ result.getStringExtra("CustID") + " AND v.VehicleID = " + result.getStringExtra("VehicleID")));
	}

	@Test
	public void newOrderScansAVinAndRemembersTheSearchChoice() throws Exception {
		String cust = Id("INSERT INTO Customer (FirstName, LastName) VALUES ('Vic', 'Vinscan5')");
		// The vehicle has only a VIN, so the scan can find it by nothing else.
		String veh = Id("INSERT INTO Vehicle (CustID, VIN) VALUES (" + cust + ", '1HGCM82633A004352')");
		StartOrderSearchActivity search = Robolectric.buildActivity(StartOrderSearchActivity.class).setup().get();
		Spinner spinner = search.findViewById(R.id.StartOrderSearchSpinner);
		spinner.setSelection(IndexOf(spinner.getAdapter(), "Search By VIN"));
		// The scan button is expected to become visible only in VIN mode.
		StandIns.waitFor(() -> search.findViewById(R.id.StartOrderScanVINButton).getVisibility() == View.VISIBLE);
		search.findViewById(R.id.StartOrderScanVINButton).performClick();
		// VIN barcodes carry an extra character in front
		Scan(search, "I1hgcm82633a004352");
		// A single match ends the search at once: the activity finishes with that vehicle's id.
		StandIns.waitFor(() -> search.isFinishing());
		assertEquals(veh, shadowOf(search).getResultIntent().getStringExtra("VehicleID"));
		// A new search activity starts on the search type chosen last.
		StartOrderSearchActivity again = Robolectric.buildActivity(StartOrderSearchActivity.class).setup().get();
		assertEquals("Search By VIN", ((Spinner) again.findViewById(R.id.StartOrderSearchSpinner)).getSelectedItem());
	}

	@Test
	public void validateVinKeepsOnlyAVin() {
		assertEquals("1HGCM82633A004352", Utilities.ValidateVIN(" 1hgcm82633a004352 "));
		assertEquals("1HGCM82633A004352", Utilities.ValidateVIN("I1HGCM82633A004352"));
		assertEquals("", Utilities.ValidateVIN("1HGCM82633A00435"));
		assertEquals("", Utilities.ValidateVIN("1HGCM82633A00435O"));
		assertEquals("", Utilities.ValidateVIN(null));
	}

	@Test
	public void scheduleShowsADayCrossesMonthEndsAndConvertsAnAppointment() throws Exception {
		String cust = Id("INSERT INTO Customer (FirstName, LastName) VALUES ('Sam', 'Sched5')");
		String veh = Id("INSERT INTO Vehicle (CustID, [Year], Make, Model) VALUES (" + cust + ", 2018, 'Kia', 'Soul')");
		// Two appointments on either side of the January to February boundary; each helper call
		// returns the appointment's order id.
		String january = Appointment(cust, veh, "2031-01-31 09:00:00"), february = Appointment(cust, veh, "2031-02-01 10:30:00");
		MainActivity main = Open(Constants.DRAWER_MAIN_SCHEDULE);
		Button day = main.findViewById(R.id.ScheduleDateButton);
		ListView list = main.findViewById(R.id.ScheduleListView);
		// DatePickerDialog months start at 0, so month 0 and day 31 is 31 January 2031, shown on
		// the button as Fri 1/31/2031.
		Pick(day, 2031, 0, 31);
		// Checking day.isEnabled together with the list keeps the condition from passing on a list
		// left over from an earlier day.
		StandIns.waitFor(() -> day.isEnabled() && Orders(list).equals(List.of(january)));
		assertEquals("Fri 1/31/2031", day.getText().toString());
		// Forward from 31 January must cross into the next month, Sat 2/1/2031, and show only
		// february.
		main.findViewById(R.id.ScheduleDateForwardButton).performClick();
		StandIns.waitFor(() -> day.isEnabled() && Orders(list).equals(List.of(february)));
		assertEquals("Sat 2/1/2031", day.getText().toString());
		main.findViewById(R.id.ScheduleDateBackButton).performClick();
		StandIns.waitFor(() -> day.isEnabled() && Orders(list).equals(List.of(january)));
		Tap(list, 0);
		// Confirming the appointment opens its order as EST, and the ERC row's type must change
		// from the 1 that Appointment wrote to 2.
		Dialog("Appointment").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent open = Next(main, WorkOrderActivity.class);
		assertEquals(january, open.getStringExtra("RepairOrderID"));
		assertEquals("EST", open.getStringExtra("Type"));
		StandIns.waitFor(() -> "2".equals(Query("SELECT ERCType FROM ERC WHERE ERCID = " + january)));
	}

	@Test
	public void scheduleAppointmentWithoutVehiclePicksOneOfTheCustomers() throws Exception {
		String cust = Id("INSERT INTO Customer (FirstName, LastName) VALUES ('Nick', 'Novan5')");
		// This first vehicle's id is not kept; it only gives the customer two vehicles to choose
		// from.
		Id("INSERT INTO Vehicle (CustID, [Year], Make, Model) VALUES (" + cust + ", 2001, 'Saab', '9-3')");
		String second = Id("INSERT INTO Vehicle (CustID, [Year], Make, Model) VALUES (" + cust + ", 2005, 'Volvo', 'V70')");
		// The appointment's order has a NULL vehicle.
		String appointment = Appointment(cust, "NULL", "2030-12-31 08:00:00");
		MainActivity main = Open(Constants.DRAWER_MAIN_SCHEDULE);
		Button day = main.findViewById(R.id.ScheduleDateButton);
		ListView list = main.findViewById(R.id.ScheduleListView);
		// Month 11 is December, so this is 31 December 2030.
		Pick(day, 2030, 11, 31);
		StandIns.waitFor(() -> day.isEnabled() && Orders(list).equals(List.of(appointment)));
		Tap(list, 0);
		Dialog("Appointment").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Without a vehicle, confirming asks which of the customer's vehicles to use; the items
		// read year, make and model.
		AlertDialog vehicles = Dialog("Select Vehicle");
		shadowOf(vehicles).clickOnItem(IndexOf(vehicles.getListView().getAdapter(), "2005 Volvo V70"));
		Intent open = Next(main, WorkOrderActivity.class);
		assertEquals(second, open.getStringExtra("VehicleID"));
		// The chosen vehicle and type 2 are both written to the order.
		StandIns.waitFor(() -> (second + "/2").equals(Query("SELECT CONCAT(VehicleID, '/', ERCType) FROM ERC WHERE ERCID = " + appointment)));
	}

	/**
	 * The app's MySettings preferences, which the tests read and write directly.
	 */
	private static SharedPreferences Settings() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("MySettings", Context.MODE_PRIVATE);
	}

	/**
	 * Opens MainActivity with FragmentNumber set to the drawer page and runs setup, so the page's
	 * fragment exists on return.
	 */
	private static MainActivity Open(int page) {
		return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("FragmentNumber", page)).setup().get();
	}

	/**
	 * Any failure becomes null, so a caller's assertion or wait sees a mismatch rather than an
	 * exception.
	 */
	private static String Query(String sql) {
		try {
			return StandIns.query(sql);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The insert and a SELECT of SCOPE_IDENTITY run as one batch, so the result is the identity of
	 * the row this insert made, as text; Id on a Customer insert gives its CustID.
	 */
	private static String Id(String insert) throws Exception {
		return StandIns.query(insert + "; SELECT CAST(SCOPE_IDENTITY() AS int)");
	}

	/**
	 * The values are pasted into the SQL as they are, so cust, veh and writer may be the literal
	 * NULL; returns the new ERCID.
	 */
	private static String Order(String cust, String veh, int type, String writer) throws Exception {
		return Id("INSERT INTO ERC (CustID, VehicleID, ERCType, ServiceWriterID) VALUES (" + cust + ", " + veh + ", " + type + ", " + writer + ")");
	}

	/**
	 * Creates a type 1 order with no writer, then a 1.5 hour appointment for it at the given time.
	 * It returns the ERCID, which the schedule list is expected to report as AppointmentID.
	 */
	private static String Appointment(String cust, String veh, String when) throws Exception {
		String order = Order(cust, veh, 1, "NULL");
		StandIns.execute("INSERT INTO Appointment (ERCID, ScheduleDate, [Hours]) VALUES (" + order + ", '" + when + "', 1.5)");
		return order;
	}

	/** The ids of the orders (or appointments) the list shows. */
	private static List<String> Orders(ListView list) {
		List<String> ids = new ArrayList<>();
		// The adapter is rechecked each round, so a list without an adapter yet gives an empty
		// list. Items that are not WIPItem are cast to ScheduleItem.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			ids.add(item instanceof WIPItem ? ((WIPItem) item).RepairOrderID : ((ScheduleItem) item).AppointmentID);
		}
		return ids;
	}

	/** Picks the day in the schedule's date picker. */
	private static void Pick(Button day, int year, int month, int date) throws Exception {
		StandIns.waitFor(() -> day.isEnabled());
		day.performClick();
		// The picker is taken as the latest dialog, so no other dialog may open between the click
		// and this read.
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, date);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static AlertDialog Options(MainActivity main) throws Exception {
		// The display options dialog is recognised by its EstimatesCheckBox, so a showing dialog
		// without it, such as an earlier picker, is not returned.
		shadowOf(main).clickMenuItem(R.id.menu_main_display);
		StandIns.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.EstimatesCheckBox) != null);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Items compare by String.valueOf, so text must equal the item's toString; a missing text
	 * fails the test with an AssertionError naming it.
	 */
	private static int IndexOf(Adapter adapter, String text) {
		for (int i = 0; i < adapter.getCount(); i++)
			if (text.equals(String.valueOf(adapter.getItem(i))))
				return i;
		throw new AssertionError("no " + text);
	}

	private static void Tap(ListView list, int position) {
		// A fresh row view is built for the position and the id comes from the list, so the click
		// listener gets the arguments a real tap would give.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
	}

	/** The shown alert dialog with the title, once it shows. */
	private static AlertDialog Dialog(String title) throws Exception {
		// The one-element array lets the lambda pass the dialog out; each match overwrites it, so
		// the last showing match in the shown list is returned.
		AlertDialog[] found = new AlertDialog[1];
		StandIns.waitFor(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(((ShadowAlertDialog) shadowOf(d)).getTitle())))
					found[0] = (AlertDialog) d;
			return found[0] != null;
		});
		return found[0];
	}

	/** The next started activity of the class, null when none was started. */
	private static Intent Started(Activity activity, Class<?> cls) {
		// Pops intents off the shadow's queue until one targets the class; intents for other
		// classes are dropped on the way, and an empty queue gives null.
		for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; )
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()))
				return i;
		return null;
	}

	private static Intent Next(Activity activity, Class<?> cls) throws Exception {
		Intent[] found = new Intent[1];
		// Repeats Started through StandIns.waitFor until a matching intent appears, kept in the
		// holder for the return.
		StandIns.waitFor(() -> (found[0] = Started(activity, cls)) != null);
		return found[0];
	}

	/** Plays the scanner the activity started: the text is read, OK returns it. */
	private static void Scan(Activity activity, String text) throws Exception {
		// Takes the next for-result request and checks that it targets ZBarScannerActivity before
		// building the scanner from it.
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ZBarScannerActivity.class.getName(), request.intent.getComponent().getClassName());
		ZBarScannerActivity scanner = Robolectric.buildActivity(ZBarScannerActivity.class, request.intent).setup().get();
		// The scanner's content view is expected to hold a layout whose first child is the text
		// field and whose second is the OK control.
		LinearLayout layout = (LinearLayout) ((android.view.ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) layout.getChildAt(0)).setText(text);
		layout.getChildAt(1).performClick();
		// The scanner's result code and intent go back to the activity as the answer to its
		// request.
		shadowOf(activity).receiveResult(request.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		StandIns.waitFor(() -> true);
	}
}
