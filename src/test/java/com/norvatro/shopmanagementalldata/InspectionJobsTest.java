/*
 * Robolectric tests that drive the work order's inspection tab and the inspection screen, and
 * check both the views and the database rows they leave behind. setUp seeds one template before
 * every test: header 9101 with four points in two groups, canned notes, one canned job, one auto
 * recommendation, an employee and an order status. Each test calls order to reset a customer,
 * vehicle and order that share its id, usually calls inspection to add an inspection through the
 * app's own insert SQL, and then opens WorkOrderActivity through tab or MPIActivity through mpi.
 * Screen results are awaited with StandIns.waitFor rather than read at once. Tests that take the
 * database or TLS down restore it in a finally block so later tests are unaffected.
 */
package com.norvatro.shopmanagementalldata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.WebStandIn;

@RunWith(RobolectricTestRunner.class)
public class InspectionJobsTest {

	/**
	 * Used to read the app's SQL string resources and to write the "MySettings" preferences that
	 * choose order statuses and the device user.
	 */
	private Application app;

	@Before
	public void setUp() throws Exception {
		// StandIns is started and the app tables are created before the seed script below runs.
		// The script deletes every row it is about to insert, so it can run again on the same
		// database, and it adds the ShopPhone setting only when that key is absent.
		StandIns.start();
		app = RuntimeEnvironment.getApplication();
		StandIns.createAppTables();
		// The shop's template (as made in the Report Pro designer): two groups, four points
		StandIns.execute("DELETE FROM BOT_MPI_Header WHERE MPIHeaderID = 9101; DELETE FROM BOT_MPI_Detail WHERE MPIHeaderID = 9101;"
				+ "DELETE FROM BOT_MPI_CannedNote WHERE MPIPointID BETWEEN 9101 AND 9104; DELETE FROM BOT_MPI_CannedJob WHERE MPIPointID = 9101;"
				+ "DELETE FROM CannedJob WHERE CannedJobID = 9101; DELETE FROM Category WHERE CategoryID = 9101; DELETE FROM Employee WHERE EmployeeID = 9101;"
				+ "DELETE FROM SM.RepairOrderStatus WHERE StatusID = 9101; DELETE FROM BOT_MPI_AutoRec WHERE MPIPointID = 9101;"
				+ "INSERT INTO BOT_MPI_Header (MPIHeaderID, ReportTitle) VALUES (9101, 'T9 Safety');"
				+ "INSERT INTO Category (CategoryID, [Description]) VALUES (9101, 'Brakes');"
				+ "INSERT INTO BOT_MPI_Detail (MPIPointID, MPIHeaderID, GroupName, [Description], SortOrder, CategoryID) VALUES"
				+ " (9101, 9101, 'Brakes', 'Front pads', 1, 9101), (9102, 9101, 'Brakes', 'Rotors', 2, 9101), (9103, 9101, 'Tires', 'Tread depth', 3, NULL), (9104, 9101, 'Tires', 'Pressure', 4, NULL);"
				+ "INSERT INTO BOT_MPI_CannedNote (MPIPointID, Title, [Description]) VALUES (9101, 'Worn', 'Pads at 3mm'), (9101, 'Good', 'Pads fine'), (9102, 'Scored', 'Rotors scored');"
				+ "INSERT INTO CannedJob (CannedJobID, CategoryID, [Description]) VALUES (9101, 9101, 'Replace front pads');"
				+ "INSERT INTO BOT_MPI_CannedJob (MPIPointID, CannedJobID) VALUES (9101, 9101);"
				+ "INSERT INTO BOT_MPI_AutoRec (MPIPointID, Color, Title, [Description]) VALUES (9101, 'Red', 'Front brakes', 'Replace front pads and rotors');"
				+ "INSERT INTO Employee (EmployeeID, FirstName, LastName) VALUES (9101, 'Tina', 'Ninetech');"
				+ "INSERT INTO SM.RepairOrderStatus (StatusID, StatusDescription) VALUES (9101, 'T9 Inspecting');"
				+ "INSERT INTO SharedSettings ([Key], [Value]) SELECT 'ShopPhone', '(555) 123-4567' WHERE NOT EXISTS (SELECT 1 FROM SharedSettings WHERE [Key] = 'ShopPhone')");
	}

	@After
	public void settle() throws Exception {
		// Called after every test so that work a test started has settled before the next test
		// seeds its data.
		StandIns.settle();
	}

