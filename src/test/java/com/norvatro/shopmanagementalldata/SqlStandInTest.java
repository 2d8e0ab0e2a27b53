package com.norvatro.shopmanagementalldata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import net.casper.data.model.CDataRowSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SqlStandInTest {
	private Context context;

	@Before
	public void setUp() throws Exception {
		StandIns.start();
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void settle() throws Exception {
		StandIns.settle();
	}

	@Test
	public void tablesCheckCreatesTheAppTablesOnceAndRecordsVersionSix() throws Exception {
		// Resets first so the check really creates every table instead of finding them already
		// there.
		StandIns.resetDatabase();
		// The connection is made before the tables exist; TableExists is asked afterwards on the
		// same object.
		final SQLConnection sql = new SQLConnection(context);
		StandIns.createAppTables();
		for (String table : new String[] { "MPI_Header", "MPI_Detail", "MPIImage", "Version", "SignatureImage", "TeamChat",
				"TechWorksheet", "VehicleImage", "LineItemImage" }) {
			assertTrue(table, sql.TableExists("BOT_Mobile_" + table));
		}
		StandIns.execute("INSERT INTO BOT_Mobile_TeamChat (SentFromUserID, SentToUserID, MessageText) VALUES (1, 2, 'kept')");

		// A second run must keep existing rows: the kept message and an unchanged version table
		// prove nothing was dropped or added.
		StandIns.createAppTables();
		assertEquals("kept", StandIns.query("SELECT MessageText FROM BOT_Mobile_TeamChat WHERE SentToUserID = 2"));
		// Six version rows with a highest version of 6, so the rerun added none.
		assertEquals("6 6", StandIns.query("SELECT COUNT(*) || ' ' || MAX(VersionNumber) FROM BOT_Mobile_Version"));
	}

	@Test
	public void fillOfAnInsertBatchReturnsTheNewId() throws Exception {
		// The insert statement is formatted with CustID 34001, and Fill must return the row
		// carrying the new VehicleID.
		ResultSet results = new SQLConnection(context).Fill(String.format(context.getString(R.string.sql_insert_vehicle), "34001"));
		assertTrue(results.next());
		assertEquals(StandIns.query("SELECT MAX(VehicleID) FROM Vehicle WHERE CustID = 34001"), results.getString("VehicleID"));
	}

	@Test
	public void helperFillHandsRowsToTheListenerAndNullOnAnError() throws Exception {
		// Deleting before inserting keeps exactly one 't34' row across reruns.
		StandIns.execute("DELETE FROM SharedSettings WHERE [Key] = 't34'; INSERT INTO SharedSettings ([Key],[Value]) VALUES ('t34','row')");
		final List<CDataRowSet> answers = new ArrayList<CDataRowSet>();
		SQLHelper helper = new SQLHelper(context);
		helper.setQueryCompleteListener(results -> answers.add(results));
		helper.fill("SELECT [Value] FROM SharedSettings WHERE [Key] = 't34'");
		// The listener runs after a background query, so the test waits for the answer count to
		// reach 1.
		StandIns.waitFor(() -> answers.size() == 1);
		assertTrue(answers.get(0).next());
		assertEquals("row", answers.get(0).getString("value"));

		helper.fill("SELECT [Value] FROM NoSuchTable");
		StandIns.waitFor(() -> answers.size() == 2);
		// A failing query still reaches the listener, but with null instead of rows.
		assertNull(answers.get(1));
	}
}
