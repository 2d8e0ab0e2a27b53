/*
 * Robolectric tests that drive the work-order window against seeded database rows and check both
 * the screen and what the app writes back. Each test starts from rows keyed 7701 (plus a few AAIA
 * vehicles and categories) put in by setUp. It then opens WorkOrderActivity with intent extras
 * naming that customer and vehicle, and works the Customer and Vehicle tabs through small helpers
 * that select tabs, type, leave fields and answer dialogs. Saved data is read back with SQL
 * through StandIns.query, usually after the controller is paused and stopped, because that is when
 * the tabs write.
 */
package com.norvatro.shopmanagementalldata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.dm.zbar.android.scanner.ZBarScannerActivity;

@RunWith(RobolectricTestRunner.class)
public class WorkOrderCustomerVehicleTest {
	/**
	 * VIN of the seeded vehicle row. Vehicle() treats its appearance in the VIN field as the sign
	 * that the tab has loaded, so any test that rewrites the row before opening must keep this
	 * VIN.
	 */
	private static final String VIN = "1FTFW1ET5DFC10312";

	@Before
	public void setUp() throws Exception {
		StandIns.start();
		StandIns.createAppTables();
		// The DELETEs come first so that rows left by an earlier run with the same keys cannot
		// clash with the INSERTs. The customer's ZIP 97001 differs from the PostalCodes ZIP 77017
		// so that a lookup shows up as a change. The two 2018 Toyota rows give the scan test a
		// list to choose from, and the single recommendation is what the list test edits and
		// deletes.
		StandIns.execute("DELETE FROM Customer WHERE CustID = 7701; DELETE FROM Vehicle WHERE VehicleID = 7701; DELETE FROM PostalCodes WHERE ZipCode = '77017';"
				+ "DELETE FROM AAIAVehicle WHERE AAIAID IN (10115, 20431, 20432); DELETE FROM Category WHERE CategoryID IN (7701, 7702);"
				+ "DELETE FROM VehicleRecommendation WHERE VehicleID = 7701;"
				+ "INSERT INTO Customer (CustID, FirstName, LastName, Address, City, [State], ZipCode, MobilePhone) VALUES (7701, 'Ann', 'Lee', '1 Elm St', 'Old', 'OR', '97001', '(555) 777-0101');"
				+ "INSERT INTO Vehicle (VehicleID, CustID, VIN, License, [Year], Make, Model, Engine) VALUES (7701, 7701, '" + VIN + "', '', 2013, 'Ford', 'F-150', '3.5L');"
				+ "INSERT INTO PostalCodes ([State], ZipCode, City) VALUES ('IL', '77017', 'Springfield');"
				+ "INSERT INTO AAIAVehicle (AAIAID, [Year], Make, Model, Engine) VALUES (10115, 2013, 'Ford', 'F-150', '3.5L V6'), (20431, 2018, 'Toyota', 'Corolla', '1.8L L4'), (20432, 2018, 'Toyota', 'Corolla iM', '1.8L L4');"
				+ "INSERT INTO Category (CategoryID, [Description]) VALUES (7701, 'Brakes 7701'), (7702, 'Tires 7702');"
				+ "INSERT INTO VehicleRecommendation (RecommendationID, VehicleID, CategoryID, RecommendDate, RecommendText) VALUES (7701, 7701, 7701, '2024-05-06', 'Front pads')");
	}

	@After
	public void settle() throws Exception {
		StandIns.settle();
	}

	/**
	 * setup() runs the activity through create, start and resume. RepairOrderID is fixed at 7701
	 * with type RO, and tests pass "0" or "" as an id to leave that customer or vehicle out.
	 */
	private static ActivityController<WorkOrderActivity> Open(String CustID, String VehicleID) {
		Intent intent = new Intent().putExtra("RepairOrderID", "7701").putExtra("CustID", CustID).putExtra("VehicleID", VehicleID)
				.putExtra("Customer", "Ann Lee").putExtra("Vehicle", "2013 Ford F-150").putExtra("WorkOrder", "7701").putExtra("Type", "RO");
		return Robolectric.buildActivity(WorkOrderActivity.class, intent).setup();
	}

