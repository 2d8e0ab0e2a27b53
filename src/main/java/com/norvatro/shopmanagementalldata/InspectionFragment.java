/*
 * Shows a vehicle's inspection history and starts new inspections for one repair order, using
 * AsyncTasks that run SQL through SQLConnection off the UI thread and then update views in
 * onPostExecute. Values from the fragment's arguments bundle (repair order, work order, customer,
 * vehicle) go into the queries. Adding an inspection is a chain of tasks: the verify task checks
 * the repair order's odometer and loads templates, and the odometer prompt and update task loop
 * back into it when needed. The chosen template goes to the insert task, and the new MPIID opens
 * MPIActivity. A RESULT_OK return from that activity updates the inspection header and reloads the
 * list, while HasActivityResult stops onResume from also reloading it.
 */
package com.norvatro.shopmanagementalldata;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class InspectionFragment extends Fragment {
    String RepairOrderID;
    String WorkOrderNumber;
    String VehicleID;
    /**
     * Set in onActivityResult, which runs before onResume when MPIActivity returns. onResume then
     * skips its reload and leaves the refresh to UpdateMPIHeaderTask, and clears the flag; onStop
     * also clears it.
     */
    Boolean HasActivityResult = false;
    ProgressBar InspectionProgressBar;
    private ListView list;
    String CustID;
    /**
     * InspectionItemList backs the adapter and the click handlers. InspectionItemListTemp is
     * filled on the background thread and copied over only when the whole query succeeded, so a
     * failed load leaves the displayed list as it was.
     */
    List<InspectionItem> InspectionItemList;
    List<InspectionItem> InspectionItemListTemp;

    /**
     * Set by the verify task from whether the BOT_MPI_Header table exists; it is only evaluated
     * again while MPITemplateList is empty.
     */
    private boolean IsEnhancedMultiPoint = false;
    /**
     * This list and MPITemplateDescriptionList are filled together in one loop, so index n in the
     * title list shown in the picker is the template at index n. They are loaded once per fragment
     * instance and reused after that.
     */
    private List<MPITemplate> MPITemplateList = new ArrayList<MPITemplate>();
    private List<String> MPITemplateDescriptionList = new ArrayList<String>();
    /**
     * Written on the verify task's background thread and read in its onPostExecute; true when the
     * repair order has no MileageIn above 0.
     */
    private boolean IsOdometerNeeded = false;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_inspection, container, false);

        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/roboto-light.ttf");
        Utilities.applyFonts(rootView, font);

        // Every key is read without checks, so the fragment must be created with an arguments
        // bundle; a missing key leaves its field null, which String.format later writes into the
        // SQL as the text null.
        Bundle bundle = this.getArguments();
        RepairOrderID = bundle.getString("RepairOrderID");
        WorkOrderNumber = bundle.getString("WorkOrderNumber");
        CustID = bundle.getString("CustID");
        VehicleID = bundle.getString("VehicleID");

        InspectionProgressBar = (ProgressBar) rootView.findViewById(R.id.InspectionProgressBar);

        return rootView;
    }

    @Override
    public void onResume() {

        // Reloads the list on every resume except the one right after a successful MPIActivity
        // result, where UpdateMPIHeaderTask reloads it after the header update finishes.
        if (!HasActivityResult) {
            FillInspection();
        } else {
            HasActivityResult = false;
        }

        super.onResume();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.inspection, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The add action starts the verify chain; the insert only happens after the odometer
            // and template steps.
            case R.id.action_add_inspection:
                VerifyRequirementsAndAddInspection();
                break;
            default:
                break;

        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onStop() {
        super.onStop();
        // Clears a flag that could be left set if the fragment stops before its next onResume, so
        // the following resume reloads the list.
        HasActivityResult = false;
    }

    private void FillInspection() {

        // Runs on the thread pool so the first load does not wait behind other AsyncTasks.
        FillInspectionTask fill = new FillInspectionTask();
        fill.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");

    }

    /**
     * Uses execute(), which queues the task on AsyncTask's default serial executor instead of the
     * thread pool; called after a delete or a header update.
     */
    private void FillInspectionDelayed() {

        FillInspectionTask fill = new FillInspectionTask();
        fill.execute("", "");

    }


    public void LoadMPIActivity(String MPIID) {

        Bundle bundle = new Bundle();
        bundle.putString("MPIID", MPIID);
        bundle.putString("VehicleID", VehicleID);
        Intent intent = new Intent(getActivity(), MPIActivity.class);

        intent.putExtras(bundle);
        // Request code 1 is the value onActivityResult checks, and MPIActivity must return
        // RESULT_OK with an MPIID extra for the header update to run.
        startActivityForResult(intent, 1);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == getActivity().RESULT_OK) {
                HasActivityResult = true;

                String MPIID = data.getStringExtra("MPIID");

                UpdateMPIHeaderTask task = new UpdateMPIHeaderTask();
                task.execute(MPIID, "");
            }
        }
    }


    private void VerifyRequirementsAndAddInspection(){

        VerifyRequirementsAndAddInspectionTask task = new VerifyRequirementsAndAddInspectionTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "","");
    }

    private class VerifyRequirementsAndAddInspectionTask extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... params) {
            try {

                SQLConnection sql = new SQLConnection(getActivity());
                // %1$s is replaced with RepairOrderID as it stands, e.g. RepairOrderID 1234 gives
                // WHERE ERCID = 1234.
                String selSQL = "SELECT MileageIn FROM ERC WHERE ERCID = %1$s";
                selSQL = String.format(selSQL, RepairOrderID);
                Log.v("TAG", "selSQL: " + selSQL);
                ResultSet odomresults = sql.Fill(selSQL);

                // No row and a MileageIn of 0 or less both count as missing, e.g. MileageIn 0 sets
                // IsOdometerNeeded so onPostExecute asks for a reading.
                int Odometer = 0;
                if (odomresults.next()) {
                    Odometer = odomresults.getInt("MileageIn");
                }

                if (Odometer > 0) {
                    IsOdometerNeeded = false;
                } else {
                    IsOdometerNeeded = true;
                }

                Log.v("TAG", "found odometer");

                // Templates load only while the list is empty: once filled they are reused, but a
                // missing table or a query with no templates is checked again on the next add.
                if (MPITemplateList.size() == 0) {
                    if (sql.TableExists("BOT_MPI_Header")) {
                        IsEnhancedMultiPoint = true;

                        selSQL = getString(R.string.sql_select_mpi_templates);

                        ResultSet templateresults = sql.Fill(selSQL);

                        while (templateresults.next()) {
                            MPITemplate template = new MPITemplate();
                            template.MPIHeaderID = templateresults.getString("MPIHeaderID");
                            template.ReportTitle = templateresults.getString("ReportTitle");
                            MPITemplateList.add(template);
                            MPITemplateDescriptionList.add(templateresults.getString("ReportTitle"));
                        }
                    } else {
                        IsEnhancedMultiPoint = false;
                    }
                }

            } catch (Exception e) {
                // Any failure, including in the odometer query, returns null, so onPostExecute
                // only shows a toast.
                return null;
            }

            return "";
        }

        protected void onPostExecute(final String result) {

            if (result == null) {
                Toast.makeText(getActivity(), "There was a problem getting the odometer and inspection templates.", Toast.LENGTH_LONG).show();
                return;
            }

            if (!IsOdometerNeeded) {

                // Single quotes are doubled, the SQL escape for a quote inside a string literal.
                // This status update runs whenever the odometer is present, before any template is
                // picked and even if the picker is cancelled.
                String StatusText = getActivity().getSharedPreferences("MySettings", Context.MODE_PRIVATE)
                        .getString("StatusMultiPoint", "").replace("'", "''");

                SQLConnection sql = new SQLConnection(getActivity());
                sql.ExecuteAsyncDelayed(String.format(getActivity().getResources().getString(R.string.sql_update_repairorder_status),
                        RepairOrderID, StatusText));


                if (IsEnhancedMultiPoint) {

                    if (MPITemplateList.size() > 0) {

                        //get the template to use
                        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                        // The picker's item index n selects the template at the same index because
                        // both lists were built in the same order.
                        adb.setItems(MPITemplateDescriptionList.toArray(new String[MPITemplateDescriptionList.size()]), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int n) {

                                AddInspection(MPITemplateList.get(n).MPIHeaderID);
                                d.dismiss();
                            }
                        });

                        adb.setNegativeButton("Cancel", null);
                        adb.setTitle("Inspection Type");
                        adb.show();
                    } else {
                        Toast.makeText(getActivity(), "You currently do not have any inspection templates.  You can create new inspections in the Report Pro inspection designer.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getActivity(), "You currently do not have Enhanced Multipoint Inspections setup.  You can upgrade to this feature in the latest Report Pro release.", Toast.LENGTH_LONG).show();

                }


            } else {
                // Reset before prompting; the next verify run sets it again from the database.
                IsOdometerNeeded = false;
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

                alert.setTitle("Odometer");
                alert.setMessage("Enter the vehicle's current odometer reading");

                // Set an EditText view to get user input
                final EditText input = new EditText(getActivity());
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                alert.setView(input);

                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        String value = input.getText().toString();

                        // A numeric value is saved to MileageIn and the verify task runs again; if
                        // the saved value is not above 0, e.g. 0, the prompt comes back.
                        if (Utilities.isNumeric(value)) {
                            UpdateOdometerAndStartMPI(value);
                        } else {
                            Toast.makeText(getActivity(), "Invalid odometer!", Toast.LENGTH_LONG).show();
                        }

                    }
                });

                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.
                    }
                });

                alert.show();

                // The EditText only has a parent once show() has attached it, so the padding is
                // set after showing; it insets the field 20 pixels on each side.
                ViewGroup parent = (ViewGroup) input.getParent();

                int leftPadding = 20, topPadding = 0, rightPadding = 20, bottomPadding = 0;
                parent.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
            }

        }
    }

    private void AddInspection(String MPIHeaderID) {

        AddInspectionTask task = new AddInspectionTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MPIHeaderID, "");
    }

    private class AddInspectionTask extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... params) {
            // The value stays -1 if the insert returns no row or throws, and onPostExecute treats
            // -1 as no inspection created.
            String MPIID = "-1";

            try {
                String selSQL = getResources().getString(R.string.sql_insert_mpi_enhanced);

                SQLConnection sql = new SQLConnection(getActivity());

                // The arguments fill the resource's placeholders in this order: repair order, work
                // order, customer, vehicle, then the chosen template's MPIHeaderID from params[0].
                // The statement is run through Fill, so it must return the new MPIID as a result
                // column.
                selSQL = String.format(selSQL, RepairOrderID, WorkOrderNumber, CustID, VehicleID, params[0]);
                ResultSet results = sql.Fill(selSQL);

                if (results.next()) {
                    MPIID = results.getString("MPIID");
                }
            } catch (Exception e) {
            }

            return MPIID;
        }

        protected void onPostExecute(final String result) {

            if (String.valueOf(result) != "-1") {

                String StatusText = getActivity().getSharedPreferences("MySettings", Context.MODE_PRIVATE)
                        .getString("StatusMultiPoint", "").replace("'", "''");

                // Unlike in the verify task, this status update is skipped when the
                // StatusMultiPoint setting is empty.
                if (!StatusText.equals("")) {

                    SQLConnection sql = new SQLConnection(getActivity());
                    sql.ExecuteAsyncDelayed(String.format(getActivity().getResources().getString(R.string.sql_update_repairorder_status),
                            RepairOrderID, StatusText));
                }

                // Reports the new-inspection action through URLExecute, then opens the new
                // inspection by its MPIID in MPIActivity.
                URLExecute url = new URLExecute(getActivity());
                url.MobileAction(URLExecute.MOBILE_ACTION_NEW_INSPECTION);

                LoadMPIActivity(result);
            }
        }
    }

    /**
     * One template choice: ReportTitle is listed in the picker and MPIHeaderID is passed to
     * AddInspection.
     */
    private class MPITemplate {
        String MPIHeaderID = "";
        String ReportTitle ="";
    }


    private void UpdateOdometerAndStartMPI(String Odometer) {

        UpdateOdometerAndStartMPITask task = new UpdateOdometerAndStartMPITask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Odometer, "");
    }

    private class UpdateOdometerAndStartMPITask extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... params) {
            try {

                // Positional specifiers put the odometer from params[0] after MileageIn and
                // RepairOrderID after ERCID, e.g. odometer 45210 for repair order 1234 gives
                // UPDATE ERC SET MileageIn = 45210 WHERE ERCID = 1234.
                String selSQL = String.format("UPDATE ERC SET MileageIn = %2$s WHERE ERCID = %1$s", RepairOrderID, params[0]);

                SQLConnection sql = new SQLConnection(getActivity());
                sql.Execute(selSQL);
            } catch (Exception e) {
            }

            return "";
        }

        /**
         * Errors in the update are swallowed, so this always runs the verify task again, which
         * prompts again if MileageIn is still not above 0.
         */
        protected void onPostExecute(String result) {

            VerifyRequirementsAndAddInspection();
        }
    }


    private class FillInspectionTask extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... params) {
            try {

                // A new list is built on each run, so a running task never adds rows to the list
                // the adapter is showing.
                InspectionItemListTemp = new ArrayList<InspectionItem>();

                SQLConnection sql = new SQLConnection(getActivity());
                String selSQL = getResources().getString(R.string.sql_select_mpi_history);

                selSQL = String.format(selSQL, VehicleID);

                ResultSet results = sql.Fill(selSQL);

                while (results.next()) {

                    InspectionItem item = new InspectionItem();
                    item.MPIID = results.getString("MPIID");
                    item.InspectionDate = results.getString("DateTimeStamp");
                    item.GreenTotal = results.getInt("GreenTotal");
                    item.YellowTotal = results.getInt("YellowTotal");
                    item.RedTotal = results.getInt("RedTotal");
                    item.NoneTotal = results.getInt("NoneTotal");
                    item.Technician = results.getString("Technician");
                    item.ReportTitle = results.getString("ReportTitle");
                    item.InspectionStatus = results.getString("InspectionStatus");

                    InspectionItemListTemp.add(item);
                }
            } catch (Exception e) {
                // Null marks a failed load; onPostExecute then keeps the old list and shows a
                // toast.
                InspectionItemListTemp = null;
            }

            // Returns the second argument unchanged; onPostExecute does not use it.
            String ReturnVal = params[1];
            return ReturnVal;
        }

        protected void onPostExecute(final String result) {
            if (InspectionItemListTemp != null) {
                InspectionItemList = InspectionItemListTemp;

                // getActivity() is null once the fragment is detached, so views are only touched
                // while it is attached.
                if (getActivity() != null) {

                    InspectionProgressBar.setVisibility(View.GONE);

                    // toArray gives the adapter its own array, so later changes to
                    // InspectionItemList do not change the rows shown until the next load.
                    InspectionItemAdapter adapter = new InspectionItemAdapter(getActivity(),
                            R.layout.listview_item_inspection,
                            InspectionItemList.toArray(new InspectionItem[InspectionItemList.size()]));

                    // The ListView is looked up through the activity's view tree on each load, not
                    // through the fragment's root view; if it is not found, the list gets no
                    // adapter.
                    list = (ListView) getActivity().findViewById(R.id.InspectionList);

                    if (list != null) {

                        list.setAdapter(adapter);
                        list.setItemsCanFocus(false);
                        list.setClickable(true);
                        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                // Ignores a click for a position past the end of the list, e.g.
                                // position 5 when there are 5 items.
                                if (InspectionItemList.size() - 1 >= position) {
                                    LoadMPIActivity(InspectionItemList.get(position).MPIID);
                                }
                            }

                        });

                        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                            @Override
                            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos, long id) {

                                final int SelectedItemPosition = pos;
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle("Delete Inspection");
                                builder.setMessage("Are you sure you want to delete this inspection?");
                                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        SQLConnection sql = new SQLConnection(getActivity());
                                        // The delete is queued and FillInspectionDelayed then
                                        // reloads from the database. The MPIID is read from
                                        // InspectionItemList when Yes is pressed, at the position
                                        // saved from the long click.
                                        sql.ExecuteAsyncDelayed("DELETE FROM BOT_Mobile_MPI_Header WHERE MPIID = " + InspectionItemList.get(SelectedItemPosition).MPIID);

                                        FillInspectionDelayed();

                                        dialog.dismiss();
                                    }
                                });
                                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                AlertDialog alert = builder.create();

                                alert.show();

                                // Returning true consumes the long click, so the normal item click
                                // does not also open the inspection.
                                return true;
                            }
                        });
                    }
                }
            } else if (getActivity() != null) {
                InspectionProgressBar.setVisibility(View.GONE);
                Toast.makeText(getActivity(), "There was a problem getting the inspections.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Runs after MPIActivity returns RESULT_OK: applies sql_update_mpi_header to the returned
     * MPIID, then reloads the list whether or not the update succeeded.
     */
    private class UpdateMPIHeaderTask extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... params) {

            try {

                SQLConnection sql = new SQLConnection(getActivity());
                sql.Execute(String.format(getActivity().getResources().getString(R.string.sql_update_mpi_header), params[0]));

            } catch (Exception e) {

            }

            return "";
        }


        protected void onPostExecute(String result) {

            FillInspectionDelayed();

        }
    }

    /**
     * Runs the upgrade script from sql_update_enhanced_multipoint one batch at a time and drives
     * upgradeDialog's progress bar.
     */
    private class UpgradeEnhancedMultipointTask extends AsyncTask<String, Integer, Boolean> {

        protected Boolean doInBackground(String... params) {

            Boolean IsSuccess = true;

            try {

                SQLConnection sql = new SQLConnection(getActivity());

                // The script is split at each literal [GO] marker, e.g. three batches set the
                // maximum to 3 and report progress 1, 2, 3.
                String[] upgradesql = getResources().getString(R.string.sql_update_enhanced_multipoint).split("\\[GO\\]");

                upgradeDialog.setMax(upgradesql.length);

                for (int i = 0; i <= upgradesql.length - 1; i++) {
                    sql.Execute(upgradesql[i]);
                    publishProgress(i + 1);

                    // Each batch is followed by a 200 ms pause, so 10 batches take at least 2
                    // seconds on top of the SQL time.
                    Thread.sleep(200);
                }
            } catch (Exception e1) {
                // The first failure ends the loop, so later batches do not run and the result is
                // false.
                IsSuccess = false;
            }

            return IsSuccess;
        }


        protected void onPostExecute(final Boolean IsSuccess) {

            upgradeDialog.dismiss();

            if (IsSuccess) {

                // After success, the add flow starts again from the verify step.
                VerifyRequirementsAndAddInspection();

            } else {

                Toast.makeText(getActivity(), "There may have been a problem with the upgrade, please call support to resolve.", Toast.LENGTH_LONG).show();
            }


        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            upgradeDialog.setProgress(values[0]);
        }
    }

    /**
     * Created by UpgradeEnhancedMultipoint just before it starts the task; the task's background
     * and progress steps use it, so the task must not start before this field is set.
     */
    private ProgressDialog upgradeDialog;

    private void UpgradeEnhancedMultipoint() {

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setTitle("Inspection");
        alert.setMessage("You must upgrade to the enhanced multipoint inspection in Report Pro > Customize > Customize M.P. Inspection.");

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        alert.show();

        // Not cancelable, so it stays up until the task's onPostExecute dismisses it; it is shown
        // above the notice dialog opened just before.
        upgradeDialog = new ProgressDialog(getActivity());
        upgradeDialog.setIndeterminate(false);
        upgradeDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        upgradeDialog.setTitle("Upgrade");
        upgradeDialog.setMessage("Please wait while we upgrade you to the enhanced multipoint inspection.");
        upgradeDialog.setCancelable(false);
        upgradeDialog.show();

        UpgradeEnhancedMultipointTask t = new UpgradeEnhancedMultipointTask();
        t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");
    }


}