	// A customer, vehicle and order sharing the id, without earlier inspections or notes
	private static void order(int id, String mileage) throws Exception {
		// Rows are deleted from the most dependent table outward: inspection details before
		// headers, line items before jobs, jobs before the order. The mileage is placed unquoted
		// through %2$s, so "NULL" leaves MileageIn null while "30000" stores a number. The
		// customer's e-mail address is built from the id and is checked later by the e-mail share.
		StandIns.execute(String.format("DELETE FROM BOT_Mobile_MPI_Detail WHERE MPIID IN (SELECT MPIID FROM BOT_Mobile_MPI_Header WHERE VehicleID = %1$d);"
				+ "DELETE FROM BOT_Mobile_MPI_Header WHERE VehicleID = %1$d; DELETE FROM ERCLineItem WHERE JobID IN (SELECT JobID FROM Job WHERE ERCID = %1$d);"
				+ "DELETE FROM Job WHERE ERCID = %1$d; DELETE FROM ERC WHERE ERCID = %1$d; DELETE FROM Vehicle WHERE VehicleID = %1$d; DELETE FROM Customer WHERE CustID = %1$d;"
				+ "INSERT INTO Customer (CustID, FirstName, LastName, EmailAddress, MobilePhone) VALUES (%1$d, 'Ivy', 'Nine', 'ivy%1$d@mail.example', '5550109');"
				+ "INSERT INTO Vehicle (VehicleID, CustID, [Year], Make, Model, VIN) VALUES (%1$d, %1$d, 2015, 'Honda', 'Civic', '2HGFB2F50FH500001');"
				+ "INSERT INTO ERC (ERCID, CustID, VehicleID, MileageIn) VALUES (%1$d, %1$d, %1$d, %2$s)", id, mileage));
	}

	// An inspection of the template on the order, inserted by the app's own SQL; answers its MPIID
	private String inspection(int id) throws Exception {
		// The order id fills the first four format arguments and 9101 fills the fifth, which is
		// the template; the placeholders' meaning comes from the resource string.
		StandIns.execute(String.format(app.getString(R.string.sql_insert_mpi_enhanced), id, id, id, id, 9101));
		// MAX picks the highest MPIID on the order, which is the row just inserted as long as ids
		// increase.
		return StandIns.query("SELECT MAX(MPIID) FROM BOT_Mobile_MPI_Header WHERE RepairOrderID = " + id);
	}

	private static String q(String sql) throws Exception {
		return StandIns.query(sql);
	}

	// The inspection's decisions in item order, e.g. "1,0,3,0"
	private static String decisions(String MPIID) {
		// Aggregating in MPIDetailID order follows the template's point order. For example, red on
		// the first point and yellow on the second reads "3,2,0,0", with green stored as 1 and no
		// decision as 0.
		return "SELECT STRING_AGG(CAST(Decision AS varchar), ',') WITHIN GROUP (ORDER BY MPIDetailID) FROM BOT_Mobile_MPI_Detail WHERE MPIID = " + MPIID;
	}

	// The work order window on the Inspection tab, as opened from WIP
	private static WorkOrderActivity tab(int id) {
		// Every id extra is the same string, because order gives the customer, vehicle and order
		// one shared id.
		String s = String.valueOf(id);
		Intent intent = new Intent().putExtra("RepairOrderID", s).putExtra("CustID", s).putExtra("VehicleID", s).putExtra("WorkOrder", s)
				.putExtra("Customer", "Ivy Nine").putExtra("Vehicle", "2015 Honda Civic").putExtra("Type", "RO");
		WorkOrderActivity activity = Robolectric.buildActivity(WorkOrderActivity.class, intent).setup().get();
		ActionBar bar = activity.getActionBar();
		// The last tab is selected, so this depends on the Inspection tab staying last in the
		// action bar.
		bar.selectTab(bar.getTabAt(bar.getTabCount() - 1));
		return activity;
	}

	private static ListView list(Activity activity, int count) throws Exception {
		StandIns.waitFor(() -> activity.findViewById(R.id.InspectionList) != null);
		ListView list = (ListView) activity.findViewById(R.id.InspectionList);
		// Waits for the exact count, so passing the wrong count makes the caller wait instead of
		// failing at an assertion.
		StandIns.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
		return list;
	}

	private static MPIActivity mpi(Intent intent) throws Exception {
		MPIActivity mpi = Robolectric.buildActivity(MPIActivity.class, intent).setup().get();
		// The screen counts as loaded only once all four template points exist as MPIView children
		// and the vehicle details line is no longer empty.
		StandIns.waitFor(() -> items(mpi).size() == 4 && !((TextView) mpi.findViewById(R.id.VehicleDetailsTextView)).getText().toString().equals(""));
		return mpi;
	}

