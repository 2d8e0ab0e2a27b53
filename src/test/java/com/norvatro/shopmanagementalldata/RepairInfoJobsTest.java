package com.norvatro.shopmanagementalldata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.WebStandIn;

/** Repair information (ProDemand): credentials, log in on opening, TSBs, fluids, wiring diagrams, estimators, previews. */
@RunWith(RobolectricTestRunner.class)
public class RepairInfoJobsTest {

	/**
	 * Query string the preview and tire-fitment URLs must carry for vehicle 1101. Its year,
	 * sub-model, VIN and the ids 1101 and 1111 match the AAIAVehicle row seeded in setUp, and
	 * fields the seed leaves unset stay as empty parameters.
	 */
	private static final String URI = "?year=2013&make=Ford&model=F-150&engine=&subModel=XLT&fuelType=&engineCode=&bodyStyle=&driveType=&transferCaseType="
			+ "&transmissionControlType=&transmissionCode=&odometer=&odometerUnit=mi&vin=1FTFW1ET5DFC10312&acesId=1101&acesEngineId=1111";
	/**
	 * The last choices dialog Choose picked from, kept per test so the next Choose waits for a
	 * newer dialog instead of matching this one again.
	 */
	private AlertDialog shown;

	@Before
	public void setUp() throws Exception {
		// Must run before createAppTables, because start writes the IpAddress and Port settings
		// the tables check connects with.
		StandIns.start();
		StandIns.createAppTables();
		StandIns.execute("DELETE FROM BOT_Mobile_LineItemImage WHERE LineItemID IN (SELECT LineItemID FROM ERCLineItem l JOIN Job j ON j.JobID = l.JobID WHERE j.ERCID = 1101);"
				+ "DELETE FROM ERCLineItem WHERE JobID IN (SELECT JobID FROM Job WHERE ERCID = 1101); DELETE FROM Job WHERE ERCID = 1101; DELETE FROM ERC WHERE ERCID = 1101;"
				+ "DELETE FROM Vehicle WHERE VehicleID IN (1101, 1102, 1103, 1104, 1105); DELETE FROM AAIAVehicle WHERE AAIAID IN (1101, 1103, 1104, 1105);"
				+ "INSERT INTO AAIAVehicle (AAIAID, [Year], Make, Model, SubModel, EngineConfigID) VALUES (1101, 2013, 'FORD', 'F-150', 'XLT', 1111), (1103, 2018, 'TOYOTA', 'COROLLA', 'LE', 1113),"
				+ " (1104, 2015, 'VOLKSWAGEN', 'JETTA', 'GLI', 1114), (1105, 2016, 'KIA', 'RIO', 'S', 1115);"
				+ "INSERT INTO Vehicle (VehicleID, VIN, [Year], Make, Model, AAIAID) VALUES (1101, '1FTFW1ET5DFC10312', 2013, 'FORD', 'F-150', 1101),"
				+ " (1102, '1FTFW1ET5DFC10312', 2013, 'FORD', 'F-150', NULL), (1103, '2T1BURHE0JC034461', 2018, 'TOYOTA', 'COROLLA', 1103),"
				+ " (1104, '3VW5T7AJ0FM000001', 2015, 'VOLKSWAGEN', 'JETTA', 1104), (1105, 'KNADM4A30G6000001', 2016, 'KIA', 'RIO', 1105);"
				+ "INSERT INTO ERC (ERCID, VehicleID) VALUES (1101, 1101); INSERT INTO Category (CategoryID, [Description]) SELECT 1101, 'Fluids' WHERE NOT EXISTS (SELECT 1 FROM Category WHERE CategoryID = 1101);"
				+ "INSERT INTO SharedSettings ([Key], [Value]) SELECT 'ShopPhone', '(555) 123-4567' WHERE NOT EXISTS (SELECT 1 FROM SharedSettings WHERE [Key] = 'ShopPhone')");
		// commit() writes synchronously, so the screen sees these credentials when it logs in on
		// opening. Brand 0 lets the credentials test show the radio button changing it to 1, and
		// tests needing a failed login overwrite one value after this.
		Settings().edit().putString("ProDemandUser", "shoptech").putString("ProDemandPassword", "Wrench2024").putInt("ProDemandBrand", 0).putString("MobileUserEmployeeID", "").commit();
	}

