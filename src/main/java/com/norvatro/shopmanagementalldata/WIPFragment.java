/*
 * Lists a shop's work-in-progress orders and lets the user search, filter, refresh, open an order
 * or start a new estimate. Each load goes through FillWIP, which turns the saved display
 * preferences and the search box text into fields (TypesToDisplay, DisplayTech, SortBy,
 * SearchText). FillWIPTask then formats those fields into a query on a background thread, and its
 * onPostExecute builds the adapter. Display options are edited in a dialog fed by GetTechsTask,
 * saved to the "MySettings" preferences and read back by the next FillWIP. Opening a row runs a
 * lock check in OpenWorkOrderTask first, and a new order comes back through onActivityResult into
 * StartEstimate; both hand state to their tasks through fields, so each field must be set before
 * its task starts.
 */
package com.norvatro.shopmanagementalldata;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class WIPFragment extends Fragment {

    /**
     * Service writer names for the display options picker, with "<ALL>" at index 0; each
     * GetTechsTask run builds a new list.
     */
    ArrayList<String> TechnicianList;
    /**
     * The list bound to the current adapter; the item click handler indexes into it, so it is
     * swapped only in onPostExecute, together with a new adapter.
     */
    private List<WIPItem> WIPItemList;
    /**
     * Built on a background thread by FillWIPTask and published to WIPItemList once the task
     * finishes.
     */
    private List<WIPItem> WIPItemListTemp;

    private ListView list;
    private EditText WIPSearchEditText;
    private RelativeLayout WIPSearchLayout;
    private ImageButton WIPSearchExitImageButton;

    /**
     * Order chosen in the list; it is set before OpenWorkOrderTask starts and is read both by the
     * lock query and by OpenWorkOrder.
     */
    private WIPItem SelectedOrder;

    /**
     * Customer and vehicle details returned by the order search screen, kept so StartEstimate can
     * pass them on to the work order screen.
     */
    private String CustID;
    private String VehicleID;
    private String Customer;
    private String Vehicle;
    /**
     * Filled by StartEstimate; an empty string means no estimate ID came back.
     */
    private String RepairOrderID;

    /**
     * Query inputs prepared by FillWIP on the UI thread and read by FillWIPTask in the background.
     */
    private String TypesToDisplay;
    private String DisplayTech;
    private String SearchText;
    private String SortBy;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_wip, container, false);

        WIPSearchLayout = rootView.findViewById(R.id.WIPSearchLayout);
        WIPSearchEditText = rootView.findViewById(R.id.WIPSearchEditText);
        WIPSearchExitImageButton = rootView.findViewById(R.id.WIPSearchExitImageButton);

        // A search runs from the keyboard's search action, and the exit button hides the bar and
        // reloads the list.
        WIPSearchEditText.setOnEditorActionListener(new EditAction());
        WIPSearchExitImageButton.setOnClickListener(new ButtonClick());

        return rootView;
    }

    @Override
    public void onResume() {

        // Hides and empties the search bar without reloading, so the FillWIP call below reads an
        // empty box and the unfiltered list loads each time the fragment resumes.
        CloseClearSearch(false);

        // Begin Asynchronously pulling WIP data
        FillWIP();

        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.main, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The options dialog opens only after the technician list has loaded in the
            // background.
            case R.id.menu_main_display:
                // Display Options View
                new GetTechsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");
                break;
            case R.id.menu_main_new_order:
                // New Order View
                Intent intent = new Intent(getActivity(), StartOrderSearchActivity.class);
                // Request code 1 is the value onActivityResult checks before it starts an
                // estimate.
                startActivityForResult(intent, 1);
                break;
            case R.id.menu_main_refresh:
                // Clearing first shows the progress bar and empties the list until the new rows
                // arrive.
                ClearWIP();
                FillWIP();
                break;
            case R.id.menu_main_search:
                // Shows and styles the search bar, focuses the box and forces the soft keyboard
                // open; the query itself runs only when the keyboard's search action fires.
                WIPSearchLayout.setVisibility(View.VISIBLE);
                Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/roboto-light.ttf");
                Utilities.applyFonts(WIPSearchLayout, font);
                WIPSearchEditText.requestFocus();
                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService("input_method");
                inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if(resultCode == Activity.RESULT_OK){
                // Start Estimate
                CustID = data.getStringExtra("CustID");
                VehicleID = data.getStringExtra("VehicleID");
                Customer = data.getStringExtra("Customer");
                Vehicle = data.getStringExtra("Vehicle");

                // Passes two statements. The first is formatted with the customer and vehicle IDs
                // and must return a RepairOrderID column. The second is formatted with that ID
                // inside the task.
                new StartEstimate().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        String.format(getResources().getString(R.string.sql_insert_estimate),CustID, VehicleID),
                        getResources().getString(R.string.sql_insert_repair_order_tax));
            }
        }
    }

    class ButtonClick implements View.OnClickListener {

        public void onClick(View v) {
            // Closing from this button reloads the list, because a filtered result may be showing.
            if(v == WIPSearchExitImageButton){
                CloseClearSearch(true);
            }
        }
    }

    class EditAction implements TextView.OnEditorActionListener {

        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            // Only the search action is consumed; any other action returns false and keeps the
            // default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService("input_method");
                inputManager.toggleSoftInput(InputMethodManager.RESULT_UNCHANGED_SHOWN, 0);

                // FillWIP reads the current text from the search box itself.
                FillWIP();

                handled = true;
            }
            return handled;
        }

    }

    /**
     * With ReloadWIP false, as in onResume, the caller is expected to load the list itself
     * afterwards.
     */
    private void CloseClearSearch(boolean ReloadWIP){
        WIPSearchLayout.setVisibility(View.GONE);
        WIPSearchEditText.setText("");
        WIPSearchEditText.clearFocus();
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService("input_method");
        inputManager.hideSoftInputFromWindow(WIPSearchEditText.getWindowToken(), 0);

        if(ReloadWIP){
            // Reload WIP
            FillWIP();
        }
    }

    /**
     * Looks up the list and progress bar in the activity's view tree rather than in rootView. It
     * shows the spinner and detaches the adapter so the old rows vanish while a reload runs.
     */
    private void ClearWIP(){
        list = (ListView) getActivity().findViewById(R.id.WIPList);
        ProgressBar arProgressBar = (ProgressBar) getActivity().findViewById(R.id.arProgressBar);
        arProgressBar.setVisibility(View.VISIBLE);
        list.setAdapter(null);
    }

    /**
     * Copies the search text and preferences into fields before starting FillWIPTask, so the task
     * queries with the values as they were at this call.
     */
    private void FillWIP() {

        // Begin Asynchronously pulling WIP data

        SearchText = WIPSearchEditText.getText().toString();

        SharedPreferences settings = getActivity().getSharedPreferences("MySettings", Context.MODE_PRIVATE);
        boolean IsEstimates = settings.getBoolean("WIPDisplayEstimates", true);
        boolean IsRepairOrders = settings.getBoolean("WIPDisplayRepairOrders", true);
        boolean IsInvoices = settings.getBoolean("WIPDisplayInvoices", true);
        DisplayTech = settings.getString("WIPDisplayTechnician", "<ALL>");

        // The "<ALL>" entry from the picker becomes an empty technician filter.
        if(DisplayTech.equals("<ALL>"))
            DisplayTech = "";

        SortBy = settings.getString("WIPDisplaySortBy", "Order #");

        TypesToDisplay = "";
        // With every type unchecked, the code uses all four codes rather than showing an empty
        // list.
        if (!IsEstimates && !IsInvoices && !IsRepairOrders) {
            TypesToDisplay = "2,3,4,5";
        }
        else {
            if(IsEstimates)
                TypesToDisplay += "2,";

            if(IsInvoices)
                TypesToDisplay += "4,";

            if(IsRepairOrders)
                TypesToDisplay += "3,5,";

            // Each checked type appends its codes with a trailing comma, and the closing -1 ends
            // the list without a dangling comma; for example, estimates and repair orders checked
            // with invoices off give "2,3,5,-1".
            TypesToDisplay += "-1";
        }

        FillWIPTask fill = new FillWIPTask();
        fill.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");
    }

    /**
     * Loads the service writer names off the UI thread, then opens the display options dialog with
     * them.
     */
    private class GetTechsTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            // Fill Technicians

            TechnicianList = new ArrayList<>();
            // Index 0 is "<ALL>", which matches the default technician setting and the value
            // FillWIP treats as no filter.
            TechnicianList.add("<ALL>");

            ResultSet results;
            SQLConnection sql = new SQLConnection(getActivity());
            String selSQL = getResources().getString(R.string.sql_select_service_writers);
            results = sql.Fill(selSQL);

            // If no result set comes back or reading fails partway, the list still holds "<ALL>"
            // plus any names already read, so the dialog can open.
            if (results != null) {
                try {
                    while (results.next()) {
                        TechnicianList.add(results.getString("Description"));
                    }

                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            // Open Display Options View

            if(getActivity() != null)
                if (TechnicianList != null) {

                    ShowDisplayOptions(TechnicianList);
                }
            super.onPostExecute(result);
        }
    }

    /**
     * Builds the display options dialog, prefills it from the saved settings, and on OK saves the
     * choices and reloads the list.
     */
    private void ShowDisplayOptions(ArrayList<String> TechsList) {

        // Show Display Options

        final ArrayList<String> _TechsList = TechsList;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View view = inflater.inflate(R.layout.activity_wip_display_options, null);

        builder.setView(view);

        final CheckBox EstimateCheckBox = (CheckBox) view.findViewById(R.id.EstimatesCheckBox);
        final CheckBox RepairOrdersCheckBox = (CheckBox) view.findViewById(R.id.RepairOrdersCheckBox);
        final CheckBox InvoicesCheckBox = (CheckBox) view.findViewById(R.id.InvoicesCheckBox);
        final EditText TechnicianEditText = (EditText) view.findViewById(R.id.TechnicianEditText);
        final EditText SortByEditText = (EditText) view.findViewById(R.id.SortByEditText);
        // These labels are saved exactly as shown and passed as SortBy into the list query.
        final String[ ] SortByValues = {"Customer", "Vehicle", "Order #", "Status", "Type"};

        TechnicianEditText.setOnClickListener(new android.view.View.OnClickListener()
        {
            public void onClick(View v)
            {
                AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());

                // The picker opens with the first entry checked. The chosen name goes only into
                // the text field and is saved when OK is pressed.
                adb.setSingleChoiceItems(_TechsList.toArray(new String[_TechsList.size()]), 0, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int index) {

                        TechnicianEditText.setText(TechnicianList.get(index));
                        dialog.dismiss();
                    }
                });

                adb.setNegativeButton("Cancel", null);
                adb.setTitle("Service Writer");
                adb.show();
            }
        });

        SortByEditText.setOnClickListener(new android.view.View.OnClickListener()
        {
            public void onClick(View v)
            {
                AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());

                adb.setSingleChoiceItems(SortByValues, 0, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int index) {

                        SortByEditText.setText(SortByValues[index]);
                        dialog.dismiss();
                    }
                });

                adb.setNegativeButton("Cancel", null);
                adb.setTitle("Sort By");
                adb.show();
            }
        });

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // commit writes synchronously, so the FillWIP call below, which rereads these
                // keys, sees the new choices.
                SharedPreferences settings = getActivity().getSharedPreferences("MySettings", Context.MODE_PRIVATE);
                SharedPreferences.Editor prefEditor = settings.edit();
                prefEditor.putBoolean("WIPDisplayEstimates", EstimateCheckBox.isChecked());
                prefEditor.putBoolean("WIPDisplayRepairOrders", RepairOrdersCheckBox.isChecked());
                prefEditor.putBoolean("WIPDisplayInvoices", InvoicesCheckBox.isChecked());
                prefEditor.putString("WIPDisplayTechnician", TechnicianEditText.getText().toString());
                prefEditor.putString("WIPDisplaySortBy", SortByEditText.getText().toString());
                prefEditor.commit();

                ClearWIP();

                // Load WIP with new Display Options
                FillWIP();

                dialog.dismiss();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();

        // Fill Dialog with current User Settings
        SharedPreferences settings = getActivity().getSharedPreferences("MySettings", Context.MODE_PRIVATE);
        EstimateCheckBox.setChecked(settings.getBoolean("WIPDisplayEstimates", true));
        RepairOrdersCheckBox.setChecked(settings.getBoolean("WIPDisplayRepairOrders", true));
        InvoicesCheckBox.setChecked(settings.getBoolean("WIPDisplayInvoices", true));
        TechnicianEditText.setText(settings.getString("WIPDisplayTechnician", "<ALL>"));
        SortByEditText.setText(settings.getString("WIPDisplaySortBy", "Order #"));

        dialog.show();

    }


    /**
     * Runs the two estimate statements off the UI thread, then opens the new estimate in the work
     * order screen.
     */
    private class StartEstimate extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            // Start Estimate in db

            RepairOrderID = "";
            // RepairOrderID is reset first, so a failure anywhere below, including a caught
            // exception, leaves it empty and leads to the error toast.
            try {
                SQLConnection sql = new SQLConnection(getActivity());

                ResultSet results = sql.Fill(params[0]);

                // Only the first row is read, and the second statement runs only when that row
                // exists.
                if (results.next()) {
                    RepairOrderID = results.getString("RepairOrderID");
                    sql.Execute(String.format(params[1], RepairOrderID));
                }

            } catch (Exception e) {
            }

            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // A new estimate passes its RepairOrderID as the WorkOrder value and the fixed type
            // "EST".
            if (RepairOrderID != null && !RepairOrderID.equals("")) {
                Bundle bundle = new Bundle();
                bundle.putString("RepairOrderID", RepairOrderID);
                bundle.putString("CustID", CustID);
                bundle.putString("VehicleID", VehicleID);
                bundle.putString("Customer", Customer);
                bundle.putString("Vehicle", Vehicle);
                bundle.putString("WorkOrder", RepairOrderID);
                bundle.putString("Type", "EST");
                Intent intent = new Intent(getActivity(), WorkOrderActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (getActivity() != null) {
                Toast.makeText(getActivity(), "There was a problem starting the estimate.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Stores the order in SelectedOrder before starting the task, because the lock query and
     * OpenWorkOrder both read it from there.
     */
    private void CheckLockAndOpenWorkOrder(WIPItem order) {

        SelectedOrder = order;
        OpenWorkOrderTask task = new OpenWorkOrderTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");
    }

    /**
     * Checks for a lock row for the selected order in the background, then either opens the order
     * or asks the user to confirm.
     */
    private class OpenWorkOrderTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            // Check for Table Lock

            String LockedByComputer = "";
            try {
                SQLConnection sql = new SQLConnection(getActivity());
                // ISNULL turns a null computer name into '', so only a lock row that names a
                // computer counts as locked.
                String selSQL = "  SELECT ISNULL(ComputerName, '') AS ComputerName FROM SM.Lock WHERE RepairOrderID =  " + SelectedOrder.RepairOrderID;
                ResultSet results = sql.Fill(selSQL);
                if (results.next()) {
                    LockedByComputer = results.getString("ComputerName");
                }
            } catch (Exception e) {
            }
            // An empty result means no lock row, a null computer name, or a failed lookup (the
            // exception is ignored); in each case the order opens directly.
            return LockedByComputer;
        }

        @Override
        protected void onPostExecute(String result) {

            // Open Work Order after Table Lock check

            if (result.equals(""))
                OpenWorkOrder();

            else {
                // Table locked by other user
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setTitle("Locked Record");
                // The user can still open a locked order by answering Yes.
                builder.setMessage("This record is currently locked by another user, are you sure you want to proceed? (Not recommended)");

                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        // Launch Order Anyway

                        OpenWorkOrder();
                        dialog.dismiss();
                    }

                });

                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        // Cancel
                        dialog.dismiss();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    /**
     * Copies the selected row's IDs, names, work order number and type into the extras for the
     * work order screen.
     */
    private void OpenWorkOrder() {

        // Open Work Order View

        Bundle bundle = new Bundle();
        bundle.putString("RepairOrderID", SelectedOrder.RepairOrderID);
        bundle.putString("CustID", SelectedOrder.CustID);
        bundle.putString("VehicleID", SelectedOrder.VehicleID);
        bundle.putString("Customer", SelectedOrder.Customer);
        bundle.putString("Vehicle", SelectedOrder.Vehicle);
        bundle.putString("WorkOrder", SelectedOrder.WorkOrder);
        bundle.putString("Type", SelectedOrder.Type);
        Intent intent = new Intent(getActivity(), WorkOrderActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    // Fill WIP
    public class FillWIPTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            // Each run builds a new list. If the query throws, the exception is logged and any
            // rows read before it are still shown.
            WIPItemListTemp = new ArrayList<WIPItem>();

            try {

                SQLConnection sql = new SQLConnection(getActivity());

                // Quotes are doubled so user text cannot break out of the SQL string literals
                ResultSet results = sql.Fill(
                        String.format(getResources().getString(R.string.sql_select_wip),
                                SearchText.replace("'", "''"), TypesToDisplay,
                                DisplayTech.replace("'", "''"), SortBy.replace("'", "''"))
                );


                while (results.next()) {

                    WIPItem item = new WIPItem();
                    item.Customer = results.getString("Customer");
                    item.Vehicle = results.getString("Vehicle");
                    item.WorkOrder = results.getString("WorkOrder");
                    item.CustID = results.getString("CustID");
                    item.VehicleID = results.getString("VehicleID");
                    item.RepairOrderID = results.getString("RepairOrderID");
                    item.License = results.getString("License");
                    item.UnitNo = results.getString("UnitNo");
                    item.Status = results.getString("Status");
                    // Read as a timestamp; a SQL NULL replaces the item's default Date with null.
                    item.Promised = results.getTimestamp("Promised");
                    item.ImageUnique = results.getString("ImageUnique");
                    item.Type = results.getString("Type");

                    WIPItemListTemp.add(item);
                }

            } catch (Exception e) {
                Log.v("TAG", "Exception: " + e.toString());
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {

            // Create WIP List View

            if(WIPItemListTemp != null) {

                WIPItemList = WIPItemListTemp;

                if(getActivity() != null) {
                    // The adapter gets an array built from the list at this moment.
                    WIPItemAdapter adapter = new WIPItemAdapter(getActivity(), R.layout.listview_item_wip, WIPItemList.toArray(new WIPItem[WIPItemList.size()]));

                    list = (ListView) getActivity().findViewById(R.id.WIPList);

                    ProgressBar arProgressBar = (ProgressBar) getActivity().findViewById(R.id.arProgressBar);
                    arProgressBar.setVisibility(View.GONE);

                    // Saves the first visible row before swapping the adapter and reselects it
                    // afterwards, so a refresh tries to keep the user's place.
                    int currentPosition = list.getFirstVisiblePosition();

                    list.setAdapter(adapter);
                    list.setSelection(currentPosition);

                    list.setClickable(true);

                    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(final AdapterView<?> adapter, final View view, int position, long arg) {
                            // Ignores a click position past the end of the list.
                            if (WIPItemList.size() - 1 >= position) {

                                CheckLockAndOpenWorkOrder(WIPItemList.get(position));
                            }
                        }
                    });
                }
            }
        }
    }

}
