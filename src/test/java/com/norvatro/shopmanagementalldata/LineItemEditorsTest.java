/*
 * Robolectric tests that tapping line items in the order's jobs list and history list opens the
 * right editor with the right IsEditable flag. Editable editors are expected to save on back,
 * while read-only editors and editors that failed to load must not save. setUp seeds vehicle 8818
 * with open order 8811 and posted orders 8812 and 8813, each with one job carrying part, labor,
 * sublet, note and misc lines, and a report-link note on 8811. Opening orders, paging and finding
 * rows use OrderTabJobsTest's static helpers.
 */
package com.norvatro.shopmanagementalldata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LineItemEditorsTest {

	@Before
	public void setUp() throws Exception {
		StandIns.start();
		// The cross join gives every job five lines whose descriptions are its title plus a
		// suffix, for example "Open job labor". The final UPDATE puts an apostrophe in one
		// description so the history search has to handle quoting.
		StandIns.createAppTables();
		// order 8811 is open, 8812 and 8813 are posted orders of the same vehicle 8818
		StandIns.execute("DELETE FROM ERCLineItem WHERE JobID IN (SELECT JobID FROM Job WHERE ERCID IN (8811, 8812, 8813)); DELETE FROM Job WHERE ERCID IN (8811, 8812, 8813);"
				+ "DELETE FROM ERC WHERE ERCID IN (8811, 8812, 8813);"
				+ "INSERT INTO ERC (ERCID, VehicleID, PostedDate) VALUES (8811, 8818, NULL), (8812, 8818, '2024-03-05'), (8813, 8818, '2023-01-02');"
				+ "INSERT INTO Job (ERCID, Title, [Include]) VALUES (8811, 'Open job', 1), (8812, 'Posted job', 1), (8813, 'Older job', 1);"
				+ "INSERT INTO ERCLineItem (JobID, part_labor, [Description], Performed, PartNo, RefNo, Vendor, Quantity, [Hours], [Include]) SELECT j.JobID, p, j.Title + d, 'Done', 'P1', 'R1', 'Acme', 1, 2, 1 FROM Job j, "
				+ "(VALUES (0, ' part'), (1, ' labor'), (4, ' sublet'), (5, ' note'), (6, ' misc')) t(p, d) WHERE j.ERCID IN (8811, 8812, 8813);"
				+ "INSERT INTO ERCLineItem (JobID, part_labor, [Description], [Include]) SELECT JobID, 5, 'Multipoint Inspection Report: https://short-links.example/r8', 1 FROM Job WHERE ERCID = 8811;"
				+ "UPDATE ERCLineItem SET [Description] = 'Older O''Reilly filter' WHERE [Description] = 'Older job part'");
	}

	@After
	public void settle() throws Exception {
		StandIns.settle();
	}

	// Taps the item in the list; answers the editor it starts, after its details are shown
	private static <T extends Activity> T Tap(Activity host, ListView list, String text, Class<T> editor, boolean editable) throws Exception {
		// The row view is passed to the click so that the list's handler sees a real item view.
		int position = OrderTabJobsTest.Position(list, text);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		Intent intent = shadowOf(host).getNextStartedActivity();
		assertEquals(editor.getName(), intent.getComponent().getClassName());
		// The default is the opposite of the expected value, so a missing IsEditable extra fails
		// the check.
		assertEquals(editable, intent.getBooleanExtra("IsEditable", !editable));
		T activity = Robolectric.buildActivity(editor, intent).setup().get();
		// Waits until the editor's description field is filled, which shows that its details
		// loaded.
		StandIns.waitFor(() -> Text(activity, Field(activity)).length() > 0);
		return activity;
	}

	private static int Field(Activity editor) {
		// Any editor other than part, labor or sublet is treated as the note editor.
		return editor instanceof PartActivity ? R.id.PartDescriptionEditText : editor instanceof LaborActivity ? R.id.LaborDescriptionEditText
				: editor instanceof SubletActivity ? R.id.SubletDescriptionEditText : R.id.NoteTextEditText;
	}

	private static String Text(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	private static void Type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void editorsOpenFromTheOrderAndSaveOnBack() throws Exception {
		WorkOrderActivity order = OrderTabJobsTest.Open("8811", "8818").get();
		ListView list = (ListView) OrderTabJobsTest.Page(order, 2).getView().findViewById(R.id.OrderList);
		// The misc row appearing is taken to mean the whole job's lines are listed.
		StandIns.waitFor(() -> OrderTabJobsTest.Position(list, "Open job misc") >= 0);

		PartActivity part = Tap(order, list, "Open job part", PartActivity.class, true);
		assertEquals("P1 R1 Acme 1.00", Text(part, R.id.PartNoEditText) + " " + Text(part, R.id.PartRefNoEditText) + " " + Text(part, R.id.PartVendorEditText) + " " + Text(part, R.id.PartQuantityEditText));
		// The vendor field cannot take focus even though the part is editable.
		assertFalse(part.findViewById(R.id.PartVendorEditText).isFocusable());
		Type(part, R.id.PartDescriptionEditText, "Open job's part");
		Type(part, R.id.PartNoEditText, "P2");
		Type(part, R.id.PartRefNoEditText, "R2");
		Type(part, R.id.PartQuantityEditText, "3");
		part.onBackPressed();
		// The row is found by its new description, so the description and the other fields must
		// all have been saved on back.
		StandIns.waitFor(() -> "P2 R2 3.00".equals(StandIns.query("SELECT PartNo + ' ' + RefNo + ' ' + CAST(Quantity AS varchar) FROM ERCLineItem WHERE [Description] = 'Open job''s part'")));

		LaborActivity labor = Tap(order, list, "Open job labor", LaborActivity.class, true);
		assertEquals("Done 2.00", Text(labor, R.id.LaborPerformedEditText) + " " + Text(labor, R.id.LaborHoursChargedEditText));
		Type(labor, R.id.LaborPerformedEditText, "Replaced");
		Type(labor, R.id.LaborHoursChargedEditText, "1.5");
		labor.onBackPressed();
		StandIns.waitFor(() -> "Replaced 1.50".equals(StandIns.query("SELECT Performed + ' ' + CAST([Hours] AS varchar) FROM ERCLineItem WHERE [Description] = 'Open job labor'")));
		// Misc lines, part_labor 6, open in the labor editor.
		Tap(order, list, "Open job misc", LaborActivity.class, true);

		SubletActivity sublet = Tap(order, list, "Open job sublet", SubletActivity.class, true);
		assertEquals("Acme", Text(sublet, R.id.SubletVendorEditText));
		Type(sublet, R.id.SubletPerformedEditText, "Machined");
		Type(sublet, R.id.SubletVendorEditText, "O'Neil Machine");
		sublet.onBackPressed();
		StandIns.waitFor(() -> "Machined O'Neil Machine".equals(StandIns.query("SELECT Performed + ' ' + Vendor FROM ERCLineItem WHERE [Description] = 'Open job sublet'")));

		NoteActivity note = Tap(order, list, "Open job note", NoteActivity.class, true);
		Type(note, R.id.NoteTextEditText, "Customer's note");
		note.onBackPressed();
		StandIns.waitFor(() -> "1".equals(StandIns.query("SELECT COUNT(*) FROM ERCLineItem WHERE [Description] = 'Customer''s note'")));

		// A note holding a report link opens the browser on that link instead of the note editor.
		int report = OrderTabJobsTest.Position(list, "Multipoint Inspection Report: https://short-links.example/r8");
		list.performItemClick(list.getAdapter().getView(report, null, list), report, report);
		Intent browser = shadowOf(order).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://short-links.example/r8", browser.getDataString());
	}

	@Test
	public void editorsThatCannotLoadTheirDetailsSayItAndSaveNothingOnBack() throws Exception {
		for (Class<? extends Activity> editor : java.util.Arrays.asList(PartActivity.class, LaborActivity.class, SubletActivity.class, NoteActivity.class)) {
			// Each class name gives its type word, for example PartActivity gives "part", which
			// matches the seeded description and the toast text.
			String type = editor.getSimpleName().replace("Activity", "").toLowerCase();
			String id = StandIns.query("SELECT LineItemID FROM ERCLineItem WHERE [Description] = 'Open job " + type + "'");
			StandIns.databaseDown(true);
			// The database is down only while the editor is built and settled, so the back press
			// below could save if the editor tried to.
			Activity activity = Robolectric.buildActivity(editor, new Intent().putExtra("LineItemID", id).putExtra("IsEditable", true)).setup().get();
			StandIns.settle();
			StandIns.databaseDown(false);
			assertTrue(ShadowToast.showedToast("There was a problem getting the " + type + " details."));
			activity.onBackPressed();
			StandIns.settle();
			assertEquals("Open job " + type, StandIns.query("SELECT [Description] FROM ERCLineItem WHERE LineItemID = " + id));
		}
	}

	@Test
	public void historySearchesPostedOrdersAndOpensEditorsReadOnly() throws Exception {
		WorkOrderActivity order = OrderTabJobsTest.Open("8811", "8818").get();
		HistoryFragment history = (HistoryFragment) OrderTabJobsTest.Page(order, 3);
		ListView list = (ListView) history.getView().findViewById(R.id.HistoryList);
		// The two posted orders give six rows each, a job and its five lines, so there are 12 rows
		// and the open order contributes none.
		StandIns.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 12);
		assertEquals(-1, OrderTabJobsTest.Position(list, "Open job"));
		assertEquals("3/5/2024", ((HistoryItem) list.getAdapter().getItem(0)).PostedDate);

		order.getActionBar().selectTab(order.getActionBar().getTabAt(2));
		assertEquals("HISTORY", order.getActionBar().getSelectedTab().getText());
		OrderTabJobsTest.Menu(order, R.id.menu_history_search);
		assertEquals(android.view.View.VISIBLE, history.getView().findViewById(R.id.HistorySearchLayout).getVisibility());
		EditText search = (EditText) history.getView().findViewById(R.id.HistorySearchEditText);
		search.setText("O'Reilly");
		// The search text contains an apostrophe and matches only the older order's rows, six of
		// them.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		StandIns.waitFor(() -> list.getAdapter().getCount() == 6);
		assertEquals("Older job", ((HistoryItem) list.getAdapter().getItem(0)).Title);
		// Leaving the search restores the full list, and searching again must give the same
		// result.
		history.getView().findViewById(R.id.HistorySearchExitImageButton).performClick();
		StandIns.waitFor(() -> list.getAdapter().getCount() == 12);
		search.setText("O'Reilly");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		StandIns.waitFor(() -> list.getAdapter().getCount() == 6);

		PartActivity part = Tap(order, list, "Older O'Reilly filter", PartActivity.class, false);
		assertFalse(part.findViewById(R.id.PartNoEditText).isFocusable());
		Type(part, R.id.PartNoEditText, "X9");
		part.onBackPressed();
		for (Class<? extends Activity> editor : java.util.Arrays.asList(LaborActivity.class, SubletActivity.class, NoteActivity.class)) {
			String type = editor == LaborActivity.class ? "labor" : editor == SubletActivity.class ? "sublet" : "note";
			Activity activity = Tap(order, list, "Older job " + type, editor, false);
			assertFalse(activity.findViewById(Field(activity)).isFocusable());
			Type(activity, Field(activity), "changed");
			activity.onBackPressed();
		}
		// Read-only editors are given time to save anything before the count confirms that nothing
		// changed.
		Thread.sleep(1000);
		assertEquals("0", StandIns.query("SELECT COUNT(*) FROM ERCLineItem WHERE PartNo = 'X9' OR [Description] = 'changed'"));
	}
}