	// Taps the tab whose text starts with the text; answers the page's fragment
	private static Fragment Tab(WorkOrderActivity activity, String text, int page) {
		ActionBar bar = activity.getActionBar();
		// Every matching tab is selected, so the last match wins. startsWith lets "VEHICLE" match
		// the label "VEHICLE*", which the tab shows while the vehicle has a recommendation.
		for (int i = 0; i < bar.getTabCount(); i++) {
			if (bar.getTabAt(i).getText().toString().startsWith(text)) {
				bar.selectTab(bar.getTabAt(i));
			}
		}
		// The page comes from the caller, not from the tab's index, because pages keep their
		// positions when tabs are hidden: with no customer, INSPECTION is still found at page 4.
		return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page);
	}

	// The Vehicle tab once its vehicle and recommendations are loaded
	private static Fragment Vehicle(WorkOrderActivity activity) throws Exception {
		Fragment vehicle = Tab(activity, "VEHICLE", 1);
		// Ready only when both the VIN field is filled and the recommendations list has an
		// adapter, so later reads of either see loaded data.
		StandIns.waitFor(() -> Text(vehicle, R.id.VehicleVinEditText).equals(VIN) && List(activity).getAdapter() != null);
		return vehicle;
	}

	private static ListView List(Activity activity) {
		return (ListView) activity.findViewById(R.id.RecommendationsListView);
	}

	private static String Text(Fragment fragment, int id) {
		return ((TextView) fragment.getView().findViewById(id)).getText().toString();
	}

	private static void Type(Fragment fragment, int id, String text) {
		((EditText) fragment.getView().findViewById(id)).setText(text);
	}

	private static void Leave(Fragment fragment, int id) {
		View view = fragment.getView().findViewById(id);
		// Calls the focus listener directly with hasFocus false, because setText alone does not
		// trigger what happens when the field is left, such as phone formatting and the ZIP
		// lookup. This fails if the view has no focus listener.
		view.getOnFocusChangeListener().onFocusChange(view, false);
	}

	private static String Tabs(WorkOrderActivity activity) {
		// Builds a space-separated label list such as "CUSTOMER VEHICLE* ORDER HISTORY
		// INSPECTION", and trim drops the trailing space.
		String tabs = "";
		for (int i = 0; i < activity.getActionBar().getTabCount(); i++) {
			tabs += activity.getActionBar().getTabAt(i).getText() + " ";
		}
		return tabs.trim();
	}

	// Waits for the latest single-choice dialog and picks the item
	private static void Choose(String item) throws Exception {
		// Waits until the dialog both exists and is showing, because the dialog can be opened
		// after the click returns. The item must match a list entry exactly.
		StandIns.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		dialog.clickOnItem(Arrays.asList(dialog.getItems()).indexOf(item));
	}

	private static void Yes() {
		// Does not wait, so the alert must already be showing when this is called.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static String Row(String columns) throws Exception {
		// Tests join several columns with CONCAT_WS so that a single string comparison checks them
		// all.
		return StandIns.query("SELECT " + columns + " FROM Vehicle WHERE VehicleID = 7701");
	}

	private static void Toast(String text) throws Exception {
		StandIns.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void windowShowsTabsByExtrasAndOpensOnOrder() {
		WorkOrderActivity activity = Open("7701", "7701").get();
		assertEquals("RO# 7701", activity.getActionBar().getTitle().toString());
		// The header is built from the Customer and Vehicle extras, upper-cased and joined with
		// four spaces.
		assertEquals("ANN LEE    2013 FORD F-150", ((TextView) activity.findViewById(R.id.TitleTextView)).getText().toString());
		// The '*' is removed because the seeded vehicle has a recommendation, which marks its tab.
		assertEquals("CUSTOMER VEHICLE ORDER HISTORY INSPECTION", Tabs(activity).replace("*", ""));
		assertEquals("ORDER", activity.getActionBar().getSelectedTab().getText());
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// The window opens on ORDER, which sits at pager position 2.
		assertEquals(2, pager.getCurrentItem());
		assertTrue(Tab(activity, "CUSTOMER", 0) instanceof CustomerFragment);
		assertEquals(0, pager.getCurrentItem());
		Tab(activity, "HISTORY", 3);
		assertEquals(3, pager.getCurrentItem());
	}

	@Test
	public void missingCustomerOrVehicleLeavesTheOtherTabsInPlace() throws Exception {
		// Each pair is CustID then VehicleID, and both "0" and "" count as missing.
		for (String[] ids : new String[][] { { "0", "" }, { "", "7701" }, { "7701", "0" } }) {
			WorkOrderActivity activity = Open(ids[0], ids[1]).get();
			// The list adapter is waited for in every case, even with no vehicle tab, so the
			// recommendations list still loads.
			StandIns.waitFor(() -> List(activity).getAdapter() != null);
			// Traced: ("0","") drops both tabs, ("","7701") keeps only VEHICLE*, and ("7701","0")
			// keeps only CUSTOMER; ORDER stays selected each time.
			assertEquals(ids[1].equals("7701") ? "VEHICLE* ORDER HISTORY INSPECTION" : ids[0].equals("0") ? "ORDER HISTORY INSPECTION"
					: "CUSTOMER ORDER HISTORY INSPECTION", Tabs(activity));
			assertEquals("ORDER", activity.getActionBar().getSelectedTab().getText());
			Tab(activity, "INSPECTION", 4);
			assertEquals(4, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
		}
	}

	@Test
	public void customerLoadsFormatsDecodesMapsTextsAndSavesOnStop() throws Exception {
		ActivityController<WorkOrderActivity> controller = Open("7701", "7701");
		WorkOrderActivity activity = controller.get();
		Fragment customer = Tab(activity, "CUSTOMER", 0);
		StandIns.waitFor(() -> Text(customer, R.id.CustomerFirstNameEditText).equals("Ann"));
		shadowOf(activity).clickMenuItem(R.id.menu_customer_map_address);
		// The map intent is a geo: query of address, city, state and ZIP joined by spaces, sent to
		// the Google Maps package.
		Intent map = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		assertEquals("geo:0,0?q=1 Elm St Old OR 97001", map.getData().toString());
		assertEquals("com.google.android.apps.maps", map.getComponent().getPackageName());
		shadowOf(activity).clickMenuItem(R.id.menu_customer_text_message);
		// The started intent is replayed into a real TextMessageActivity to check that the mobile
		// phone number is passed on.
		TextMessageActivity text = Robolectric.buildActivity(TextMessageActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		StandIns.waitFor(() -> ((EditText) text.findViewById(R.id.TextMessagePhoneEditText)).getText().toString().equals("(555) 777-0101"));

		// Ten digits are reformatted when the field is left; the seven-digit number in the next
		// test stays as typed.
		Type(customer, R.id.CustomerHomeEditText, "555.123.4567");
		Leave(customer, R.id.CustomerHomeEditText);
		assertEquals("(555) 123-4567", Text(customer, R.id.CustomerHomeEditText));
		// 77017 matches the seeded PostalCodes row, so leaving the field replaces Old/OR with
		// Springfield/IL.
		Type(customer, R.id.CustomerZipEditText, "77017");
		Leave(customer, R.id.CustomerZipEditText);
		StandIns.waitFor(() -> Text(customer, R.id.CustomerCityEditText).equals("Springfield"));
		assertEquals("IL", Text(customer, R.id.CustomerStateEditText));
		// The apostrophe checks that the name is saved back unchanged.
		Type(customer, R.id.CustomerLastNameEditText, "O'Neil");
		Type(customer, R.id.CustomerSpouseEditText, "Bo");
		// Saving happens on stop, and the wait allows for the write to land later.
		controller.pause().stop();
		StandIns.waitFor(() -> "O'Neil".equals(StandIns.query("SELECT LastName FROM Customer WHERE CustID = 7701")));
		assertEquals("(555) 123-4567 Springfield IL 77017 Bo", StandIns.query("SELECT HomePhone + ' ' + City + ' ' + [State] + ' ' + ZipCode + ' ' + SpouseName FROM Customer WHERE CustID = 7701"));
	}

	@Test
	public void customerWithoutNameOrCompanyIsNotSavedAndShortValuesStay() throws Exception {
		ActivityController<WorkOrderActivity> controller = Open("7701", "7701");
		Fragment customer = Tab(controller.get(), "CUSTOMER", 0);
		StandIns.waitFor(() -> Text(customer, R.id.CustomerFirstNameEditText).equals("Ann"));
		// Seven digits are left as typed.
		Type(customer, R.id.CustomerHomeEditText, "5551234");
		Leave(customer, R.id.CustomerHomeEditText);
		assertEquals("5551234", Text(customer, R.id.CustomerHomeEditText));
		// A four-digit ZIP finds no postal row, so the city stays Old.
		Type(customer, R.id.CustomerZipEditText, "7701");
		Leave(customer, R.id.CustomerZipEditText);
		StandIns.waitFor(() -> true);
		assertEquals("Old", Text(customer, R.id.CustomerCityEditText));
		// With both names emptied and no company seeded, stop saves nothing, so the row keeps Ann
		// Lee and 97001 even though the ZIP field holds 7701.
		Type(customer, R.id.CustomerFirstNameEditText, "");
		Type(customer, R.id.CustomerLastNameEditText, "");
		controller.pause().stop();
		// A fixed sleep rather than a wait, because the check is that nothing changes.
		Thread.sleep(1000);
		assertEquals("Ann Lee 97001", StandIns.query("SELECT FirstName + ' ' + LastName + ' ' + ZipCode FROM Customer WHERE CustID = 7701"));
	}

	@Test
	public void vehicleLoadsAndSavesEditsDateAndState() throws Exception {
		ActivityController<WorkOrderActivity> controller = Open("7701", "7701");
		Fragment vehicle = Vehicle(controller.get());
		// The details text is year, make and model, then a newline and the engine.
		assertTrue(Text(vehicle, R.id.VehicleDetailsTextView).startsWith("2013 Ford F-150\n 3.5L"));
		vehicle.getView().findViewById(R.id.VehicleMfgDateEditText).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so 9 is October and the field shows 10/2012.
		date.updateDate(2012, 9, 1);
		date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		StandIns.waitFor(() -> Text(vehicle, R.id.VehicleMfgDateEditText).equals("10/2012"));
		// Clicking the state field opens a single-choice list instead of taking typed text.
		vehicle.getView().findViewById(R.id.VehicleStateEditText).performClick();
		Choose("IL");
		assertEquals("IL", Text(vehicle, R.id.VehicleStateEditText));
		Type(vehicle, R.id.VehicleLicenseEditText, "8XYZ999");
		Type(vehicle, R.id.VehicleUnitNoEditText, "U7");
		// The apostrophe in the memo must survive the save.
		Type(vehicle, R.id.VehicleMemoEditText, "Bob's truck");
		controller.pause().stop();
		StandIns.waitFor(() -> "Bob's truck".equals(Row("Memo")));
		assertEquals(VIN + " 8XYZ999 U7 10/2012 IL", Row("CONCAT_WS(' ', VIN, License, UnitNo, MfgDate, LicenseState)"));
	}

	@Test
	public void vehicleAndHistoryThatFailToLoadSaySoAndSaveNothing() throws Exception {
		// With the database down, the vehicle and history loads each fail and show their own
		// toast.
		StandIns.databaseDown(true);
		ActivityController<WorkOrderActivity> controller = Open("7701", "7701");
		StandIns.waitFor(() -> ShadowToast.showedToast("There was a problem getting the vehicle details.") && ShadowToast.showedToast("There was a problem getting the history."));
		// The database is back before stop, so any save would go through; the unchanged VIN shows
		// that the empty tab wrote nothing over the row.
		StandIns.databaseDown(false);
		controller.pause().stop();
		StandIns.settle();
		assertEquals(VIN, Row("VIN"));
	}

	@Test
	public void scannedVinAsksBeforeReplacingThenDecodesToTheChosenVehicle() throws Exception {
		WorkOrderActivity activity = Open("7701", "7701").get();
		Fragment vehicle = Vehicle(activity);
		vehicle.getView().findViewById(R.id.VehicleScanVinImageButton).performClick();
		Intent scan = shadowOf(activity).getNextStartedActivity();
		ZBarScannerActivity scanner = Robolectric.buildActivity(ZBarScannerActivity.class, scan).setup().get();
		// The scanner's content view holds its EditText at child 0 and OK at child 1. The
		// lower-case VIN typed here comes back upper-cased in the confirm message.
		ViewGroup form = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) form.getChildAt(0)).setText("2t1burhe0jc034461");
		form.getChildAt(1).performClick();
		// The scanner's result is handed to the work order with receiveResult, so onActivityResult
		// sees it.
		shadowOf(activity).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("New VIN: 2T1BURHE0JC034461"));
		Yes();
		// The chooser lists the seeded 2018 Toyota vehicles; picking the iM stores AAIAID 20432
		// with its year, make, model and engine.
		Choose("2018 Toyota Corolla iM 1.8L L4");
		StandIns.waitFor(() -> Text(vehicle, R.id.VehicleDetailsTextView).startsWith("2018 Toyota Corolla iM"));
		assertEquals("2T1BURHE0JC034461 2018 Toyota Corolla iM 1.8L L4 20432", Row("CONCAT_WS(' ', VIN, [Year], Make, Model, Engine, AAIAID)"));
		// After a decode the header reads the upper-case name, a dash, then the vehicle as stored.
		assertEquals("ANN LEE - 2018 Toyota Corolla iM", ((TextView) activity.findViewById(R.id.TitleTextView)).getText().toString());
	}

	@Test
	public void decodePlateFindsTheVinAndDecodesIt() throws Exception {
		// Year, Make and Model are cleared so that the refilled details prove the plate decode
		// ran. State CA is set because a plate decode needs one, and the VIN is kept so Vehicle()
		// still sees the tab load.
		StandIns.execute("UPDATE Vehicle SET VIN = '" + VIN + "', [Year] = NULL, Make = NULL, Model = NULL, LicenseState = 'CA' WHERE VehicleID = 7701");
		WorkOrderActivity activity = Open("7701", "7701").get();
		Fragment vehicle = Vehicle(activity);
		// The VIN field is emptied so that the VIN has to come from the plate.
		Type(vehicle, R.id.VehicleVinEditText, "");
		Type(vehicle, R.id.VehicleLicenseEditText, "7ABC123");
		shadowOf(activity).clickMenuItem(R.id.action_vehicle_decode_license);
		StandIns.waitFor(() -> Text(vehicle, R.id.VehicleDetailsTextView).startsWith("2013 Ford F-150\n 3.5L V6"));
		// Plate 7ABC123 in CA yields the seeded VIN, which decodes to AAIA 10115, a 2013 Ford.
		assertEquals(VIN + " 7ABC123 2013 Ford 10115", Row("CONCAT_WS(' ', VIN, License, [Year], Make, AAIAID)"));
		assertEquals("ANN LEE - 2013 Ford F-150", ((TextView) activity.findViewById(R.id.TitleTextView)).getText().toString());
	}

	@Test
	public void decodeVinUpdatesOneMatchAndDecodesOtherwiseSayWhy() throws Exception {
		WorkOrderActivity activity = Open("7701", "7701").get();
		Fragment vehicle = Vehicle(activity);
		// The seeded VIN matches one AAIA row, so AAIAID is set with no chooser.
		shadowOf(activity).clickMenuItem(R.id.action_vehicle_decode_vin);
		StandIns.waitFor(() -> "10115".equals(Row("AAIAID")));
		// A 16-character VIN and then a 17-character VIN with no seeded match each get a different
		// toast.
		Type(vehicle, R.id.VehicleVinEditText, "1FTFW1ET5DFC1031");
		shadowOf(activity).clickMenuItem(R.id.action_vehicle_decode_vin);
		Toast("This VIN could not be decoded");
		Type(vehicle, R.id.VehicleVinEditText, "1HGCM82633A004352");
		shadowOf(activity).clickMenuItem(R.id.action_vehicle_decode_vin);
		Toast("VIN could not be decoded");
		// The plate decode checks in turn for a plate, then a state, then a successful lookup, and
		// each step has its own toast.
		shadowOf(activity).clickMenuItem(R.id.action_vehicle_decode_license);
		Toast("You must enter a license plate. . . ");
		Type(vehicle, R.id.VehicleLicenseEditText, "ZZZ0000");
		shadowOf(activity).clickMenuItem(R.id.action_vehicle_decode_license);
		Toast("You must enter a license state. . . ");
		Type(vehicle, R.id.VehicleStateEditText, "CA");
		shadowOf(activity).clickMenuItem(R.id.action_vehicle_decode_license);
		Toast("License was unable to be decoded. . .");
		vehicle.getView().findViewById(R.id.VehicleScanVinImageButton).performClick();
		// A RESULT_OK scan whose text is not a VIN reaches the scan error toast.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "NOT A VIN"));
		Toast("There was a problem scanning the VIN");
	}

	@Test
	public void repairInfoOpensTheChosenSiteWithTheVinCopied() throws Exception {
		// SubModel XLT and AAIAID 10115 feed the ShopkeyPro link, which places year, make, model
		// and submodel between '|' separators.
		StandIns.execute("UPDATE AAIAVehicle SET SubModel = 'XLT' WHERE AAIAID = 10115; UPDATE Vehicle SET AAIAID = 10115 WHERE VehicleID = 7701");
		WorkOrderActivity activity = Open("7701", "7701").get();
		Fragment vehicle = Vehicle(activity);
		shadowOf(activity).clickMenuItem(R.id.action_vehicle_repair_info);
		// With neither repair-site setting on, the menu only shows a toast.
		Toast("You must select atleast one repair in the Mobile Manager settings screen");
		// The sites are switched on in the MySettings preferences; with two enabled, the menu asks
		// which one to open.
		activity.getSharedPreferences("MySettings", Context.MODE_PRIVATE).edit().putBoolean("RepairAllData", true).putBoolean("RepairShopkeyPro", true).commit();
		shadowOf(activity).clickMenuItem(R.id.action_vehicle_repair_info);
		Choose("AllData");
		Intent site = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("https://my.alldata.com/#/home", site.getDataString());
		ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		// Opening AllData also copies the VIN to the clipboard.
		assertEquals(VIN, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		shadowOf(activity).clickMenuItem(R.id.action_vehicle_repair_info);
		Choose("ShopkeyPro");
		assertEquals("http://www1.shopkeypro.com/Main/Index#2013|Ford|F-150||XLT|||||||||mi/Maintenance", shadowOf(activity).getNextStartedActivity().getDataString());
		// With the VIN emptied, ShopkeyPro refuses and shows a toast.
		Type(vehicle, R.id.VehicleVinEditText, "");
		shadowOf(activity).clickMenuItem(R.id.action_vehicle_repair_info);
		Choose("ShopkeyPro");
		Toast("You need atleast the vin to open in ProDemand");
	}

	@Test
	public void recommendationsListEditAndDelete() throws Exception {
		ActivityController<WorkOrderActivity> controller = Open("7701", "7701");
		WorkOrderActivity activity = controller.get();
		Vehicle(activity);
		ListView list = List(activity);
		assertEquals(1, list.getAdapter().getCount());
		// Row 0's view is built straight from the adapter so its category and text can be read.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Brakes 7701 Front pads", ((TextView) row.findViewById(R.id.CategoryTextView)).getText() + " " + ((TextView) row.findViewById(R.id.DescriptionTextView)).getText());
		list.performItemClick(row, 0, 0);
		// Tapping a row starts RecommendationActivity, which is built here from the started
		// intent.
		ActivityController<RecommendationActivity> edit = Robolectric.buildActivity(RecommendationActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
		RecommendationActivity recommendation = edit.get();
		EditText text = (EditText) recommendation.findViewById(R.id.RecommendationTextEditText);
		EditText category = (EditText) recommendation.findViewById(R.id.RecommendationCategoryEditText);
		assertEquals("Brakes 7701 Front pads", category.getText() + " " + text.getText());
		text.setText("");
		shadowOf(recommendation).clickMenuItem(R.id.action_recommendation_add);
		Toast("You must complete all of the fields before saving a recommendation");
		// The category field opens its chooser on a touch down, so a raw ACTION_DOWN event is
		// dispatched rather than a click.
		category.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Choose("Tires 7702");
		text.setText("Rotate tires");
		// The work order is paused before the save and resumed afterwards, and the refreshed list
		// is waited for after the resume.
		controller.pause();
		shadowOf(recommendation).clickMenuItem(R.id.action_recommendation_add);
		assertTrue(recommendation.isFinishing());
		// Category and text change, while RecommendDate keeps its seeded value.
		StandIns.waitFor(() -> "7702 Rotate tires 2024-05-06".equals(StandIns.query("SELECT CONCAT_WS(' ', CategoryID, RecommendText, FORMATDATETIME(RecommendDate, 'yyyy-MM-dd')) FROM VehicleRecommendation WHERE RecommendationID = 7701")));
		controller.resume();
		StandIns.waitFor(() -> "Rotate tires".equals(((RecommendationItem) List(activity).getAdapter().getItem(0)).RecommendText));

		// Long-pressing row 0 asks before deleting, and Yes removes both the database row and the
		// list entry.
		List(activity).getOnItemLongClickListener().onItemLongClick(List(activity), row, 0, 0);
		Yes();
		StandIns.waitFor(() -> StandIns.query("SELECT RecommendationID FROM VehicleRecommendation WHERE VehicleID = 7701") == null);
		StandIns.waitFor(() -> List(activity).getAdapter().getCount() == 0);
		// With no recommendation left, the tab loses its '*'.
		assertEquals("VEHICLE", activity.getActionBar().getTabAt(1).getText());
	}
}
