/*
 * Shows and edits one repair order: background AsyncTasks query a SQL database for the order
 * header (odometers, promise date, service writer) and its job and line-item rows, then on the UI
 * thread fill the edit texts and the ListView. Menu actions, list taps and the service-writer
 * field open pickers that insert canned jobs or symptoms, change the service writer, toggle a
 * row's Include flag or queue print requests, and most of these then reload the list.
 * RepairOrderID and VehicleID come from the host activity's intent in onCreateView and are
 * formatted into every query, so that method must run first. Picker tasks hand their results to
 * their dialogs through shared list fields. ThreadComplete stops onStop from writing the odometers
 * back until a details load has succeeded.
 */
package com.norvatro.shopmanagementalldata;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class OrderFragment extends Fragment {

    /**
     * Header values for the order. FillOrderDetailsTask fills them, and the edit texts show them.
     * PrintLubeSticker and the service-writer dialog later overwrite single fields.
     */
    private OrderDetail Order = new OrderDetail();
    /**
     * One instance that every PrintLubeStickerTask run fills in place, so a key missing from a
     * later query keeps the value read earlier.
     */
    private LubeStickerSettings LubeSettings = new LubeStickerSettings();

    private String RepairOrderID;
    private String VehicleID;
    /**
     * Replaced as a whole in FillOrderTask.onPostExecute. The click and long-click listeners index
     * into it by list position, so it must stay in the same order as the adapter's array.
     */
    private List<OrderItem> OrderItemList;
    private ProgressBar OrderProgressBar;
    private ListView OrderList;
    private EditText OrderOdometerInEditText;
    private EditText OrderOdometerOutEditText;
    private EditText OrderPromisedEditText;
    private EditText OrderSvcWriterEditText;
    /**
     * Kept parallel with CannedJobDescList: entry i of the description list shown in the dialog
     * belongs to CannedJobList.get(i). Both canned-job tasks replace the two lists on each run.
     */
    private ArrayList<CannedJob> CannedJobList;
    private ArrayList<String> CannedJobDescList;
    /**
     * Parallel pair, like the canned-job lists: the dialog row index picks the SymptomID to
     * insert.
     */
    private ArrayList<Symptom> SymptomList;
    private ArrayList<String> SymptomDescList;
    /**
     * Parallel pair: the picked row index gives the CategoryID handed to AddCannedJobCategoryTask.
     */
    private ArrayList<Category> CategoryList;
    private ArrayList<String> CategoryDescList;
    /**
     * Parallel pair whose index 0 is always the "<None>" entry added before the database rows.
     */
    private ArrayList<ServiceWriter> ServiceWriterList;
    private ArrayList<String> ServiceWriterDescList;
    /**
     * One flag per canned job in the open dialog. It is reallocated each time a dialog is built,
     * and checkbox clicks set entry i to match row i.
     */
    private boolean[] multiSelectJobs;
    /**
     * The private "MySettings" preferences. The canned-job inserts read MobileUserEmployeeID from
     * them.
     */
    SharedPreferences settings;
    private boolean IsFragmentVisible = false;
    /**
     * Set false when each details load starts and true only after one succeeds. UpdateOrderInfo
     * writes only while it is true, so blank fields are not saved before the details arrive.
     */
    private boolean ThreadComplete = false;

    public OrderFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without attaching, because the fragment host adds the returned view itself.
        View rootView = inflater.inflate(
                R.layout.fragment_order, container,
                false);
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/roboto-light.ttf");

        Utilities.applyFonts(rootView, font);

        // The host activity's intent must carry extras holding RepairOrderID and VehicleID. Every
        // query and print request below is built from these two strings.
        Bundle bundle = getActivity().getIntent().getExtras();
        RepairOrderID = bundle.getString("RepairOrderID");
        VehicleID = bundle.getString("VehicleID");

        // Same preference file that the print methods read their computer names from.
        settings = getActivity().getSharedPreferences("MySettings", Context.MODE_PRIVATE);

        OrderProgressBar = (ProgressBar) rootView.findViewById(R.id.OrderProgressBar);
        OrderList = (ListView) rootView.findViewById(R.id.OrderList);
        OrderOdometerInEditText = (EditText) rootView.findViewById(R.id.OrderOdometerInEditText);
        OrderOdometerOutEditText = (EditText) rootView.findViewById(R.id.OrderOdometerOutEditText);
        OrderPromisedEditText = (EditText) rootView.findViewById(R.id.OrderPromisedEditText);
        OrderSvcWriterEditText = (EditText) rootView.findViewById(R.id.OrderSvcWriterEditText);
        // Tapping the service-writer field opens a picker of writers (SetServiceWriterTask)
        // instead of taking typed text.
        OrderSvcWriterEditText.setOnClickListener(new EditTextClick());


        return rootView;

    }

    @Override
    public void onResume() {

        // Reloads both header and items on every resume, so edits made in the part, labor, sublet
        // or note activities started from this list show up when the user returns.
        FillOrderAll();
        super.onResume();
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Only records the visibility hint passed by the pager.
        this.IsFragmentVisible = isVisibleToUser;

    }

    // region Menu
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call the fragment's onCreateOptionsMenu is never invoked and the work-order
        // menu items do not appear.
        setHasOptionsMenu(true);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.work_order, menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Shared by the signature and detail cases. Each builds its own bundle before starting an
        // activity.
        Intent intent = null;
        Bundle bundle;

        switch (item.getItemId()) {
            // Two-step flow: first a category picker, then the jobs in that category. The
            // MobileAction call runs as soon as the first task has been started, not after a job
            // is chosen.
            case R.id.action_add_canned_job_category:
                AddCannedJobCategory();
                URLExecute MobileAction = new URLExecute(getActivity());
                MobileAction.MobileAction(URLExecute.MOBILE_ACTION_NEW_CANNED_JOB);


                break;

            case R.id.action_add_canned_job_all:
                // Same job picker, but fed by one fixed query from a string resource instead of a
                // category filter.
                AddCannedJob(getResources().getString(R.string.sql_select_canned_jobs_all));
                URLExecute URLExecuteCannedJobAll = new URLExecute(getActivity());
                URLExecuteCannedJobAll.MobileAction(URLExecute.MOBILE_ACTION_NEW_CANNED_JOB);
                break;

            case R.id.action_add_symptom:
                AddSymptom();
                break;

            case R.id.action_print:
                DisplayPrintSelection();
                break;
            case R.id.action_capture_sig:
                // The signature screen receives only the RepairOrderID.
                intent = new Intent(getActivity(), SignatureActivity.class);
                bundle = new Bundle();
                bundle.putString("RepairOrderID", RepairOrderID);
                intent.putExtras(bundle);
                startActivity(intent);
                break;

            case R.id.action_prodemand:
                // Passes a login action constant to URLExecute, then opens the detail screen with
                // both the order and the vehicle IDs.
                URLExecute URLExecuteProDemandlog = new URLExecute(getActivity());
                URLExecuteProDemandlog.MobileAction(URLExecute.MOBILE_ACTION_NEW_PRODEMAND_LOGIN);

                bundle = new Bundle();
                bundle.putString("RepairOrderID", RepairOrderID);
                bundle.putString("VehicleID", VehicleID);
                intent = new Intent(getActivity(), ProDemandDetailsActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);

                break;


        }

        // Returns the superclass result even for the items handled above.
        return super.onOptionsItemSelected(item);

    }

    // endregion ---Menu---

    @Override
    public void onStop() {
        super.onStop();
        // Saves the odometer fields when the fragment stops, subject to the ThreadComplete gate
        // inside UpdateOrderInfo.
        UpdateOrderInfo();
    }

    /**
     * The two loads run on the thread pool at the same time, and neither waits for the other.
     * Header and list can finish in either order.
     */
    private void FillOrderAll() {
        FillOrderDetails();
        FillOrder();
    }

    private void FillOrderDetails() {

        // Cleared before the task starts, so a save in onStop while this load is running is
        // skipped.
        ThreadComplete = false;

        FillOrderDetailsTask fill = new FillOrderDetailsTask();
        // The second argument "" becomes the success result (doInBackground returns params[1]).
        // That keeps it distinct from "Error".
        fill.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");

    }

    private void FillOrderDetailsDelayed() {

        ThreadComplete = false;

        FillOrderDetailsTask fill = new FillOrderDetailsTask();
        // execute() uses AsyncTask's serial executor, so this load waits behind any other task
        // started with execute() rather than running alongside it.
        fill.execute("", "");
    }

    private void FillOrder() {
        // Thread-pool run used for the resume refresh.
        FillOrderTask fill = new FillOrderTask();
        fill.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");
    }

    private void FillOrderDelayed() {
        FillOrderTask fill = new FillOrderTask();
        // Serial-executor run used after inserts and updates, so it queues behind other execute()
        // tasks such as AddCannedJobTask.
        fill.execute("", "");
    }

    private void DisplayPrintSelection()
    {
        // The item order below fixes the dialog indices: 0 is the lube sticker, 1 the key tag and
        // 2 the work order. Reordering the list means reordering the switch cases too.
        final AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        List<String> PrintSelection = new ArrayList<>();
        PrintSelection.add("Lube Sticker");
        PrintSelection.add("KeyTag");
        PrintSelection.add("Work Order");

        adb.setItems(PrintSelection.toArray(new String[PrintSelection.size()]), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                switch (whichButton)
                {
                    case 0:
                        // PrintLubeSticker may only show a toast if the odometer is missing, yet
                        // the action is still passed to URLExecute afterwards. The same holds for
                        // the other two cases.
                        PrintLubeSticker();
                        URLExecute URLExecuteLubeSticker = new URLExecute(getActivity());
                        URLExecuteLubeSticker.MobileAction(URLExecute.MOBILE_ACTION_NEW_LUBE);
                        break;
                    case 1:
                        PrintKeyTag();
                        URLExecute URLExecuteKeyTag = new URLExecute(getActivity());
                        URLExecuteKeyTag.MobileAction(URLExecute.MOBILE_ACTION_NEW_KEYTAG);
                        break;
                    case 2:
                        PrintOrder();
                        URLExecute URLExecutePrintOrder = new URLExecute(getActivity());
                        URLExecutePrintOrder.MobileAction(URLExecute.MOBILE_ACTION_NEW_PRINT_ORDER);
                        break;
                }

                dialog.dismiss();

            }
        });

        // A null listener makes Cancel just close the dialog.
        adb.setNegativeButton("Cancel", null);
        adb.setTitle("Print");
        adb.show();

    }


    /**
     * Every field starts as "", so the edit texts are blank rather than "null" before the first
     * load. ServiceWriterID is set only by the service-writer picker, never by the details query.
     */
    public class OrderDetail {
        public String PromiseDate;
        public String OdometerIn;
        public String OdometerOut;
        public String StatusDescription;
        public String ServiceWriter;
        public String ServiceWriterID;

        public OrderDetail() {
            PromiseDate = "";
            OdometerIn = "";
            OdometerOut = "";
            StatusDescription = "";
            ServiceWriter = "";
            ServiceWriterID = "";

        }
    }

    private class FillOrderDetailsTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            try {

                // A new connection object per run, built from the activity context. It is called
                // from this background thread while the fragment may already be detached.
                SQLConnection sql = new SQLConnection(getActivity());

                // The resource holds a format template with one placeholder, which receives
                // RepairOrderID.
                String selSQL = getResources().getString(R.string.sql_select_order_details);
                selSQL = String.format(selSQL, RepairOrderID);


                ResultSet OrderDetailsResults = sql.Fill(selSQL);
                // Each row overwrites the same Order fields, so with several rows the last one
                // wins. With none, the values from the previous load stay.
                while (OrderDetailsResults.next()) {
                    Order.PromiseDate = OrderDetailsResults.getString("PromiseDate");
                    Order.OdometerIn = OrderDetailsResults.getString("OdometerIn");
                    Order.OdometerOut = OrderDetailsResults.getString("OdometerOut");
                    Order.StatusDescription = OrderDetailsResults.getString("StatusDescription");
                    Order.ServiceWriter = OrderDetailsResults.getString("ServiceWriter");
                }

            } catch (Exception e) {

                // Any failure, from the connection to a missing column, becomes the "Error" result
                // tested in onPostExecute.
                return "Error";

            }

            // Returns the caller's second argument, which is "" for both callers in this class.
            String ReturnVal = params[1];
            return ReturnVal;


        }

        @Override
        protected void onPostExecute(String result) {

            // The fields are refreshed even when the load failed, showing whatever Order still
            // holds.
            OrderOdometerInEditText.setText(Order.OdometerIn);
            OrderOdometerOutEditText.setText(Order.OdometerOut);
            OrderPromisedEditText.setText(Order.PromiseDate);
            OrderSvcWriterEditText.setText(Order.ServiceWriter);

            // On error ThreadComplete stays false, so onStop saves nothing until a later load
            // succeeds.
            if (result.equals("Error")) {
                // getActivity() is null once the fragment has been detached, and a toast needs a
                // context.
                if (getActivity() != null)
                    Toast.makeText(getActivity(), "There was a problem getting the order details.", Toast.LENGTH_LONG).show();
            } else
                ThreadComplete = true;

        }

    }

    private class FillOrderTask extends AsyncTask<String, Void, String> {

        /**
         * Built off the UI thread and swapped in only in onPostExecute, so OrderItemList and the
         * adapter are never changed while rows are being read.
         */
        private List<OrderItem> OrderItemListTemp;

        @Override
        protected String doInBackground(String... params) {

            try {

                // Allocated first, so an exception later in the loop keeps the rows read so far
                // (possibly none). onPostExecute then shows that partial list.
                OrderItemListTemp = new ArrayList<>();

                SQLConnection sql = new SQLConnection(getActivity());

                String selSQL = getResources().getString(R.string.sql_select_order);
                selSQL = String.format(selSQL, RepairOrderID);

                ResultSet results = sql.Fill(selSQL);
                while (results.next()) {

                    OrderItem item = new OrderItem();
                    // Header rows stand for jobs and are drawn with the job checkbox. Other rows
                    // are line items under them.
                    item.IsJobHeader = results.getBoolean("IsJobHeader");
                    item.Title = results.getString("Title");
                    item.Description = results.getString("Description");
                    item.Category = results.getString("Category");
                    item.Technician = results.getString("Technician");
                    // For header rows this ID is the job's ID, which the long-click handler uses
                    // as JobID in the Job update.
                    item.LineItemID = results.getString("ID");
                    item.part_labor = results.getString("part_labor");
                    item.ImageCount = results.getInt("ImageCount");
                    item.IsIncluded = results.getBoolean("IsIncluded");

                    // Maps the numeric part_labor code to a label: "0" PART, "1" LABOR, "4"
                    // SUBLET, "5" NOTE, "6" MISC. Any other code, such as "2", leaves Type as "".
                    item.Type = "";

                    if (item.part_labor.equals("0"))
                    {
                        item.Type = "PART";
                    }
                    else if (item.part_labor.equals("1"))
                    {
                        item.Type = "LABOR";
                    }
                    else if (item.part_labor.equals("4"))
                    {
                        item.Type = "SUBLET";
                    }
                    else if (item.part_labor.equals("5"))
                    {
                        item.Type = "NOTE";
                    }
                    else if (item.part_labor.equals("6"))
                    {
                        item.Type = "MISC";
                    }

                    OrderItemListTemp.add(item);

                }

            } catch (Exception e) {

            }

            // Same convention as the details task: the result is the caller's second argument.
            String ReturnVal = params[1];
            return ReturnVal;

        }

        @Override
        protected void onPostExecute(String result) {

            if (OrderItemListTemp != null) {

                // The shared list is replaced even if the fragment is detached. Only the view
                // updates below are skipped.
                OrderItemList = OrderItemListTemp;

                if (getActivity() != null) {

                    OrderProgressBar.setVisibility(View.GONE);
                    // The adapter gets an array copy of the list plus the order ID, so later
                    // changes to the list are not seen until the next refresh builds a new
                    // adapter.
                    OrderItemAdapter adapter = new OrderItemAdapter(getActivity(), R.layout.listview_item_order, OrderItemList.toArray(new OrderItem[OrderItemList.size()]), RepairOrderID);
                    // setAdapter scrolls back to the top. Saving the first visible row beforehand
                    // and restoring it afterwards keeps the user's place across each refresh.
                    int currentPosition = OrderList.getFirstVisiblePosition();
                    OrderList.setAdapter(adapter);
                    OrderList.setSelection(currentPosition);
                    // Stops focusable row children, such as the checkboxes, from taking focus, so
                    // taps still reach the item listeners set below.
                    OrderList.setItemsCanFocus(false);
                    OrderList.setClickable(true);

                    OrderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            // Ignores positions past the end of the current list.
                            if (OrderItemList.size() - 1 >= position) {

                                Bundle bundle = new Bundle();
                                bundle.putString("LineItemID", OrderItemList.get(position).LineItemID);
                                // Every editor started from this list is opened in editable mode
                                // for the tapped row's ID.
                                bundle.putBoolean("IsEditable", true);

                                Intent intent = null;
                                final String part_labor = OrderItemList.get(position).part_labor;

                                // Chooses the editor by the same codes used for Type. MISC ("6")
                                // shares the labor editor, and codes with no branch do nothing on
                                // tap.
                                if (part_labor.equals("0"))
                                {
                                    intent = new Intent(getActivity(), PartActivity.class);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                }
                                else if (part_labor.equals("1") || part_labor.equals("6"))
                                {
                                    intent = new Intent(getActivity(), LaborActivity.class);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                }
                                else if (part_labor.equals("4"))
                                {
                                    intent = new Intent(getActivity(), SubletActivity.class);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                }
                                else if (part_labor.equals("5"))
                                {

                                    // A note whose text contains this prefix followed by "http",
                                    // compared in lower case, is treated as a link to a report
                                    // rather than as an editable note.
                                    if (OrderItemList.get(position).Description.toLowerCase().contains("multipoint inspection report: http"))
                                    {

                                        // The (?i) flag strips the prefix in any letter case, so
                                        // "Multipoint Inspection Report: " followed by an address
                                        // leaves just the address. Any text before the prefix
                                        // remains.
                                        String url = OrderItemList.get(position).Description.replaceAll("(?i)multipoint inspection report: ", "");

                                        Uri uri = Uri.parse(url);

                                        // ACTION_VIEW lets the system choose an app that can open
                                        // the parsed URI.
                                        startActivity(new Intent(Intent.ACTION_VIEW, uri));

                                    }
                                    else {

                                        intent = new Intent(getActivity(), NoteActivity.class);
                                        intent.putExtras(bundle);
                                        startActivity(intent);

                                    }

                                }

                            }

                        }
                    });


                    OrderList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                        @Override
                        public boolean onItemLongClick(AdapterView<?> parent, View view, final int SelectedItemPosition, long id) {

                            if (OrderItemList.size() - 1 >= SelectedItemPosition) {

                                // Both checkboxes are looked up in the tapped row. Only the one
                                // matching the row type is read, but both are set on Yes.
                                final CheckBox JobCheckBox = (CheckBox) view.findViewById(R.id.HeaderTitleCheckBox);
                                final CheckBox LineItemCheckBox = (CheckBox) view.findViewById(R.id.DescriptionCheckBox);
                                final String ItemType;
                                final boolean CurrentCheckedState;
                                final boolean newCheckedState;

                                // Picks the wording and the current state from the checkbox that
                                // this kind of row uses.
                                if (OrderItemList.get(SelectedItemPosition).IsJobHeader) {
                                    ItemType = "Job";
                                    CurrentCheckedState = JobCheckBox.isChecked();
                                } else {
                                    ItemType = "Line Item";
                                    CurrentCheckedState = LineItemCheckBox.isChecked();
                                }

                                String IncludeExclude;

                                // An unchecked row is offered "Include" and a checked one
                                // "Exclude". The new state is always the inverse of the current
                                // one.
                                if (!CurrentCheckedState)
                                    IncludeExclude = "Include";
                                else
                                    IncludeExclude = "Exclude";

                                newCheckedState = !CurrentCheckedState;

                                // For example, a checked line item gives the title "Exclude Line
                                // Item" and the message "Are you sure you want to exclude this
                                // line item?".
                                String AlertDescription = String.format("Are you sure you want to %1$s this %2$s?", IncludeExclude.toLowerCase(), ItemType.toLowerCase());
                                String AlertTitle = String.format("%1$s %2$s", IncludeExclude, ItemType);

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(AlertTitle);
                                builder.setMessage(AlertDescription);

                                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        // The checkboxes change at once. The refresh started by
                                        // ExecuteSqlThenRefresh then redraws the rows from
                                        // whatever the database holds.
                                        JobCheckBox.setChecked(newCheckedState);
                                        LineItemCheckBox.setChecked(newCheckedState);

                                        if (OrderItemList.get(SelectedItemPosition).IsJobHeader) {

                                            // Positional arguments: %1$s is the row ID used as
                                            // JobID, and %2$s is "1" or "0" for the new state.
                                            ExecuteSqlThenRefresh(String.format("UPDATE Job Set [Include] = %2$s Where JobID = %1$s", OrderItemList.get(SelectedItemPosition).LineItemID, (newCheckedState ? "1" : "0")));

                                        } else {

                                            // Same pattern against the line-item table, keyed by
                                            // LineItemID.
                                            ExecuteSqlThenRefresh(String.format("UPDATE ERCLineItem Set [Include] = %2$s Where LineItemID = %1$s", OrderItemList.get(SelectedItemPosition).LineItemID, (newCheckedState ? "1" : "0")));

                                        }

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

                            }

                            // Returning true consumes the long press, so the normal item click
                            // does not also fire.
                            return true;

                        }
                    });
                }
            }

        }

    }


    private void AddCannedJob(String AddCannedJobSQL) {

        AddCannedJobTask task = new AddCannedJobTask();

        // The first argument is the full select statement, read as params[0]. It runs on the
        // serial executor.
        task.execute(AddCannedJobSQL, "");

    }

    private void AddSymptom() {

        AddSymptomTask task = new AddSymptomTask();
        // Serial executor, so a FillOrderDelayed queued after it waits for it.
        task.execute("", "");

    }

    private void AddCannedJobCategory() {

        SetCategoryTask task = new SetCategoryTask();

        // Runs on the thread pool. The job list comes later, from AddCannedJobCategoryTask, once a
        // category is picked.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");

    }

    private void ExecuteSqlThenRefresh(String sqltext) {

        ExecuteSqlThenRefreshTask task = new ExecuteSqlThenRefreshTask();

        // Carries the statement in params[0]. The task ignores the second argument.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sqltext, "");

    }

    private class ExecuteSqlThenRefreshTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            try {

                SQLConnection sql = new SQLConnection(getActivity());
                // Any failure is swallowed, and the list reloads regardless.
                sql.Execute(params[0]);

            } catch (Exception e) {

            }

            String ReturnVal = "";

            return ReturnVal;

        }

        @Override
        protected void onPostExecute(String result) {

            // Reloads only the item list, not the header fields, on the serial executor.
            FillOrderDelayed();

        }

    }

    private class AddCannedJobCategoryTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            try {

                // Replaces the shared lists on each run. A second picker started before this one
                // finishes would share the same fields.
                CannedJobList = new ArrayList();
                CannedJobDescList = new ArrayList();

                SQLConnection sql = new SQLConnection(getActivity());

                // params[0] is the CategoryID chosen in SetCategoryTask's dialog, formatted into
                // the category query template.
                ResultSet results = sql.Fill(String.format(getResources().getString(R.string.sql_select_canned_jobs_category), params[0]));
                while (results.next()) {

                    CannedJob item = new CannedJob();
                    item.Description = results.getString("Description");
                    item.CannedJobID = results.getString("CannedJobID");

                    CannedJobList.add(item);
                    CannedJobDescList.add(results.getString("Description"));

                }

            } catch (Exception e) {

            }

            String ReturnVal = "";

            return ReturnVal;

        }

        @Override
        protected void onPostExecute(String result) {

            // The lists are assigned at the start of doInBackground, so they are non-null here
            // unless that step itself never ran.
            if (CannedJobList != null && CannedJobDescList != null) {

                if (CannedJobList.size() > 0) {

                    final AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                    // A fresh array sized to the rows. Passing null as the checked state below
                    // shows every row unchecked, which matches the all-false array.
                    multiSelectJobs = new boolean[CannedJobDescList.size()];

                    adb.setMultiChoiceItems(CannedJobDescList.toArray(new String[CannedJobDescList.size()]), null,

                            new DialogInterface.OnMultiChoiceClickListener() {
                                public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                                    // which is the row index, so flag i lines up with
                                    // CannedJobList.get(i).
                                    multiSelectJobs[which] = isChecked;

                                }

                            });

                    adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {

                            // Always true here, since the dialog is only built when the list is
                            // non-empty. The loop then inserts only the checked rows.
                            if (multiSelectJobs.length > 0) {

                                SQLConnection sql = new SQLConnection(getActivity());

                                String selSQL = getResources().getString(R.string.sql_insert_canned_job);
                                // An empty or non-numeric stored ID becomes "-1", so the insert
                                // still gets a number.
                                String EmployeeID = settings.getString("MobileUserEmployeeID", "");

                                if (!Utilities.isNumeric(EmployeeID))
                                    EmployeeID = "-1";


                                for (int i = 0; i < multiSelectJobs.length; i++) {

                                    if (multiSelectJobs[i]) {

                                        // Template arguments in order: RepairOrderID, the chosen
                                        // CannedJobID and EmployeeID. One insert is issued per
                                        // checked job.
                                        String newSQL = String.format(selSQL, RepairOrderID, CannedJobList.get(i).CannedJobID, EmployeeID);
                                        sql.ExecuteAsyncDelayed(newSQL);

                                    }
                                }

                                // Queues a list reload on the serial executor even when no job was
                                // checked.
                                FillOrderDelayed();

                            }

                            dialog.dismiss();

                        }

                    });

                    adb.setNegativeButton("Cancel", null);
                    adb.setTitle("Job");
                    adb.show();

                } else {

                    // Only the category path warns on an empty result. AddCannedJobTask shows
                    // nothing in that case.
                    Toast.makeText(getActivity(), "No jobs found for this category", Toast.LENGTH_SHORT).show();

                }

            }

        }


    }

    private class AddCannedJobTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            try {

                CannedJobList = new ArrayList();
                CannedJobDescList = new ArrayList();

                SQLConnection sql = new SQLConnection(getActivity());

                // params[0] is the complete select statement passed by AddCannedJob.
                ResultSet results = sql.Fill(params[0]);
                while (results.next()) {

                    CannedJob item = new CannedJob();
                    item.Description = results.getString("Description");
                    item.CannedJobID = results.getString("CannedJobID");

                    CannedJobList.add(item);
                    CannedJobDescList.add(results.getString("Description"));

                }

            } catch (Exception e) {

            }

            String ReturnVal = "";

            return ReturnVal;

        }

        @Override
        protected void onPostExecute(String result) {

            // Same picker and insert flow as the category variant, but an empty job list ends
            // silently with no message.
            if (CannedJobList != null && CannedJobDescList != null) {

                if (CannedJobList.size() > 0) {

                    final AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                    // Reset for every dialog, so choices from an earlier dialog do not carry over.
                    multiSelectJobs = new boolean[CannedJobDescList.size()];

                    adb.setMultiChoiceItems(CannedJobDescList.toArray(new String[CannedJobDescList.size()]), null,

                            new DialogInterface.OnMultiChoiceClickListener() {
                                public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                                    multiSelectJobs[which] = isChecked;

                                }

                            });

                    adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {

                            if (multiSelectJobs.length > 0) {

                                SQLConnection sql = new SQLConnection(getActivity());

                                String selSQL = getResources().getString(R.string.sql_insert_canned_job);
                                String EmployeeID = settings.getString("MobileUserEmployeeID", "");

                                if (!Utilities.isNumeric(EmployeeID))
                                    EmployeeID = "-1";


                                for (int i = 0; i < multiSelectJobs.length; i++) {

                                    if (multiSelectJobs[i]) {

                                        // Argument order matches the category variant: order ID,
                                        // CannedJobID, EmployeeID.
                                        String newSQL = String.format(selSQL, RepairOrderID, CannedJobList.get(i).CannedJobID, EmployeeID);
                                        sql.ExecuteAsyncDelayed(newSQL);

                                    }
                                }

                                // The reload runs after the insert calls have been issued, on the
                                // serial executor.
                                FillOrderDelayed();

                            }

                            dialog.dismiss();

                        }

                    });

                    adb.setNegativeButton("Cancel", null);
                    adb.setTitle("Job");
                    adb.show();

                }

            }

        }


    }

    private class AddSymptomTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            try {

                SymptomList = new ArrayList();
                SymptomDescList = new ArrayList();

                SQLConnection sql = new SQLConnection(getActivity());

                // Fixed query that aliases the columns to SymptomID and Description, skips null or
                // blank short descriptions and sorts by them.
                ResultSet results = sql.Fill("SELECT StandardSymptomID AS SymptomID, ShortDescription AS [Description] FROM SM.StandardSymptom WHERE ISNULL(ShortDescription, '') <> '' ORDER BY ShortDescription");
                while (results.next()) {

                    Symptom item = new Symptom();
                    item.Description = results.getString("Description");
                    item.SymptomID = results.getString("SymptomID");

                    SymptomList.add(item);
                    SymptomDescList.add(results.getString("Description"));

                }

            } catch (Exception e) {

            }

            String ReturnVal = "";

            return ReturnVal;

        }

        @Override
        protected void onPostExecute(String result) {

            if (SymptomList != null && SymptomDescList != null) {

                if (SymptomList.size() > 0) {

                    AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());

                    // Row 0 starts selected. There is no OK button: tapping any row inserts that
                    // symptom and closes the dialog at once.
                    adb.setSingleChoiceItems(SymptomDescList.toArray(new String[SymptomDescList.size()]), 0,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    SQLConnection sql = new SQLConnection(getActivity());

                                    String selSQL = getResources().getString(R.string.sql_insert_symptom);
                                    // Template arguments: RepairOrderID, then the SymptomID at the
                                    // tapped index.
                                    selSQL = String.format(selSQL, RepairOrderID, SymptomList.get(whichButton).SymptomID);
                                    sql.ExecuteAsyncDelayed(selSQL);

                                    // Only the item list is reloaded, because symptoms show up as
                                    // rows in it.
                                    FillOrderDelayed();

                                    dialog.dismiss(); // dismissing the dialog when the
                                    // user makes a selection.
                                }
                            }

                    );
                    adb.setNegativeButton("Cancel", null);
                    adb.setTitle("Symptom");
                    adb.show();

                }

            }

        }


    }

    /**
     * Pairs a symptom's ID with the text shown in the picker.
     */
    private class Symptom {

        String SymptomID;
        String Description;

    }

    /**
     * First step of the category flow: lists the categories, and a choice starts
     * AddCannedJobCategoryTask for that category.
     */
    private class SetCategoryTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            try {

                CategoryList = new ArrayList();
                CategoryDescList = new ArrayList();

                SQLConnection sql = new SQLConnection(getActivity());

                // The category query has no arguments and is taken from the string resource as it
                // stands.
                ResultSet results = sql.Fill(getResources().getString(R.string.sql_select_categories));
                while (results.next()) {

                    Category item = new Category();
                    item.Description = results.getString("Description");
                    item.CategoryID = results.getString("CategoryID");

                    CategoryList.add(item);
                    CategoryDescList.add(results.getString("Description"));

                }

            } catch (Exception e) {

            }

            String ReturnVal = "";

            return ReturnVal;

        }

        @Override
        protected void onPostExecute(String result) {

            if (CategoryList != null && CategoryDescList != null) {

                if (CategoryList.size() > 0) {

                    AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());

                    // Row 0 starts selected, and tapping a row acts immediately, as in the symptom
                    // picker.
                    adb.setSingleChoiceItems(CategoryDescList.toArray(new String[CategoryDescList.size()]), 0,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {

                                    // A new task per pick, since an AsyncTask can run only once.
                                    // The CategoryID goes in as params[0].
                                    AddCannedJobCategoryTask task = new AddCannedJobCategoryTask();
                                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, CategoryList.get(whichButton).CategoryID, "");

                                    dialog.dismiss(); // dismissing the dialog when the
                                    // user makes a selection.
                                }
                            }

                    );
                    adb.setNegativeButton("Cancel", null);
                    adb.setTitle("Category");
                    adb.show();

                }

            }

        }


    }

    /**
     * Both fields default to "", so a row without those columns keeps empty text.
     */
    private class Category {

        String CategoryID = "";
        String Description = "";

    }


    /**
     * Pairs the canned job's ID with the text shown in the picker.
     */
    private class CannedJob {

        String CannedJobID;
        String Description;

    }

    private void UpdateOrderInfo() {

        // Writes nothing until a details load has succeeded since the last refresh started.
        if (ThreadComplete) {

            // Single quotes are doubled, which is how SQL escapes them inside a string literal.
            String OdometerIn = OrderOdometerInEditText.getText().toString().replace("'", "''");
            String OdometerOut = OrderOdometerOutEditText.getText().toString().replace("'", "''");

            // An empty field is saved as 0.
            if (OdometerIn.equals(""))
                OdometerIn = "0";

            if (OdometerOut.equals(""))
                OdometerOut = "0";

            // If either value fails Utilities.isNumeric, neither is saved.
            if (!Utilities.isNumeric(OdometerIn) || !Utilities.isNumeric(OdometerOut))
                return;

            SQLConnection sql = new SQLConnection(getActivity());

            // Positional placeholders: %1$s is the order ID, %2$s the mileage in and %3$s the
            // mileage out.
            String insSQL = "update erc set mileagein = %2$s, mileageout = %3$s where ercid = %1$s";

            insSQL = String.format(insSQL, RepairOrderID, OdometerIn, OdometerOut);
            sql.ExecuteAsync(insSQL);
        }
    }

    private void PrintLubeSticker() {

        // Copies the current field text into Order, because the print insert later reads
        // Order.OdometerIn rather than the edit text.
        Order.OdometerIn = OrderOdometerInEditText.getText().toString();

        // An empty value, "0" or a non-numeric value blocks printing. Loading the lube settings
        // happens only after this check passes.
        if (Order.OdometerIn.equals("") || Order.OdometerIn.equals("0") || !Utilities.isNumeric(Order.OdometerIn)) {

            Toast.makeText(getActivity(), "You must set the vehicle odometer.", Toast.LENGTH_LONG).show();

        } else {

            PrintLubeStickerTask task = new PrintLubeStickerTask();

            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");

        }

    }

    private void PrintKeyTag() {

        // The key-tag printer's computer name comes from the private preferences. An empty value
        // means it has not been configured.
        String ComputerName = getActivity().getSharedPreferences("MySettings", Context.MODE_PRIVATE).getString("KeyTagComputer", "");

        if (ComputerName.equals(""))
        {
            Toast.makeText(getActivity(), "You must set the keytag computer in the Mobile Manager settings screen.", Toast.LENGTH_LONG).show();
        } else {
            SQLConnection sql = new SQLConnection(getActivity());

            String selSQL = getActivity().getResources().getString(R.string.sql_insert_print_keytag);

            // Template arguments: VehicleID, then the computer name.
            selSQL = String.format(selSQL, VehicleID, ComputerName);
            sql.ExecuteAsyncDelayed(selSQL);

            // Shown as soon as the request has been handed to ExecuteAsyncDelayed, without waiting
            // for any result.
            Toast.makeText(getActivity(), "KeyTag was sent to printer...", Toast.LENGTH_SHORT).show();

        }

    }

    private void PrintOrder() {

        // Same flow as PrintKeyTag, but it reads a different preference key and sends the order
        // ID.
        String ComputerName = getActivity().getSharedPreferences("MySettings", Context.MODE_PRIVATE).getString("ReportProComputer", "");

        if (ComputerName.equals(""))
        {
            Toast.makeText(getActivity(), "You must set the Report Pro computer in the Mobile Manager settings screen.", Toast.LENGTH_LONG).show();
        } else {
            SQLConnection sql = new SQLConnection(getActivity());

            String selSQL = getActivity().getResources().getString(R.string.sql_insert_print_order);

            // Template arguments: RepairOrderID, then the computer name.
            selSQL = String.format(selSQL, RepairOrderID, ComputerName);
            sql.ExecuteAsyncDelayed(selSQL);

            Toast.makeText(getActivity(), "This work order was sent to the printer...", Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * One listener that can be shared by several fields. Only the service-writer field is matched,
     * by identity, and any other view does nothing.
     */
    class EditTextClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v == OrderSvcWriterEditText) {
                SetServiceWriter();
            }

        }
    }


    private void SetServiceWriter() {

        SetServiceWriterTask task = new SetServiceWriterTask();
        // Runs on the thread pool, so the picker can open while other serial tasks are queued.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");

    }

    private class SetServiceWriterTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            try {

                ServiceWriterList = new ArrayList();
                ServiceWriterDescList = new ArrayList();

                SQLConnection sql = new SQLConnection(getActivity());

                // If this query throws, the catch leaves both lists empty, and onPostExecute then
                // shows no dialog.
                ResultSet results = sql.Fill(getResources().getString(R.string.sql_select_service_writers));

                // The "<None>" entry goes in at index 0 before the database rows. Its ID is the
                // text NULL, which is formatted into the update as it stands.
                ServiceWriter itemNone = new ServiceWriter();
                itemNone.Description = "<None>";
                itemNone.ServiceWriterID = "NULL";
                ServiceWriterList.add(itemNone);
                ServiceWriterDescList.add("<None>");

                while (results.next()) {

                    ServiceWriter item = new ServiceWriter();
                    item.Description = results.getString("Description");
                    item.ServiceWriterID = results.getString("ServiceWriterID");

                    ServiceWriterList.add(item);
                    ServiceWriterDescList.add(results.getString("Description"));

                }

            } catch (Exception e) {

            }

            String ReturnVal = "";

            return ReturnVal;

        }

        @Override
        protected void onPostExecute(String result) {

            // Skips the dialog entirely if the fragment has been detached while the query ran.
            if (getActivity() != null)
                if (ServiceWriterList != null && ServiceWriterDescList != null) {

                    if (ServiceWriterList.size() > 0) {

                        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());

                        // Row 0, "<None>", starts selected whatever the current writer is.
                        adb.setSingleChoiceItems(ServiceWriterDescList.toArray(new String[ServiceWriterDescList.size()]), 0,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {

                                        // Updates Order and the field first, then sends the update
                                        // with RepairOrderID and the chosen ID as template
                                        // arguments.
                                        Order.ServiceWriterID = ServiceWriterList.get(whichButton).ServiceWriterID;
                                        OrderSvcWriterEditText.setText(ServiceWriterList.get(whichButton).Description);

                                        SQLConnection sql = new SQLConnection(getActivity());

                                        String insSQL = getResources().getString(R.string.sql_update_service_writer);
                                        insSQL = String.format(insSQL, RepairOrderID, Order.ServiceWriterID);

                                        sql.ExecuteAsync(insSQL);

                                        dialog.dismiss(); // dismissing the dialog when the
                                        // user makes a selection.
                                    }
                                }

                        );
                        adb.setNegativeButton("Cancel", null);
                        adb.setTitle("ServiceWriter");
                        adb.show();

                    }

                }

        }

    }

    /**
     * Both fields default to "", matching the "<None>" entry's shape except for its ID.
     */
    private class ServiceWriter {

        String ServiceWriterID;
        String Description;

        public ServiceWriter() {

            ServiceWriterID = "";
            Description = "";

        }

    }

    private class PrintLubeStickerTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            // "" means settings were found. "NO_SETTINGS" is set only when the query returns zero
            // rows. An exception leaves "", so the dialog still opens with whatever LubeSettings
            // holds.
            String Status = "";//NO_SETTINGS

            int ResultCount = 0;

            try {

                SQLConnection sql = new SQLConnection(getActivity());

                // Reads every shared setting whose key starts with the lube-sticker prefix.
                ResultSet results = sql.Fill("SELECT [Key], [Value] FROM SharedSettings WHERE [Key] LIKE 'BOT.LubeSticker%'");
                while (results.next()) {

                    // Counts every matching row, including keys none of the branches below
                    // recognise.
                    ResultCount++;

                    // Three oil choices, each with a type name, a day interval and a mileage
                    // interval, are picked out by exact key. Unknown keys are ignored.
                    if (results.getString("Key").equals("BOT.LubeSticker.sOilType1")) {
                        LubeSettings.OilType1 = results.getString("Value");
                    } else if (results.getString("Key").equals("BOT.LubeSticker.sOilType2")) {
                        LubeSettings.OilType2 = results.getString("Value");
                    } else if (results.getString("Key").equals("BOT.LubeSticker.sOilType3")) {
                        LubeSettings.OilType3 = results.getString("Value");
                    } else if (results.getString("Key").equals("BOT.LubeSticker.sOilDays1")) {
                        LubeSettings.OilDays1 = results.getString("Value");
                    } else if (results.getString("Key").equals("BOT.LubeSticker.sOilDays2")) {
                        LubeSettings.OilDays2 = results.getString("Value");
                    } else if (results.getString("Key").equals("BOT.LubeSticker.sOilDays3")) {
                        LubeSettings.OilDays3 = results.getString("Value");
                    } else if (results.getString("Key").equals("BOT.LubeSticker.sOilOdom1")) {
                        LubeSettings.OilOdom1 = results.getString("Value");
                    } else if (results.getString("Key").equals("BOT.LubeSticker.sOilOdom2")) {
                        LubeSettings.OilOdom2 = results.getString("Value");
                    } else if (results.getString("Key").equals("BOT.LubeSticker.sOilOdom3")) {
                        LubeSettings.OilOdom3 = results.getString("Value");
                    }

                }

                if (ResultCount == 0) {
                    Status = "NO_SETTINGS";
                }

            } catch (Exception e) {

            }

            return Status;

        }

        @Override
        protected void onPostExecute(String result) {

            if (result.equals("NO_SETTINGS")) {

                Toast.makeText(getActivity(), "You must apply the latest update to Lube Sticker Pro to be able to print through Mobile Manager.", Toast.LENGTH_LONG).show();

            } else {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                // Inflated with no parent because the dialog takes it as its content view.
                View v = View.inflate(getActivity(), R.layout.activity_lube_sticker, null);

                builder.setView(v);
                builder.setTitle("Print Lube Sticker");

                final RadioButton OilType1RadioButton = (RadioButton) v.findViewById(R.id.OilType1RadioButton);
                final RadioButton OilType2RadioButton = (RadioButton) v.findViewById(R.id.OilType2RadioButton);
                final RadioButton OilType3RadioButton = (RadioButton) v.findViewById(R.id.OilType3RadioButton);

                final TextView OilType1TextView = (TextView) v.findViewById(R.id.OilType1TextView);
                final TextView OilType2TextView = (TextView) v.findViewById(R.id.OilType2TextView);
                final TextView OilType3TextView = (TextView) v.findViewById(R.id.OilType3TextView);

                OilType1RadioButton.setText(LubeSettings.OilType1);
                OilType2RadioButton.setText(LubeSettings.OilType2);
                OilType3RadioButton.setText(LubeSettings.OilType3);

                // For example, OilDays1 "90" and OilOdom1 "3000" give "Next 90 days or 3000
                // miles".
                OilType1TextView.setText("Next " + LubeSettings.OilDays1 + " days or " + LubeSettings.OilOdom1 + " miles");
                OilType2TextView.setText("Next " + LubeSettings.OilDays2 + " days or " + LubeSettings.OilOdom2 + " miles");
                OilType3TextView.setText("Next " + LubeSettings.OilDays3 + " days or " + LubeSettings.OilOdom3 + " miles");

                builder.setPositiveButton("Print",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // A missing lube printer computer name shows a toast and sends no
                                // print request.
                                String ComputerName = getActivity().getSharedPreferences("MySettings", Context.MODE_PRIVATE).getString("LubeComputer", "");

                                if (ComputerName.equals(""))
                                {

                                    Toast.makeText(getActivity(), "You must set the lube sticker computer in the Mobile Manager settings screen.", Toast.LENGTH_LONG).show();

                                }
                                else {

                                    // Defaults to "1" unless the second or third button is
                                    // checked, so leaving all unchecked prints the first interval.
                                    String SelectedInterval = "1";

                                    if (OilType2RadioButton.isChecked())
                                        SelectedInterval = "2";
                                    else if (OilType3RadioButton.isChecked())
                                        SelectedInterval = "3";

                                    SQLConnection sql = new SQLConnection(getActivity());

                                    String selSQL = getActivity().getResources().getString(R.string.sql_insert_print_lube);

                                    // Template arguments in order: RepairOrderID, the odometer
                                    // captured in PrintLubeSticker, the interval number and the
                                    // computer name.
                                    selSQL = String.format(selSQL, RepairOrderID, Order.OdometerIn, SelectedInterval, ComputerName);
                                    sql.ExecuteAsyncDelayed(selSQL);

                                    dialog.dismiss();

                                }

                            }
                        });

                builder.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                AlertDialog alert = builder.create();

                alert.show();

            }

        }

    }

    /**
     * Holds the three oil options read from the shared settings. Fields start as "", so a missing
     * key shows as empty text, for example "Next  days or  miles".
     */
    private class LubeStickerSettings {

        String OilType1;
        String OilType2;
        String OilType3;
        String OilDays1;
        String OilDays2;
        String OilDays3;
        String OilOdom1;
        String OilOdom2;
        String OilOdom3;

        public LubeStickerSettings() {

            OilType1 = "";
            OilType2 = "";
            OilType3 = "";
            OilDays1 = "";
            OilDays2 = "";
            OilDays3 = "";
            OilOdom1 = "";
            OilOdom2 = "";
            OilOdom3 = "";
        }

    }

}