	@After
	public void settle() throws Exception {
		// Without draining the pool and looper here, a lookup started by one test could deliver
		// its result into the next test's screens.
		StandIns.settle();
	}

	/**
	 * The same preferences file StandIns.start writes the database address into, so credentials
	 * and connection settings live side by side.
	 */
	private static SharedPreferences Settings() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("MySettings", Context.MODE_PRIVATE);
	}

	/**
	 * Swallows query errors and returns null, so waitFor can poll it before the rows it looks for
	 * exist.
	 */
	private static String Query(String sql) {
		try {
			return StandIns.query(sql);
		} catch (Exception e) {
			return null;
		}
	}

	// The repair-information screen as the order tab's menu opens it
	private static ProDemandDetailsActivity Open(String VehicleID) {
		// RepairOrderID 1101 ties the screen to the order seeded in setUp, and VehicleID picks
		// which seeded vehicle is looked up.
		Intent order = new Intent().putExtra("RepairOrderID", "1101").putExtra("CustID", "0").putExtra("VehicleID", VehicleID)
				.putExtra("Customer", "Owner").putExtra("Vehicle", "Car").putExtra("WorkOrder", "1101").putExtra("Type", "RO");
		WorkOrderActivity activity = Robolectric.buildActivity(WorkOrderActivity.class, order).setup().get();
		// Selecting the menu item makes WorkOrderActivity start the repair-information screen. The
		// next line builds it from that recorded intent, so the test gets exactly the extras the
		// order screen passes on.
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(activity).getOptionsMenu().findItem(R.id.action_prodemand));
		return Robolectric.buildActivity(ProDemandDetailsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
	}

	// Waits for the choices offered after the login and picks one
	private AlertDialog Choose(String choice) throws Exception {
		// The previous dialog stays the latest until a new one is shown, so this waits for one
		// that is both non-null and different from shown.
		StandIns.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != shown && ShadowAlertDialog.getLatestAlertDialog() != null);
		shown = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = shown.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// With choice null, equals is false for every item, so Choose(null) only waits for the
			// dialog and returns it without clicking.
			if (list.getAdapter().getItem(i).equals(choice)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			}
		}
		return shown;
	}

	// The list once it shows the adapter of that kind
	private static ExpandableListView List(Activity screen, int id, Class<?> kind) throws Exception {
		// Every choice reuses the same list id, so the wait is on the adapter's class: the list
		// only holds the requested kind once that choice's data has loaded.
		ExpandableListView list = screen.findViewById(id);
		StandIns.waitFor(() -> kind.isInstance(list.getExpandableListAdapter()));
		return list;
	}

	private static String Group(ExpandableListView list, int group) {
		// Inflates a fresh group view with no convertView, so the text comes from the adapter's
		// data and not from what happens to be on screen.
		return ((TextView) list.getExpandableListAdapter().getGroupView(group, false, null, list).findViewById(R.id.DescriptionTextView)).getText().toString();
	}

	// Taps (or long presses) a child row, its group expanded
	private static void Tap(ExpandableListView list, int group, int child, boolean longPress) {
		// Children only have flat positions inside an expanded group. For example, with group 0
		// collapsed and group 1 expanded, child (1,1) sits at flat position 3, after group 0,
		// group 1 and child (1,0).
		list.expandGroup(group);
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		if (longPress) {
			// The long-press listener is called directly with a null view; the screen's handler
			// must work from the position and id alone.
			list.getOnItemLongClickListener().onItemLongClick(list, null, flat, list.getItemIdAtPosition(flat));
		} else {
			list.performItemClick(null, flat, list.getItemIdAtPosition(flat));
		}
	}

	// The preview the screen started: WebViewActivity with the URL and the session cookie
	private static void Preview(Activity screen, String url) {
		// getNextStartedActivity removes the intent, so each preview can be checked only once.
		Intent preview = shadowOf(screen).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), preview.getComponent().getClassName());
		assertEquals(url, preview.getStringExtra("URL"));
		assertTrue(preview.getStringExtra("Cookie").startsWith("session="));
	}

	private static void Toast(String text) throws Exception {
		// Matches only the latest toast, so an earlier toast with the same text does not satisfy a
		// later wait unless nothing newer replaced it.
		StandIns.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	// The order's newest line of the type: its job's title, description and the columns asked
	private static String Line(int type, String columns) {
		// The query helper keeps only the first row, and the descending LineItemID order makes
		// that the newest line of the type. The tests pass 5 for TSB and fluid lines, 1 for labor
		// and 0 for parts, and columns must start with " + " to join the T-SQL concatenation. The
		// result is null until such a line exists.
		return Query("SELECT j.Title + ' | ' + l.[Description]" + columns + " FROM Job j JOIN ERCLineItem l ON l.JobID = j.JobID WHERE j.ERCID = 1101 AND l.part_labor = " + type + " ORDER BY l.LineItemID DESC");
	}

	@Test
	public void credentialsFromSettingsAreSavedAndCancelKeepsThem() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("FragmentNumber", Constants.DRAWER_MAIN_SETTINGS)).setup().get();
		// Round one saves with OK and round two edits, then cancels. The assertion at the end of
		// the loop expects the same values both times, which proves cancelling keeps round one's
		// values.
		for (String[] entry : new String[][] { { "counter", "Secret1", "OK" }, { "other", "Secret2", "Cancel" } }) {
			main.findViewById(R.id.ProDemandCredentialsButton).performClick();
			Intent next;
			// The settings screen may start other activities first; intents are skipped until the
			// login screen's one turns up.
			do next = shadowOf(main).getNextStartedActivity(); while (!next.getComponent().getClassName().equals(ProDemandLoginActivity.class.getName()));
			ProDemandLoginActivity login = Robolectric.buildActivity(ProDemandLoginActivity.class, next).setup().get();
			EditText user = login.findViewById(R.id.UserEditText);
			// The login screen is prefilled with the saved user: the seeded user in round one, and
			// "counter" in round two after round one saved it.
			assertEquals(Settings().getString("ProDemandUser", ""), user.getText().toString());
			user.setText(entry[0]);
			((EditText) login.findViewById(R.id.PasswordEditText)).setText(entry[1]);
			login.findViewById(R.id.ShopKeyProRadioButton).performClick();
			login.findViewById(entry[2].equals("OK") ? R.id.OKButton : R.id.CancelButton).performClick();
			assertTrue(login.isFinishing());
			assertEquals(entry[2].equals("OK") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
			assertEquals("counter Secret1 1", Settings().getString("ProDemandUser", "") + " " + Settings().getString("ProDemandPassword", "") + " " + Settings().getInt("ProDemandBrand", 0));
		}
	}

	@Test
	public void openingLogsInAskingForCredentialsWhenWrongAndOffersTheChoices() throws Exception {
		// A wrong password makes the login on opening fail, which should raise the error toast and
		// request credentials.
		Settings().edit().putString("ProDemandPassword", "wrong").commit();
		ProDemandDetailsActivity screen = Open("1101");
		Toast("Your username and/or password was incorrect.");
		Intent credentials = shadowOf(screen).getNextStartedActivity();
		assertEquals(ProDemandLoginActivity.class.getName(), credentials.getComponent().getClassName());
		ProDemandLoginActivity login = Robolectric.buildActivity(ProDemandLoginActivity.class, credentials).setup().get();
		((EditText) login.findViewById(R.id.PasswordEditText)).setText("Wrench2024");
		login.findViewById(R.id.OKButton).performClick();
		// Hands the login screen's result back as if it had returned, which triggers the retry
		// that leads to the choices.
		shadowOf(screen).receiveResult(credentials, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		ListView choices = Choose(null).getListView();
		String[] names = screen.getResources().getStringArray(R.array.prodemand_selection);
		// Seven entries in the dialog; six are checked by name through the screen's index
		// constants.
		assertEquals(7, choices.getAdapter().getCount());
		assertEquals("Labor Estimator Part Estimator Fluids TSBs Tire Fitment Wiring Diagrams", names[ProDemandDetailsActivity.PRODEMAND_ESTIMATOR_LABOR] + " "
				+ names[ProDemandDetailsActivity.PRODEMAND_ESTIMATOR_PART] + " " + names[ProDemandDetailsActivity.PRODEMAND_FLUID] + " " + names[ProDemandDetailsActivity.PRODEMAND_TSB]
				+ " " + names[ProDemandDetailsActivity.PRODEMAND_TIRE_FITMENT] + " " + names[ProDemandDetailsActivity.PRODEMAND_WIRING_DIAGRAM]);
		// The password typed during the retry was saved over the wrong one.
		assertEquals("Wrench2024", Settings().getString("ProDemandPassword", ""));
	}

	@Test
	public void aVehicleWithoutDecodedVinAndCancelledCredentialsSaySo() throws Exception {
		// Vehicle 1102 has the same VIN but no AAIAVehicle link, so no repair information can be
		// found for it.
		Open("1102");
		Toast("No information was found for this vehicle.  Did you forget to decode the VIN?");
		Settings().edit().putString("ProDemandUser", "nobody").commit();
		ProDemandDetailsActivity screen = Open("1101");
		Toast("Your username and/or password was incorrect.");
		Intent credentials = shadowOf(screen).getNextStartedActivity();
		// Cancelling the credentials request closes the screen instead of retrying.
		shadowOf(screen).receiveResult(credentials, Activity.RESULT_CANCELED, null);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void tsbsFluidsAndWiringDiagramsListAddToTheOrderAndPreview() throws Exception {
		ProDemandDetailsActivity screen = Open("1101");
		Choose("TSBs");
		ExpandableListView list = List(screen, R.id.HeaderExpandableListView, ProDemandTSBListAdapter.class);
		assertEquals("Engine (2) Body (1)", Group(list, 0) + " " + Group(list, 1));
		Tap(list, 0, 0, false);
		Toast("3.5L engine ticking noise at idle was added to the work order.");
		// The job title comes from the TSB group, and the line's description appends the
		// bulletin's reference number.
		StandIns.waitFor(() -> "Engine TSB | 3.5L engine ticking noise at idle - Ref #14-0042".equals(Line(5, "")));
		Tap(list, 0, 0, true);
		// peek leaves the intent in place so Preview can consume it while the test keeps a copy to
		// open the page.
		Intent preview = shadowOf(screen).peekNextStartedActivity();
		Preview(screen, "https://www1.prodemand.com/Bulletin/Article/" + URI + "&referenceNumber=14-0042");
		assertTrue(HttpHelper.HttpGet(preview.getStringExtra("URL"), preview.getStringExtra("Cookie")).contains("Bulletin 14-0042"));
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, preview).setup().get();
		assertEquals(preview.getStringExtra("URL"), shadowOf((WebView) web.findViewById(R.id.MainWebView)).getLastLoadedUrl());
		// WebViewActivity must load the URL and install the passed cookie for it.
		assertEquals(preview.getStringExtra("Cookie"), CookieManager.getInstance().getCookie(preview.getStringExtra("URL")));

		// Tapping the title reopens the choices dialog, which is how each later section is
		// reached.
		screen.findViewById(R.id.TitleTextView).performClick();
		Choose("Fluids");
		list = List(screen, R.id.HeaderExpandableListView, ProDemandFluidListAdapter.class);
		assertEquals("Engine Oil Coolant", Group(list, 0) + " " + Group(list, 1));
		Tap(list, 0, 0, false);
		Toast("Engine Oil was added to the work order.");
		StandIns.waitFor(() -> "Engine Oil | Fluid Capacity:\nEngine Oil - Volume: 6.0 qt (5.7L) - SAE 5W-20; 3.5L, with filter - (Note: Use oil meeting WSS-M2C945-A)".equals(Line(5, "")));
		// The fluid job is filed under category 1101, the "Fluids" row setUp guarantees.
		assertEquals("Fluids", Query("SELECT c.[Description] FROM Job j JOIN Category c ON c.CategoryID = j.CategoryID WHERE j.ERCID = 1101 AND j.Title = 'Engine Oil'"));

		screen.findViewById(R.id.TitleTextView).performClick();
		Choose("Wiring Diagrams");
		ExpandableListView diagrams = List(screen, R.id.HeaderExpandableListView, ProDemandWiringDiagramHeaderListAdapter.class);
		assertEquals(3, diagrams.getExpandableListAdapter().getGroupCount());
		assertEquals("STARTING/CHARGING - Charging Circuit HORN", Group(diagrams, 1) + " " + Group(diagrams, 2));
		diagrams.expandGroup(1);
		// Diagram children load only when their group is expanded, so the tap waits until group 1
		// holds both.
		StandIns.waitFor(() -> diagrams.getExpandableListAdapter().getChildrenCount(1) == 2);
		Tap(diagrams, 1, 1, false);
		Preview(screen, "https://www1.prodemand.com/img/wd-f150-charging-2.png");
	}

	@Test
	public void estimatorsAddLaborAndPartLinesAndTireFitmentPreviews() throws Exception {
		ProDemandDetailsActivity screen = Open("1101");
		Choose("Labor Estimator");
		ExpandableListView list = List(screen, R.id.HeaderExpandableListView, ProDemandEstimatorHeaderListAdapter.class);
		assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
		Tap(list, 0, 0, false);
		// Tapping a header child shows its path and loads the labor operations into the details
		// list.
		assertEquals("Engine > Cooling System", ((TextView) screen.findViewById(R.id.DetailsTextView)).getText().toString());
		ExpandableListView labor = List(screen, R.id.DetailsExpandableListView, ProDemandEstimatorLaborListAdapter.class);
		assertEquals("Water Pump - Replace Thermostat - Replace", Group(labor, 0) + " " + Group(labor, 1));
		// both groups opened at once: each gets its own items
		labor.expandGroup(0);
		labor.expandGroup(1);
		Thread.sleep(1000);
		StandIns.waitFor(() -> labor.getExpandableListAdapter().getChildrenCount(0) == 1 && labor.getExpandableListAdapter().getChildrenCount(1) == 1);
		// Group 1's child carries its own labor time, which shows the two concurrent loads did not
		// swap or share results.
		assertEquals("1.1", ((ProDemandHelper.EstimatorLaborItem) labor.getExpandableListAdapter().getChild(1, 0)).LaborTime);
		Tap(labor, 0, 0, false);
		Toast("Water Pump was added to the work order.");
		// The labor line records what was performed and the hours, cast to text for comparison.
		StandIns.waitFor(() -> "Engine > Cooling System | Water Pump - Replace 3.5L Turbo 3.40".equals(Line(1, " + ' ' + l.Performed + ' ' + CAST(l.[Hours] AS varchar)")));

		screen.findViewById(R.id.TitleTextView).performClick();
		Choose("Part Estimator");
		// The part estimator reuses the header adapter class of the labor estimator.
		Tap(List(screen, R.id.HeaderExpandableListView, ProDemandEstimatorHeaderListAdapter.class), 0, 0, false);
		ExpandableListView parts = List(screen, R.id.DetailsExpandableListView, ProDemandEstimatorPartListAdapter.class);
		assertEquals("Water Pump Thermostat", Group(parts, 0) + " " + Group(parts, 1));
		parts.expandGroup(0);
		parts.expandGroup(1);
		Thread.sleep(1000);
		StandIns.waitFor(() -> parts.getExpandableListAdapter().getChildrenCount(0) == 1 && parts.getExpandableListAdapter().getChildrenCount(1) == 1);
		Tap(parts, 0, 0, false);
		// The line is written in the background, so the test waits for it before comparing part
		// number and price.
		StandIns.waitFor(() -> Line(0, "") != null);
		assertEquals("Engine > Cooling System | Water Pump - 3.5L Turbo BL3Z-8501-A 189.9500", Line(0, " + ' ' + l.PartNo + ' ' + CAST(l.Price AS varchar)"));
		StandIns.waitFor(() -> WebStandIn.Images.containsKey(Query("SELECT ISNULL(MAX(i.ImageUnique), '') FROM BOT_Mobile_LineItemImage i JOIN ERCLineItem l ON l.LineItemID = i.LineItemID JOIN Job j ON j.JobID = l.JobID WHERE j.ERCID = 1101")));
		Tap(parts, 0, 0, true);
		Preview(screen, "https://www1.prodemand.com/img/wp-35-turbo.png");
		Tap(parts, 1, 0, true);
		// Checked without waiting, so the no-image toast must be raised during the long press
		// itself.
		assertEquals("This part does not have an image.", ShadowToast.getTextOfLatestToast());

		screen.findViewById(R.id.TitleTextView).performClick();
		Choose("Tire Fitment");
		// Tire fitment opens a preview straight from the choice, without a list, using the
		// vehicle's query string.
		Preview(screen, "https://www1.prodemand.com/QuickAccess/GetTireFitmentData" + URI);
	}

	@Test
	public void aFailedVehicleLookupSaysSoAndOffersNoChoices() throws Exception {
		// The finally block restores the port, so later tests in the same JVM reach the database
		// again.
		StandIns.databaseDown(true);
		try {
			Robolectric.buildActivity(ProDemandDetailsActivity.class, new Intent().putExtra("RepairOrderID", "1101").putExtra("VehicleID", "1101")).setup();
			Toast("There was a problem getting the repair information for this vehicle.");
			// No choices dialog is shown once the vehicle lookup fails.
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		} finally {
			StandIns.databaseDown(false);
		}
	}

	@Test
	public void shortSubModelsReachTheVehicle() throws Exception {
		// The expected sub-model for 1104 differs in case from the seeded 'GLI', so this pins the
		// value the app sends, not the stored text.
		for (String[] vehicle : new String[][] { { "1104", "GLi" }, { "1105", "S" } }) {
			ProDemandDetailsActivity screen = Open(vehicle[0]);
			Choose("Tire Fitment");
			// The trailing "&" makes the check cover the whole parameter value, not just a prefix.
			assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra("URL").contains("&subModel=" + vehicle[1] + "&"));
		}
	}

	@Test
	public void aVehicleWithoutEstimatorsOrDiagramsSaysSoAndMaintenanceIsUnavailable() throws Exception {
		ProDemandDetailsActivity screen = Open("1103");
		for (String[] choice : new String[][] { { "Labor Estimator", "No Estimator Labor info found for this Vehicle" },
				{ "Wiring Diagrams", "No Wiring Diagrams found for this Vehicle" }, { "Maintenance", "This feature is currently unavailable" } }) {
			Choose(choice[0]);
			Toast(choice[1]);
			// Reopens the choices after each toast so the next entry can be picked from a fresh
			// dialog.
			screen.findViewById(R.id.TitleTextView).performClick();
		}
	}
}
