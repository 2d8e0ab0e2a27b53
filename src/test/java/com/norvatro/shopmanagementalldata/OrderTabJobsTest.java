/*
 * Robolectric tests of the work order window's order tab and menus for order 8801 on vehicle 8808.
 * setUp deletes and reinserts a fixed set of rows with ids from 8801: employees, a category,
 * canned jobs, a symptom, the order, and one job with five line items and an image. Each test
 * opens WorkOrderActivity through Open and finds page 2's order list. It drives the menu through
 * Menu and dialogs through Dialog and Choose, then checks both the views and the rows written
 * back.
 */
package com.norvatro.shopmanagementalldata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OrderTabJobsTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		StandIns.start();
		app = RuntimeEnvironment.getApplication();
		StandIns.createAppTables();
		// Deleting first, children before parents, lets each run start from the same rows with the
		// same fixed ids. The line item insert joins a VALUES table to the order's job, giving one
		// line for each part_labor code 0, 1, 4, 5 and 6. The tests read these back as PART,
		// labor, SUBLET, NOTE and MISC, with only the labor line not included.
		StandIns.execute("DELETE FROM ERCLineItem WHERE JobID IN (SELECT JobID FROM Job WHERE ERCID = 8801); DELETE FROM Job WHERE ERCID = 8801; DELETE FROM ERC WHERE ERCID = 8801;"
				+ "DELETE FROM BOT_Mobile_SignatureImage WHERE RepairOrderID = 8801;"
				+ "DELETE FROM Employee WHERE EmployeeID IN (8801, 8802); DELETE FROM Category WHERE CategoryID = 8801; DELETE FROM CannedJob WHERE CannedJobID IN (8801, 8802);"
				+ "DELETE FROM CannedJobLineItem WHERE CannedJobID = 8801; DELETE FROM SM.StandardSymptom WHERE StandardSymptomID = 8801; DELETE FROM PrintQueue WHERE RecordID IN (8801, 8808);"
				+ "INSERT INTO Employee (EmployeeID, FirstName, LastName) VALUES (8801, 'Wanda', 'Eightwriter'), (8802, 'Tom', 'Eighttech');"
				+ "INSERT INTO Category (CategoryID, [Description]) VALUES (8801, 'Eight Brakes');"
				+ "INSERT INTO CannedJob (CannedJobID, CategoryID, [Description]) VALUES (8801, 8801, 'Eight Brake Job'), (8802, NULL, 'Eight Wipers');"
				+ "INSERT INTO CannedJobLineItem (CannedJobID, part_labor, [Description], [Hours]) VALUES (8801, 1, 'Eight replace pads', 1.5);"
				+ "INSERT INTO SM.StandardSymptom (StandardSymptomID, ShortDescription) VALUES (8801, 'Eight squeal when braking');"
				+ "INSERT INTO ERC (ERCID, MileageIn, MileageOut, VehicleID, ServiceWriterID) VALUES (8801, 1000, 1010, 8808, 8802);"
				+ "INSERT INTO Job (ERCID, Title, CategoryID, TechnicianID, [Include]) VALUES (8801, 'Front brakes', 8801, 8802, 1);"
				+ "INSERT INTO ERCLineItem (JobID, part_labor, [Description], PartNo, TechnicianID, [Include]) SELECT MAX(JobID), p, d, 'P8', 8802, i FROM Job, "
				+ "(VALUES (0, 'Eight pads', 1), (1, 'Eight labor', 0), (4, 'Eight sublet', 1), (5, 'Eight note', 1), (6, 'Eight misc', 1)) t(p, d, i) WHERE ERCID = 8801 GROUP BY p, d, i;"
				+ "INSERT INTO BOT_Mobile_LineItemImage (LineItemID, ImageUnique) SELECT LineItemID, 'eight-guid' FROM ERCLineItem WHERE [Description] = 'Eight pads'");
		// Employee 8802 becomes the device user, which canned jobs take as technician; the three
		// computer names are removed so printing finds none unless a test sets them.
		app.getSharedPreferences("MySettings", Context.MODE_PRIVATE).edit().putString("MobileUserEmployeeID", "8802")
				.remove("LubeComputer").remove("KeyTagComputer").remove("ReportProComputer").commit();
	}

	@After
	public void settle() throws Exception {
		StandIns.settle();
	}

	/**
	 * Fixed customer and vehicle labels, CustID 0 and Type RO go in the intent, and setup runs so
	 * the pager's pages are created.
	 */
	static ActivityController<WorkOrderActivity> Open(String RepairOrderID, String VehicleID) {
		Intent intent = new Intent().putExtra("RepairOrderID", RepairOrderID).putExtra("CustID", "0").putExtra("VehicleID", VehicleID)
				.putExtra("Customer", "Eight Owner").putExtra("Vehicle", "2012 Honda Civic").putExtra("WorkOrder", RepairOrderID).putExtra("Type", "RO");
		return Robolectric.buildActivity(WorkOrderActivity.class, intent).setup();
	}

	static Fragment Page(WorkOrderActivity activity, int page) {
		// FragmentPagerAdapter tags each page android:switcher:, the pager's id, a colon and the
		// position, so page 2 is found by that tag; a page not yet created gives null.
		return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page);
	}

	// The order list once it shows the item with the text
	private static ListView OrderList(WorkOrderActivity activity, String text) throws Exception {
		ListView list = (ListView) Page(activity, 2).getView().findViewById(R.id.OrderList);
		StandIns.waitFor(() -> Position(list, text) >= 0);
		return list;
	}

	static int Position(ListView list, String text) {
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Rows that are not OrderItem are cast to HistoryItem. A row matches when its Title
			// followed by its Description equals the text, and -1 means no match or no adapter
			// yet.
			String title = item instanceof OrderItem ? ((OrderItem) item).Title + ((OrderItem) item).Description : ((HistoryItem) item).Title + ((HistoryItem) item).Description;
			if (title.equals(text)) {
				return i;
			}
		}
		return -1;
	}

	private static OrderItem Item(ListView list, String text) {
		return (OrderItem) list.getAdapter().getItem(Position(list, text));
	}

	// Waits for the latest dialog to be a new one and answers it
	static AlertDialog Dialog(AlertDialog previous) throws Exception {
		// Compares by identity with the dialog the caller saw last, so a null previous accepts any
		// dialog and the previous one is never returned again.
		StandIns.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous && ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void Choose(AlertDialog dialog, String text) {
		ListView list = dialog.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i).toString().equals(text)) {
				// Items match on toString and the position doubles as the id; a text not offered
				// fails with an AssertionError.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		}
		throw new AssertionError(text + " not offered");
	}

	@Test
	public void orderTabShowsItemsAndSavesOdometerWriterAndInclude() throws Exception {
		ActivityController<WorkOrderActivity> controller = Open("8801", "8808");
		WorkOrderActivity activity = controller.get();
		ListView list = OrderList(activity, "Eight misc");
		// Six rows: the job header and its five line items.
		assertEquals(6, list.getAdapter().getCount());
		OrderItem job = Item(list, "Front brakes");
		assertTrue(job.IsJobHeader && job.IsIncluded);
		assertEquals("Eight Brakes", job.Category);
		assertEquals("Tom Eighttech", job.Technician);
		// Eight pads is a part line with one image row, so it reads PART 1.
		assertEquals("PART 1", Item(list, "Eight pads").Type + " " + Item(list, "Eight pads").ImageCount);
		assertFalse(Item(list, "Eight labor").IsIncluded);
		assertEquals("SUBLET NOTE MISC", Item(list, "Eight sublet").Type + " " + Item(list, "Eight note").Type + " " + Item(list, "Eight misc").Type);
		Fragment order = Page(activity, 2);
		EditText in = (EditText) order.getView().findViewById(R.id.OrderOdometerInEditText);
		EditText writer = (EditText) order.getView().findViewById(R.id.OrderSvcWriterEditText);
		StandIns.waitFor(() -> in.getText().toString().equals("1000"));
		assertEquals("Tom Eighttech", writer.getText().toString());

		// long press on the labor line includes it after asking
		int labor = Position(list, "Eight labor");
		// The row view is built once and kept, so the checkbox read below is on the same view the
		// long press received.
		View row = list.getAdapter().getView(labor, null, list);
		list.getOnItemLongClickListener().onItemLongClick(list, row, labor, labor);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want to include this line item?", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The Include bit comes back as text and is compared without case.
		StandIns.waitFor(() -> "TRUE".equalsIgnoreCase(StandIns.query("SELECT [Include] FROM ERCLineItem WHERE [Description] = 'Eight labor'")));
		assertTrue(((CheckBox) row.findViewById(R.id.DescriptionCheckBox)).isChecked());

		// the service writer list starts with <None>; the choice is saved
		writer.performClick();
		// Passing ask makes Dialog wait for a dialog other than the include confirmation.
		AlertDialog writers = Dialog(ask);
		assertEquals("<None>", writers.getListView().getAdapter().getItem(0).toString());
		Choose(writers, "Wanda Eightwriter");
		assertEquals("Wanda Eightwriter", writer.getText().toString());
		// The choice is written at once: ServiceWriterID becomes 8801, Wanda's id.
		StandIns.waitFor(() -> "8801".equals(StandIns.query("SELECT ServiceWriterID FROM ERC WHERE ERCID = 8801")));

		in.setText("1234");
		((EditText) order.getView().findViewById(R.id.OrderOdometerOutEditText)).setText("");
		// Leaving the window saves the odometer: 1234 in, and the blanked out field stored as 0.
		controller.pause().stop();
		StandIns.waitFor(() -> "1234 0".equals(StandIns.query("SELECT CAST(MileageIn AS varchar) + ' ' + CAST(MileageOut AS varchar) FROM ERC WHERE ERCID = 8801")));
	}

	static void Menu(WorkOrderActivity activity, int id) {
		// Idling the main looper first lets the options menu be created before the shadow hands it
		// out.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		android.view.Menu menu = shadowOf(activity).getOptionsMenu();
		// The item is delivered as an options panel selection, as a tap on the menu would be.
		activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
	}

	@Test
	public void cannedJobsByCategoryAndAllAndSymptomAreAddedForTheUser() throws Exception {
		WorkOrderActivity activity = Open("8801", "8808").get();
		ListView list = OrderList(activity, "Eight misc");
		Menu(activity, R.id.action_add_canned_job_category);
		// A null previous accepts the first dialog shown.
		AlertDialog categories = Dialog(null);
		Choose(categories, "Eight Brakes");
		AlertDialog jobs = Dialog(categories);
		// Only Eight Brake Job is in category 8801; Eight Wipers has no category.
		assertEquals(1, jobs.getListView().getAdapter().getCount());
		Choose(jobs, "Eight Brake Job");
		jobs.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandIns.waitFor(() -> Position(list, "Eight replace pads") >= 0);
		// Both the new job and its line get technician 8802, the device user from setUp.
		assertEquals("8802 8802", StandIns.query("SELECT CAST(j.TechnicianID AS varchar) + ' ' + CAST(l.TechnicianID AS varchar) FROM Job j JOIN ERCLineItem l ON l.JobID = j.JobID WHERE j.Title = 'Eight Brake Job' AND j.ERCID = 8801"));

		Menu(activity, R.id.action_add_canned_job_all);
		AlertDialog all = Dialog(jobs);
		Choose(all, "Eight Wipers");
		all.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandIns.waitFor(() -> Position(list, "Eight Wipers") >= 0);

		Menu(activity, R.id.action_add_symptom);
		// The symptom list offers the short description; choosing it adds a job with that title,
		// exactly once.
		Choose(Dialog(all), "Eight squeal when braking");
		StandIns.waitFor(() -> Position(list, "Eight squeal when braking") >= 0);
		assertEquals("1", StandIns.query("SELECT COUNT(*) FROM Job WHERE ERCID = 8801 AND Title = 'Eight squeal when braking'"));
	}

	// Chooses in the Print menu; answers the choice dialog
	private static AlertDialog Print(WorkOrderActivity activity, String choice) throws Exception {
		// The alert showing before the menu is kept, so Dialog waits for the print choice dialog
		// that replaces it.
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		Menu(activity, R.id.action_print);
		AlertDialog print = Dialog(last);
		Choose(print, choice);
		// Returning the print dialog lets a caller wait for whatever dialog follows it.
		return print;
	}

	@Test
	public void printsLubeStickerKeyTagAndWorkOrder() throws Exception {
		// Type 2 has days and miles and type 1 has neither; the sticker dialog must show type 2 as
		// Next 180 days or 7500 miles.
		StandIns.execute("DELETE FROM SharedSettings WHERE [Key] LIKE 'BOT.LubeSticker%';"
				+ "INSERT INTO SharedSettings ([Key], [Value]) VALUES ('BOT.LubeSticker.sOilType1', 'Conventional'), ('BOT.LubeSticker.sOilType2', 'Synthetic'), ('BOT.LubeSticker.sOilDays2', '180'), ('BOT.LubeSticker.sOilOdom2', '7500')");
		app.getSharedPreferences("MySettings", Context.MODE_PRIVATE).edit().putString("LubeComputer", "LUBEPC")
				.putString("KeyTagComputer", "KEYPC").putString("ReportProComputer", "REPORTPC").commit();
		WorkOrderActivity activity = Open("8801", "8808").get();
		OrderList(activity, "Eight misc");
		EditText in = (EditText) Page(activity, 2).getView().findViewById(R.id.OrderOdometerInEditText);
		StandIns.waitFor(() -> in.getText().toString().equals("1000"));
		AlertDialog sticker = Dialog(Print(activity, "Lube Sticker"));
		assertEquals("Synthetic", ((RadioButton) sticker.findViewById(R.id.OilType2RadioButton)).getText().toString());
		assertEquals("Next 180 days or 7500 miles", ((TextView) sticker.findViewById(R.id.OilType2TextView)).getText().toString());
		((RadioButton) sticker.findViewById(R.id.OilType2RadioButton)).setChecked(true);
		sticker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The queued sticker carries the lube computer, the odometer-in of 1000 and oil interval 2
		// for the second radio button.
		StandIns.waitFor(() -> "LUBEPC 1000 2".equals(StandIns.query("SELECT ComputerName + ' ' + CAST(Mileage AS varchar) + ' ' + CAST(OilInterval AS varchar) FROM PrintQueue WHERE PrintType = 'LubeSticker' AND RecordID = 8801")));
		Print(activity, "KeyTag");
		// Only the toast is checked here; the KeyTag row is read below together with the work
		// order row.
		assertEquals("KeyTag was sent to printer...", ShadowToast.getTextOfLatestToast());
		Print(activity, "Work Order");
		// KeyTag rows use the vehicle id 8808 and WorkOrder rows the order id 8801; MAX over CASE
		// pulls both computer names into one string.
		StandIns.waitFor(() -> "KEYPC REPORTPC".equals(StandIns.query("SELECT MAX(CASE WHEN PrintType = 'KeyTag' AND RecordID = 8808 THEN ComputerName END) + ' ' + MAX(CASE WHEN PrintType = 'WorkOrder' AND RecordID = 8801 THEN ComputerName END) FROM PrintQueue")));
	}

	@Test
	public void printMessagesWithoutOdometerLubeSettingsOrComputers() throws Exception {
		// No lube sticker settings at all leads to the update message instead of the sticker
		// dialog.
		StandIns.execute("DELETE FROM SharedSettings WHERE [Key] LIKE 'BOT.LubeSticker%'");
		WorkOrderActivity activity = Open("8801", "8808").get();
		EditText in = (EditText) Page(activity, 2).getView().findViewById(R.id.OrderOdometerInEditText);
		StandIns.waitFor(() -> in.getText().toString().equals("1000"));
		Print(activity, "Lube Sticker");
		StandIns.waitFor(() -> "You must apply the latest update to Lube Sticker Pro to be able to print through Mobile Manager.".equals(ShadowToast.getTextOfLatestToast()));
		// One oil type is enough for the dialog to open; no lube computer is set, so confirming
		// gives the settings message.
		StandIns.execute("INSERT INTO SharedSettings ([Key], [Value]) VALUES ('BOT.LubeSticker.sOilType1', 'Conventional')");
		AlertDialog sticker = Dialog(Print(activity, "Lube Sticker"));
		sticker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandIns.waitFor(() -> "You must set the lube sticker computer in the Mobile Manager settings screen.".equals(ShadowToast.getTextOfLatestToast()));
		// With both the odometer and the lube computer missing, the odometer message shows at once
		// and no dialog opens.
		in.setText("");
		Print(activity, "Lube Sticker");
		assertEquals("You must set the vehicle odometer.", ShadowToast.getTextOfLatestToast());
		Print(activity, "KeyTag");
		assertEquals("You must set the keytag computer in the Mobile Manager settings screen.", ShadowToast.getTextOfLatestToast());
		Print(activity, "Work Order");
		assertEquals("You must set the Report Pro computer in the Mobile Manager settings screen.", ShadowToast.getTextOfLatestToast());
		// None of these attempts queued anything for the order or the vehicle.
		assertEquals("0", StandIns.query("SELECT COUNT(*) FROM PrintQueue WHERE RecordID IN (8801, 8808)"));
	}

	@Test
	public void jobExcludedEmptyCategoryAndNonNumberOdometerNotSaved() throws Exception {
		// A category that has no canned jobs.
		StandIns.execute("DELETE FROM Category WHERE CategoryID = 8802; INSERT INTO Category (CategoryID, [Description]) VALUES (8802, 'Eight Empty')");
		ActivityController<WorkOrderActivity> controller = Open("8801", "8808");
		WorkOrderActivity activity = controller.get();
		ListView list = OrderList(activity, "Eight misc");
		int job = Position(list, "Front brakes");
		// A long press on the included job header asks to exclude it.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(job, null, list), job, job);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Exclude Job", shadowOf(ask).getTitle().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandIns.waitFor(() -> !Item(list, "Front brakes").IsIncluded);
		// The Include bit is read back as text and upper-cased before the comparison.
		assertEquals("FALSE", StandIns.query("SELECT [Include] FROM Job WHERE ERCID = 8801").toUpperCase());

		Menu(activity, R.id.action_add_canned_job_category);
		AlertDialog categories = Dialog(ask);
		Choose(categories, "Eight Empty");
		StandIns.waitFor(() -> "No jobs found for this category".equals(ShadowToast.getTextOfLatestToast()));
		// with no device user the canned job gets no technician
		app.getSharedPreferences("MySettings", Context.MODE_PRIVATE).edit().remove("MobileUserEmployeeID").commit();
		Menu(activity, R.id.action_add_canned_job_all);
		AlertDialog all = Dialog(categories);
		Choose(all, "Eight Brake Job");
		all.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandIns.waitFor(() -> Position(list, "Eight replace pads") >= 0);
		// MAX gives NULL when none of the matching lines has a technician.
		assertNull(StandIns.query("SELECT MAX(l.TechnicianID) FROM Job j JOIN ERCLineItem l ON l.JobID = j.JobID WHERE j.Title = 'Eight Brake Job' AND j.TechnicianID IS NULL AND j.ERCID = 8801"));
		assertEquals("1", StandIns.query("SELECT COUNT(*) FROM Job WHERE Title = 'Eight Brake Job' AND ERCID = 8801"));

		EditText in = (EditText) Page(activity, 2).getView().findViewById(R.id.OrderOdometerInEditText);
		StandIns.waitFor(() -> in.getText().toString().equals("1000"));
		// Text that is not a number must leave the stored mileage untouched.
		in.setText("12a4");
		controller.pause().stop();
		// There is no change to wait for, so a fixed one-second sleep gives any save time to reach
		// the database before the read.
		Thread.sleep(1000);
		assertEquals("1000 1010", StandIns.query("SELECT CAST(MileageIn AS varchar) + ' ' + CAST(MileageOut AS varchar) FROM ERC WHERE ERCID = 8801"));
	}

	@Test
	public void orderDetailsThatCannotLoadAreNotSavedOverOnLeave() throws Exception {
		StandIns.databaseDown(true);
		ActivityController<WorkOrderActivity> controller = Open("8801", "8808");
		// Settling while the database is still down lets the failed load finish before it comes
		// back.
		StandIns.settle();
		StandIns.databaseDown(false);
		assertTrue(ShadowToast.showedToast("There was a problem getting the order details."));
		// Leaving must not write the fields that never loaded over the stored 1000 and 1010.
		controller.pause().stop();
		StandIns.settle();
		assertEquals("1000 1010", StandIns.query("SELECT CAST(MileageIn AS varchar) + ' ' + CAST(MileageOut AS varchar) FROM ERC WHERE ERCID = 8801"));
	}

	@Test
	public void signatureFromTheOrderIsSavedAndClearEmptiesThePad() throws Exception {
		WorkOrderActivity activity = Open("8801", "8808").get();
		OrderList(activity, "Eight misc");
		Menu(activity, R.id.action_capture_sig);
		// The capture menu starts SignatureActivity with the order id as RepairOrderID.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("8801", intent.getStringExtra("RepairOrderID"));
		SignatureActivity signature = Robolectric.buildActivity(SignatureActivity.class, intent).setup().get();
		PaintSurfaceView pad = (PaintSurfaceView) signature.findViewById(R.id.SignaturePaintSurfaceView);
		Draw(pad);
		// The close button must empty the pad's path list.
		signature.findViewById(R.id.SigCloseImageButton).performClick();
		assertTrue(pad.pathList.isEmpty());
		Draw(pad);
		signature.findViewById(R.id.SigSaveImageButton).performClick();
		assertEquals("Signature Saved", ShadowToast.getTextOfLatestToast());
		assertTrue(signature.isFinishing());
		StandIns.waitFor(() -> StandIns.query("SELECT SignatureImage FROM BOT_Mobile_SignatureImage WHERE RepairOrderID = 8801") != null);
		// The image is stored as Base64 text; decoded, bytes 1 to 3 are the letters PNG from the
		// PNG file signature.
		byte[] png = android.util.Base64.decode(StandIns.query("SELECT SignatureImage FROM BOT_Mobile_SignatureImage WHERE RepairOrderID = 8801"), android.util.Base64.DEFAULT);
		assertEquals("PNG", new String(png, 1, 3));
	}

	private static void Draw(PaintSurfaceView pad) {
		// obtain takes downTime, eventTime, action, x, y and metaState: a press at 10,10, a move
		// to 60,40 and a release there, which the pad must turn into exactly one path.
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 60, 40, 0));
		assertEquals(1, pad.pathList.size());
	}
}