	private static MPIActivity mpi(String MPIID, int id) throws Exception {
		return mpi(new Intent().putExtra("MPIID", MPIID).putExtra("VehicleID", String.valueOf(id)));
	}

	/**
	 * Keeps only MPIView children, skipping the group header rows, so indexes 0 to 3 are Front
	 * pads, Rotors, Tread depth and Pressure.
	 */
	private static List<MPIView> items(Activity mpi) {
		List<MPIView> items = new ArrayList<MPIView>();
		ViewGroup layout = (ViewGroup) mpi.findViewById(R.id.mpi_main_layout);
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (layout.getChildAt(i) instanceof MPIView) {
				items.add((MPIView) layout.getChildAt(i));
			}
		}
		return items;
	}

	// The showing dialog with the title, once it is up
	private static AlertDialog dialog(String title) throws Exception {
		StandIns.waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// Matching on the title stops an earlier dialog that is still the latest, or one with
			// another title, from satisfying the wait.
			return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void choose(String title, String item) throws Exception {
		ShadowAlertDialog d = shadowOf(dialog(title));
		// The item is looked up by its text; an item that is not in the list gives index -1.
		d.clickOnItem(Arrays.asList(d.getItems()).indexOf(item));
	}

	private static void press(String title, int button) throws Exception {
		dialog(title).getButton(button).performClick();
	}

	private static void waitToast(String text) throws Exception {
		StandIns.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static void waitSql(String expected, String sql) throws Exception {
		StandIns.waitFor(() -> expected.equals(q(sql)));
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	// The green, yellow, red and none weights of a totals bar
	private static String bar(View parent) {
		String weights = "";
		for (int id : new int[] { R.id.GreenTextView, R.id.YellowTextView, R.id.RedTextView, R.id.NoneTextView }) {
			// Each weight is truncated to an int, which gives a string such as "2 1 1 0" for green
			// 2, yellow 1, red 1 and none 0.
			weights += (int) ((LinearLayout.LayoutParams) parent.findViewById(id).getLayoutParams()).weight + " ";
		}
		return weights.trim();
	}

	@Test
	public void tabListsTotalsOpensInspectionAndUpdatesTotalsOnReturn() throws Exception {
		order(9111, "30000");
		String older = inspection(9111);
		// The older inspection gets finished totals and a timestamp one day back, so the list can
		// tell it apart from the newer one, which has none.
		StandIns.execute("UPDATE BOT_Mobile_MPI_Header SET GreenTotal = 2, YellowTotal = 1, RedTotal = 1, NoneTotal = 0, Technician = 'Tina Ninetech',"
				+ " InspectionStatus = 'Complete', DateTimeStamp = DATEADD(day, -1, GETDATE()) WHERE MPIID = " + older);
		String newer = inspection(9111);
		WorkOrderActivity activity = tab(9111);
		ListView list = list(activity, 2);
		// The newer inspection appears at position 0, so the older, completed one is row 1.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("T9 Safety Complete Tina Ninetech", text(row, R.id.ReportTitleTextView) + " " + text(row, R.id.InspectionStatusTextView) + " " + text(row, R.id.TechnicianTextView));
		assertEquals("2 1 1 0", bar(row));
		// A new inspection starts with all four points undecided, so only the none weight is set.
		assertEquals("0 0 0 4", bar(list.getAdapter().getView(0, null, list)));

		list.performItemClick(null, 0, 0);
		IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(newer, open.intent.getStringExtra("MPIID"));
		assertEquals("9111", open.intent.getStringExtra("VehicleID"));
		MPIActivity mpi = mpi(open.intent);
		items(mpi).get(0).findViewById(R.id.GreenRadioButton).performClick();
		waitSql("1,0,0,0", decisions(newer));
		// Only one of the four points is decided, so back finishes straight away without the
		// completion prompt.
		mpi.onBackPressed();
		assertTrue(mpi.isFinishing());
		// The result is handed to the work order by hand, and the list is then expected to reload
		// the totals.
		shadowOf(activity).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(mpi).getResultIntent());
		StandIns.waitFor(() -> ((InspectionItem) list.getAdapter().getItem(0)).GreenTotal == 1);
		InspectionItem item = (InspectionItem) list.getAdapter().getItem(0);
		// One green leaves three points undecided, and the first decision has moved the status to
		// In Progress.
		assertEquals("3 In Progress", item.NoneTotal + " " + item.InspectionStatus);
	}

	@Test
	public void addAsksOdometerOffersTemplatesInsertsPointsSetsStatusAndOpens() throws Exception {
		// MileageIn is left null so that adding an inspection asks for the odometer first.
		order(9121, "NULL");
		// This setting names the status "T9 Inspecting", whose StatusID is 9101; the final check
		// expects the order to have moved to it.
		app.getSharedPreferences("MySettings", Context.MODE_PRIVATE).edit().putString("StatusMultiPoint", "T9 Inspecting").commit();
		WorkOrderActivity activity = tab(9121);
		list(activity, 0);
		shadowOf(activity).clickMenuItem(R.id.action_add_inspection);
		((EditText) shadowOf(dialog("Odometer")).getView()).setText("45210");
		press("Odometer", DialogInterface.BUTTON_POSITIVE);
		choose("Inspection Type", "T9 Safety");
		StandIns.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MPIActivity.class.getName(), open.getComponent().getClassName());
		String MPIID = open.getStringExtra("MPIID");
		// The single concatenated value checks the title, odometer, Waiting status, four undecided
		// points, work order number and customer together.
		assertEquals("T9 Safety 45210 Waiting 4 9121 9121", q("SELECT ReportTitle + ' ' + CAST(Odometer AS varchar) + ' ' + InspectionStatus + ' ' + CAST(NoneTotal AS varchar) + ' '"
				+ " + WorkOrderNumber + ' ' + CAST(CustID AS varchar) FROM BOT_Mobile_MPI_Header WHERE MPIID = " + MPIID));
		assertEquals("9101,9102,9103,9104", q("SELECT STRING_AGG(CAST(MPIPointID AS varchar), ',') WITHIN GROUP (ORDER BY MPIDetailID) FROM BOT_Mobile_MPI_Detail WHERE MPIID = " + MPIID));
		waitSql("45210 9101", "SELECT CAST(MileageIn AS varchar) + ' ' + CAST(StatusID AS varchar) FROM ERC WHERE ERCID = 9121");
	}

	@Test
	public void addRefusesBadOdometerAndSaysWhenNoTemplatesOrNoEnhancedInspections() throws Exception {
		// The DELETE empties every template; setUp adds template 9101 again before the next test.
		order(9131, "NULL");
		StandIns.execute("DELETE FROM BOT_MPI_Header");
		WorkOrderActivity activity = tab(9131);
		list(activity, 0);
		shadowOf(activity).clickMenuItem(R.id.action_add_inspection);
		((EditText) shadowOf(dialog("Odometer")).getView()).setText("12k");
		press("Odometer", DialogInterface.BUTTON_POSITIVE);
		waitToast("Invalid odometer!");
		assertNull(q("SELECT MileageIn FROM ERC WHERE ERCID = 9131"));

		// Once MileageIn has a value the odometer dialog is skipped, and the empty template table
		// gives the no-templates message.
		StandIns.execute("UPDATE ERC SET MileageIn = 12000 WHERE ERCID = 9131");
		shadowOf(activity).clickMenuItem(R.id.action_add_inspection);
		waitToast("You currently do not have any inspection templates.  You can create new inspections in the Report Pro inspection designer.");
		// With the header table renamed away, the app reports that enhanced inspections are not
		// set up. The finally block renames it back so the later tests still find it.
		StandIns.execute("ALTER TABLE BOT_MPI_Header RENAME TO BOT_MPI_Header_T9");
		try {
			shadowOf(activity).clickMenuItem(R.id.action_add_inspection);
			waitToast("You currently do not have Enhanced Multipoint Inspections setup.  You can upgrade to this feature in the latest Report Pro release.");
		} finally {
			StandIns.execute("ALTER TABLE BOT_MPI_Header_T9 RENAME TO BOT_MPI_Header");
		}
		assertEquals("0", q("SELECT COUNT(*) FROM BOT_Mobile_MPI_Header WHERE RepairOrderID = 9131"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void addSaysWhenTheOdometerAndTemplateCheckFails() throws Exception {
		order(9221, "30000");
		WorkOrderActivity activity = tab(9221);
		list(activity, 0);
		// With the database down, the combined odometer and template lookup fails and only a toast
		// is shown.
		StandIns.databaseDown(true);
		try {
			shadowOf(activity).clickMenuItem(R.id.action_add_inspection);
			waitToast("There was a problem getting the odometer and inspection templates.");
		} finally {
			StandIns.databaseDown(false);
		}
	}

	@Test
	public void longPressDeletesInspectionAfterAsking() throws Exception {
		order(9141, "30000");
		String MPIID = inspection(9141);
		WorkOrderActivity activity = tab(9141);
		ListView list = list(activity, 1);
		// The listener is called directly at position 0, the only row.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		press("Delete Inspection", DialogInterface.BUTTON_POSITIVE);
		list(activity, 0);
		assertEquals("0", q("SELECT COUNT(*) FROM BOT_Mobile_MPI_Header WHERE MPIID = " + MPIID));
	}

	@Test
	public void mpiDecisionsNotesRecommendationsTechnicianAndStatus() throws Exception {
		order(9151, "30000");
		String MPIID = inspection(9151);
		MPIActivity mpi = mpi(MPIID, 9151);
		View root = mpi.getWindow().getDecorView();
		assertEquals("T9 Safety", mpi.getActionBar().getTitle().toString());
		assertEquals("2015 Honda Civic Waiting", text(root, R.id.VehicleDetailsTextView) + " " + text(root, R.id.InspectionStatusEditText));
		List<String> shown = new ArrayList<String>();
		ViewGroup layout = (ViewGroup) mpi.findViewById(R.id.mpi_main_layout);
		for (int i = 0; i < layout.getChildCount(); i++) {
			View v = layout.getChildAt(i);
			// Group header rows hold their group name in their first child, and point rows give
			// their description, so this checks the order in which groups and points are
			// interleaved.
			shown.add(v instanceof MPIView ? ((MPIView) v).getDescription() : ((TextView) ((ViewGroup) v).getChildAt(0)).getText().toString());
		}
		assertEquals(Arrays.asList("Brakes", "Front pads", "Rotors", "Tires", "Tread depth", "Pressure"), shown);
		String detail = " FROM BOT_Mobile_MPI_Detail WHERE MPIID = " + MPIID + " AND MPIPointID = ";

		MPIView pads = items(mpi).get(0);
		// Point 9101 has an auto recommendation row, so red offers to add it. Accepting creates a
		// job titled from the recommendation and copies its text onto the detail.
		pads.findViewById(R.id.RedRadioButton).performClick();
		press("Auto add recommendation?", DialogInterface.BUTTON_POSITIVE);
		waitSql("Front brakes", "SELECT Title FROM Job WHERE ERCID = 9151");
		assertEquals("Replace front pads and rotors", q("SELECT RecommendText" + detail + "9101"));
		// The first decision on a Waiting inspection moves it to In Progress and records a
		// StartTime.
		items(mpi).get(1).findViewById(R.id.YellowRadioButton).performClick();
		waitToast("The inspection status is now set to 'In Progress'");
		waitSql("3,2,0,0", decisions(MPIID));
		waitSql("In Progress 1", "SELECT InspectionStatus + ' ' + CAST(COUNT(StartTime) AS varchar) FROM BOT_Mobile_MPI_Header WHERE MPIID = " + MPIID + " GROUP BY InspectionStatus");
		// Red and yellow on two of the four points give the weights green 0, yellow 1, red 1 and
		// none 2.
		assertEquals("0 1 1 2", bar(root));
		// Clicking the chosen button again clears the decision to 0, so red drops out of the
		// totals.
		pads.findViewById(R.id.RedRadioButton).performClick();
		waitSql("0,2,0,0", decisions(MPIID));
		assertEquals("0 1 0 3", bar(root));

		pads.findViewById(R.id.NoteEditText).performClick();
		// Point 9101 has two canned notes, so a list is offered first; the chosen note's
		// description prefills the note dialog for editing.
		choose("Select Canned Note", "Worn");
		AlertDialog note = dialog("Technician Note");
		assertEquals("Pads at 3mm", ((EditText) shadowOf(note).getView()).getText().toString());
		((EditText) shadowOf(note).getView()).setText("Pads at 3mm, driver's side");
		note.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitSql("Pads at 3mm, driver's side", "SELECT Note" + detail + "9101");
		assertEquals("Pads at 3mm, driver's side", pads.getNote());

		pads.findViewById(R.id.RecommendationEditText).performClick();
		choose("Add Recommendation", "Replace front pads");
		// A canned job sets both CannedJobID and RecommendText, and the long press below clears
		// both.
		waitSql("9101 Replace front pads", "SELECT CAST(CannedJobID AS varchar) + ' ' + RecommendText" + detail + "9101");
		assertEquals("Replace front pads", pads.getRecommendation());
		pads.findViewById(R.id.RecommendationEditText).performLongClick();
		press("Delete Recommendation", DialogInterface.BUTTON_POSITIVE);
		waitSql("0", "SELECT COUNT(CannedJobID) + COUNT(RecommendText)" + detail + "9101");

		// The technician field reacts to a touch-down event rather than a click.
		mpi.findViewById(R.id.TechnicianEditText).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		choose("Technician", "Tina Ninetech");
		waitSql("Tina Ninetech 9101", "SELECT Technician + ' ' + CAST(TechnicianID AS varchar) FROM BOT_Mobile_MPI_Header WHERE MPIID = " + MPIID);
		// With this setting, choosing Complete also moves the order to status 9101, and an EndTime
		// is recorded next to the StartTime.
		app.getSharedPreferences("MySettings", Context.MODE_PRIVATE).edit().putString("StatusMultiPointCompleted", "T9 Inspecting").commit();
		mpi.findViewById(R.id.InspectionStatusEditText).performClick();
		choose("Status", "Complete");
		waitSql("9101", "SELECT StatusID FROM ERC WHERE ERCID = 9151");
		waitSql("Complete 1 1", "SELECT InspectionStatus + ' ' + CAST(COUNT(StartTime) AS varchar) + ' ' + CAST(COUNT(EndTime) AS varchar) FROM BOT_Mobile_MPI_Header WHERE MPIID = " + MPIID + " GROUP BY InspectionStatus");
		assertEquals("Tina Ninetech Complete", text(root, R.id.TechnicianEditText) + " " + text(root, R.id.InspectionStatusEditText));
	}

	@Test
	public void mpiSaysWhenItsItemsCannotBeRead() throws Exception {
		StandIns.databaseDown(true);
		try {
			// MPIID and VehicleID are arbitrary, because the item read fails before either is
			// used.
			Robolectric.buildActivity(MPIActivity.class, new Intent().putExtra("MPIID", "1").putExtra("VehicleID", "1")).setup();
			waitToast("There was a problem getting the inspection items.");
		} finally {
			StandIns.databaseDown(false);
		}
	}

	@Test
	public void cannedNoteBranchesAndPointWithoutJobs() throws Exception {
		order(9161, "30000");
		MPIActivity mpi = mpi(inspection(9161), 9161);
		// Point 9102 has exactly one canned note, so the note dialog opens already filled with it
		// and no choice list is shown.
		items(mpi).get(1).findViewById(R.id.NoteEditText).performClick();
		assertEquals("Rotors scored", ((EditText) shadowOf(dialog("Technician Note")).getView()).getText().toString());
		dialog("Technician Note").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Point 9103 has no canned notes, so the dialog shows the note the point already holds.
		items(mpi).get(2).setNote("Even wear");
		items(mpi).get(2).findViewById(R.id.NoteEditText).performClick();
		assertEquals("Even wear", ((EditText) shadowOf(dialog("Technician Note")).getView()).getText().toString());
		// No canned job is linked to point 9103.
		items(mpi).get(2).findViewById(R.id.RecommendationEditText).performClick();
		waitToast("There are no jobs linked to this point.");
	}

	@Test
	public void mpiPassAllNextPreviousAndCompletionPrompt() throws Exception {
		order(9171, "30000");
		String MPIID = inspection(9171);
		MPIActivity mpi = mpi(MPIID, 9171);
		List<MPIView> items = items(mpi);
		ScrollView scroll = (ScrollView) mpi.findViewById(R.id.scrollView);
		mpi.findViewById(R.id.MPINextButton).performClick();
		mpi.findViewById(R.id.MPINextButton).performClick();
		// Two Next presses scroll to the top of the third item, and Prev returns to the second.
		// The check on tops shows the items are laid out in increasing positions.
		StandIns.waitFor(() -> scroll.getScrollY() == items.get(2).getTop());
		assertTrue(items.get(2).getTop() > items.get(1).getTop());
		mpi.findViewById(R.id.MPIPrevButton).performClick();
		StandIns.waitFor(() -> scroll.getScrollY() == items.get(1).getTop());

		items.get(3).findViewById(R.id.RedRadioButton).performClick();
		// Pass All overrides the red already set on the last point, so all four read green.
		shadowOf(mpi).clickMenuItem(R.id.action_mpi_pass_all);
		press("Pass All", DialogInterface.BUTTON_POSITIVE);
		waitSql("1,1,1,1", decisions(MPIID));
		for (MPIView item : items) {
			assertEquals(1, item.getDecision());
		}
		assertEquals("4 0 0 0", bar(mpi.getWindow().getDecorView()));

		waitSql("In Progress", "SELECT InspectionStatus FROM BOT_Mobile_MPI_Header WHERE MPIID = " + MPIID);
		// Every point is decided but the inspection is still In Progress, so back asks whether to
		// complete it instead of finishing.
		mpi.onBackPressed();
		assertFalse(mpi.isFinishing());
		AlertDialog prompt = dialog("Status");
		assertEquals("Do you want to mark this inspection as complete?", shadowOf(prompt).getMessage().toString());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandIns.waitFor(mpi::isFinishing);
		// The result intent carries the MPIID back to the caller.
		assertEquals(MPIID, shadowOf(mpi).getResultIntent().getStringExtra("MPIID"));
		waitSql("Complete 1", "SELECT InspectionStatus + ' ' + CAST(COUNT(EndTime) AS varchar) FROM BOT_Mobile_MPI_Header WHERE MPIID = " + MPIID + " GROUP BY InspectionStatus");
	}

	@Test
	public void threeQuartersDecidedLeavesWithoutPrompt() throws Exception {
		order(9181, "30000");
		MPIActivity mpi = mpi(inspection(9181), 9181);
		for (int i = 0; i < 3; i++) {
			items(mpi).get(i).findViewById(R.id.GreenRadioButton).performClick();
		}
		mpi.onBackPressed();
		assertTrue(mpi.isFinishing());
	}

	// The camera app: writes the photo where the intent asks and answers OK
	private static void camera(Activity activity) throws Exception {
		IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		File photo = new File(((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		photo.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "png", photo);
		shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
	}

	@Test
	public void itemPhotosTakeUploadDeleteAndCountBack() throws Exception {
		order(9191, "30000");
		String MPIID = inspection(9191);
		String detail = q("SELECT MPIDetailID FROM BOT_Mobile_MPI_Detail WHERE MPIPointID = 9101 AND MPIID = " + MPIID);
		String images = "SELECT COUNT(*) FROM BOT_Mobile_MPIImage WHERE ImageUnique IS NOT NULL AND MPIDetailID = " + detail;
		MPIActivity mpi = mpi(MPIID, 9191);
		MPIView pads = items(mpi).get(0);
		assertEquals("0 Image(s)", text(pads, R.id.MPIImageCountTextView));

		// A long press opens the photo screen with ImageCaptureOnCreate set, so the camera starts
		// as soon as that screen is created.
		pads.findViewById(R.id.MPIImageButton).performLongClick();
		IntentForResult open = shadowOf(mpi).getNextStartedActivityForResult();
		assertTrue(open.intent.getBooleanExtra("ImageCaptureOnCreate", false));
		MPIImageActivity photos = Robolectric.buildActivity(MPIImageActivity.class, open.intent).setup().get();
		assertEquals("Front pads", photos.getActionBar().getTitle().toString());
		camera(photos);
		GridView grid = (GridView) photos.findViewById(R.id.MPIImageGridView);
		// The grid holds one more entry than there are photos: one photo gives 2, and tapping
		// position 0 starts another capture, which gives 3.
		StandIns.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
		grid.performItemClick(null, 0, 0);
		camera(photos);
		StandIns.waitFor(() -> grid.getAdapter().getCount() == 3);
		assertEquals("2", q(images));
		// Grid items past position 0 are image ids, and each uploaded one is expected in
		// WebStandIn.Images.
		String guid = (String) grid.getAdapter().getItem(1);
		assertTrue(WebStandIn.Images.containsKey(guid));

		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 1);
		press("Delete Image", DialogInterface.BUTTON_POSITIVE);
		// Deleting removes both the database row and the uploaded image, so the count returns to
		// 1.
		StandIns.waitFor(() -> grid.getAdapter().getCount() == 2 && !WebStandIn.Images.containsKey(guid));
		assertEquals("1", q(images));
		photos.onBackPressed();
		// The photo screen's result makes the item refresh its image count label.
		shadowOf(mpi).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(photos).getResultIntent());
		assertEquals("1 Image(s)", text(pads, R.id.MPIImageCountTextView));
	}

	// Shares the inspection by the choice in the Share list (null: the Browser menu item); answers the started intent
	private static Intent share(MPIActivity mpi, String choice) throws Exception {
		// A null choice uses the Browser menu item instead of the Share list.
		if (choice == null) {
			shadowOf(mpi).clickMenuItem(R.id.action_mpi_web_browser);
		} else {
			shadowOf(mpi).clickMenuItem(R.id.action_mpi_share);
			choose("Share", choice);
		}
		StandIns.waitFor(() -> shadowOf(mpi).peekNextStartedActivity() != null);
		return shadowOf(mpi).getNextStartedActivity();
	}

	private static String lastNote(int id) throws Exception {
		// Line items with part_labor 5 are notes, and the newest one on the order is the note
		// added by the last share.
		return q("SELECT TOP 1 l.[Description] FROM ERCLineItem l JOIN Job j ON j.JobID = l.JobID WHERE l.part_labor = 5 AND j.ERCID = " + id + " ORDER BY l.LineItemID DESC");
	}

	@Test
	public void shareUploadsReportShortensLinkAddsNoteAndOffersChooser() throws Exception {
		order(9201, "30000");
		String MPIID = inspection(9201);
		MPIActivity mpi = mpi(MPIID, 9201);
		items(mpi).get(0).findViewById(R.id.GreenRadioButton).performClick();
		waitSql("1,0,0,0", decisions(MPIID));
		Intent chooser = share(mpi, "Other");
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		String link = send.getStringExtra(Intent.EXTRA_TEXT);
		// The shared link is a shortened one, and the same link is written into the order's newest
		// note line.
		assertTrue(link, link.startsWith("https://short-links.example/"));
		assertEquals("Multipoint Inspection Report: " + link, lastNote(9201));
		assertEquals("T9 Safety", q("SELECT Title FROM Job WHERE ERCID = 9201"));
		String report = HttpHelper.HttpGet(link, "");
		// Fetching the link returns the report with its XML escaped, and the first point shows its
		// Green decision.
		assertTrue(report, report.contains("&lt;ReportTitle>T9 Safety&lt;/ReportTitle>") && report.contains("&lt;Description>Front pads&lt;/Description>&lt;Decision>Green&lt;/Decision>"));
	}

	@Test
	public void shareByTextMessageEmailBrowserNoteOnlyTeamChatAndFailure() throws Exception {
		order(9211, "30000");
		String MPIID = inspection(9211);
		MPIActivity mpi = mpi(MPIID, 9211);
		Intent text = share(mpi, "Text Message");
		assertEquals(TextMessageActivity.class.getName(), text.getComponent().getClassName());
		assertEquals(MPIID, text.getStringExtra("MPIID"));
		assertEquals("Multipoint Inspection Report: " + text.getStringExtra("MessageText"), lastNote(9211));
		Intent mail = share(mpi, "E-mail").getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO + " mailto:ivy9211@mail.example", mail.getAction() + " " + mail.getScheme() + ":" + mail.getData().getSchemeSpecificPart());
		assertEquals("Multipoint Inspection Report: " + mail.getStringExtra(Intent.EXTRA_TEXT), lastNote(9211));
		Intent browser = share(mpi, null);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("Multipoint Inspection Report: " + browser.getDataString(), lastNote(9211));

		shadowOf(mpi).clickMenuItem(R.id.action_mpi_share);
		choose("Share", "Note Only");
		// Note Only adds the report job and note but starts no activity, so the job count rises
		// with nothing started.
		StandIns.waitFor(() -> q("SELECT COUNT(*) FROM Job WHERE ERCID = 9211").equals("4"));
		assertNull(shadowOf(mpi).getNextStartedActivity());
		shadowOf(mpi).clickMenuItem(R.id.action_mpi_share);
		choose("Share", "Team Chat");
		// Team Chat is refused until MobileUserEmployeeID names the sending employee.
		waitToast("You must assign a user to this device before sending a Team Chat...");
		app.getSharedPreferences("MySettings", Context.MODE_PRIVATE).edit().putString("MobileUserEmployeeID", "9101").commit();
		shadowOf(mpi).clickMenuItem(R.id.action_mpi_share);
		choose("Share", "Team Chat");
		String chat = "SELECT TOP 1 MessageText FROM BOT_Mobile_TeamChat WHERE SentFromUserID = 9101 AND SentToUserID IS NULL ORDER BY TeamChatID DESC";
		// The chat message has no recipient, and its text is the same link that appears in the
		// note.
		StandIns.waitFor(() -> q(chat) != null && q("SELECT COUNT(*) FROM Job WHERE ERCID = 9211").equals("6"));
		assertEquals("Multipoint Inspection Report: " + q(chat), lastNote(9211));

		SSLSocketFactory trusted = HttpsURLConnection.getDefaultSSLSocketFactory();
		// An SSL context with no trust managers makes every HTTPS certificate check fail, so
		// report generation fails. The default factory is restored in finally.
		SSLContext untrusted = SSLContext.getInstance("TLS");
		untrusted.init(null, new TrustManager[0], null);
		HttpsURLConnection.setDefaultSSLSocketFactory(untrusted.getSocketFactory());
		try {
			shadowOf(mpi).clickMenuItem(R.id.action_mpi_share);
			choose("Share", "Other");
			waitToast("Report generation failed, please try again..");
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(trusted);
		}
		// A failed share adds no job, so the count stays at 6 and no activity is started.
		assertEquals("6", q("SELECT COUNT(*) FROM Job WHERE ERCID = 9211"));
		assertNull(shadowOf(mpi).getNextStartedActivity());
	}
}
