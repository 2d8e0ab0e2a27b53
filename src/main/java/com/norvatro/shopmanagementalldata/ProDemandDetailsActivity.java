/*
 * Shows repair information for one vehicle and adds selected entries to a repair order. On start
 * it logs in with credentials from shared preferences, and a successful login opens a
 * single-choice dialog of services. Each choice sets SelectedProDemandService and starts an
 * AsyncTask that fetches lists for vehicle.Uri and vehicle.UriNoSub and binds them to the header
 * or details ExpandableListView. SelectedProDemandService is the shared switch that every click,
 * long-click and expand listener reads, so it must match the adapter currently shown. Some groups
 * fetch their children only on first expand, and child clicks insert notes, articles or line items
 * through SQLConnection or open web previews with the helper's session cookies.
 */
package com.norvatro.shopmanagementalldata;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norvatro.shopmanagementalldata.ProDemandHelper.EstimatorHeader;
import com.norvatro.shopmanagementalldata.ProDemandHelper.EstimatorLaborDetail;
import com.norvatro.shopmanagementalldata.ProDemandHelper.EstimatorLaborItem;
import com.norvatro.shopmanagementalldata.ProDemandHelper.EstimatorPartDetail;
import com.norvatro.shopmanagementalldata.ProDemandHelper.EstimatorPartItem;
import com.norvatro.shopmanagementalldata.ProDemandHelper.FluidDetail;
import com.norvatro.shopmanagementalldata.ProDemandHelper.FluidHeader;
import com.norvatro.shopmanagementalldata.ProDemandHelper.LoginResponse;
import com.norvatro.shopmanagementalldata.ProDemandHelper.TSBHeader;
import com.norvatro.shopmanagementalldata.ProDemandHelper.WiringDiagramHeader;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class ProDemandDetailsActivity extends Activity {

	Button CloseDetailsButton;
	Activity activity;
	/**
	 * Shared by the estimator labor and part modes: EstimatorTask replaces it, and header child
	 * clicks index it by group position.
	 */
	List<EstimatorHeader> EstimatorList;
	/**
	 * Filled by EstimatorLaborDetailTask; the details list's child clicks index it with positions
	 * from the adapter built on this same list.
	 */
	List<EstimatorLaborDetail> EstimatorLaborDetailList;
	/**
	 * Filled by EstimatorPartDetailTask and indexed by AddEstimatorPartTask and the details
	 * long-click handler.
	 */
	List<EstimatorPartDetail> EstimatorPartDetailList;
	List<FluidHeader> FluidList;
	List<TSBHeader> TSBList;
	/**
	 * Headers load first; each header's Items list stays empty until its group is first expanded.
	 */
	List<WiringDiagramHeader> WiringDiagramHeaderList;
	LinearLayout DetailsLinearLayout;
	/**
	 * Holds the adapter most recently built by any load task; each task replaces it.
	 */
	ExpandableListAdapter listAdapter;
	ExpandableListView HeaderExpandableListView;
	ExpandableListView DetailsExpandableListView;
	/**
	 * Recreated by SetCredentialsAndLogin; its cookies are passed to every web preview.
	 */
	ProDemandHelper prodemand;
	ProgressBar LoadingProgressBar;
	SharedPreferences settings;
	TextView DetailsTextView;
	TextView TitleTextView; 
	String ProDemandUser = "";
	String ProdDemandPassword = "";
	int ProDemandBrand = 0;
	/**
	 * Comes from the launching intent and is the first argument to every SQL insert template here.
	 */
	String RepairOrderID = "";
	String VehicleID = "";
	/**
	 * Replaced by the vehicle in a successful login response; Uri and UriNoSub are the two lookups
	 * most fetch tasks run.
	 */
	ProDemandVehicleParameters vehicle = new ProDemandVehicleParameters();
	
	/**
	 * Set on a header child click and read later by the item tasks and the labor and part inserts
	 * to build titles.
	 */
	private EstimatorCategory SelectedEstimatorCategory = new EstimatorCategory();
	/**
	 * Holds one of the PRODEMAND_* constants; it starts at 0 (labor) and also preselects the
	 * dialog's choice.
	 */
	private int SelectedProDemandService = 0;
	private Typeface font;


	/**
	 * The selection dialog compares its clicked index n directly with these values and also uses n
	 * to index R.array.prodemand_selection, so the array order must match these numbers.
	 */
	static final int PRODEMAND_ESTIMATOR_LABOR = 0;
	static final int PRODEMAND_ESTIMATOR_PART = 1;
	static final int PRODEMAND_MAINENTANCE = 2;
	static final int PRODEMAND_FLUID = 3;
	static final int PRODEMAND_TSB = 4;
	static final int PRODEMAND_TIRE_FITMENT = 5;
	static final int PRODEMAND_WIRING_DIAGRAM = 6;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pro_demand_details);
		
		// Load Custom Fonts
		font = Typeface.createFromAsset(getAssets(),"fonts/roboto-light.ttf");
		// Applies the loaded font to every view under the content root; the font must be loaded
		// before setTitle runs below.
		Utilities.applyFonts(findViewById(android.R.id.content), font);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		activity = this;
		Bundle bundle = getIntent().getExtras();
		// VehicleID is later passed to the login call, which resolves it to the vehicle used for
		// all lookups.
		RepairOrderID = bundle.getString("RepairOrderID");
		VehicleID = bundle.getString("VehicleID");
		HeaderExpandableListView = (ExpandableListView) findViewById(R.id.HeaderExpandableListView);
		DetailsExpandableListView = (ExpandableListView) findViewById(R.id.DetailsExpandableListView);
		DetailsLinearLayout = (LinearLayout) findViewById(R.id.DetailsLinearLayout);
		LoadingProgressBar = (ProgressBar) findViewById(R.id.LoadingProgressBar);
		DetailsTextView = (TextView) findViewById(R.id.DetailsTextView);
		CloseDetailsButton = (Button)findViewById(R.id.CloseDetailsButton);
		CloseDetailsButton.setOnClickListener(new ClickEvent());
		TitleTextView = (TextView)findViewById(R.id.TitleTextView);
		TitleTextView.setOnClickListener(new ClickEvent());
		
		settings = getSharedPreferences("MySettings", MODE_PRIVATE);
		// Brand defaults to BRAND_PRODEMAND; any other stored value leaves the title as the layout
		// sets it.
		switch (settings.getInt("ProDemandBrand", ProDemandHelper.BRAND_PRODEMAND)) {
			case ProDemandHelper.BRAND_PRODEMAND:
				TitleTextView.setText("ProDemand");
				setTitle("ProDemand");
				break;
			case ProDemandHelper.BRAND_SHOPKEYPRO:
				TitleTextView.setText("ShopKeyPro");
				setTitle("ShopKeyPro");
				break;
		}
		
		// Progress stays visible and the title stays disabled until LoginTask finishes; the
		// title's click starts another login.
		LoadingProgressBar.setVisibility(View.VISIBLE);
		TitleTextView.setEnabled(false);
		SetCredentialsAndLogin();

		
		// Group and child positions index whichever list the current mode loaded, so the mode and
		// the bound adapter must stay in step.
		HeaderExpandableListView.setOnChildClickListener(new OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
					int childPosition, long id) {

				switch (SelectedProDemandService)
				{
					case PRODEMAND_ESTIMATOR_LABOR:
						// Records the category pair for later item fetches and titles, then starts
						// the detail fetch with the category name and subcategory string and swaps
						// the header list for the details panel over 700 ms.
						SelectedEstimatorCategory.Category = EstimatorList.get(groupPosition).Name;
						SelectedEstimatorCategory.SubCategory = EstimatorList.get(groupPosition).Items.get(childPosition);
						DetailsTextView.setText(SelectedEstimatorCategory.Category + " > " + SelectedEstimatorCategory.SubCategory);
						EstimatorLaborDetailTask t = new EstimatorLaborDetailTask();
						t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, EstimatorList.get(groupPosition).Name, 
								EstimatorList.get(groupPosition).Items.get(childPosition));
						HeaderExpandableListView.setVisibility(View.GONE);
						AnimationHelper.expand(DetailsLinearLayout, 700);
						break;
					case PRODEMAND_ESTIMATOR_PART:
						SelectedEstimatorCategory.Category = EstimatorList.get(groupPosition).Name;
						SelectedEstimatorCategory.SubCategory = EstimatorList.get(groupPosition).Items.get(childPosition);
						DetailsTextView.setText(SelectedEstimatorCategory.Category + " > " + SelectedEstimatorCategory.SubCategory);
						EstimatorPartDetailTask partDetailTask = new EstimatorPartDetailTask();
						partDetailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, EstimatorList.get(groupPosition).Name, 
								EstimatorList.get(groupPosition).Items.get(childPosition));
						HeaderExpandableListView.setVisibility(View.GONE);
						AnimationHelper.expand(DetailsLinearLayout, 700);
						break;
					case PRODEMAND_FLUID:
						// Add Fluid Information as note
						new URLExecute(activity).MobileAction(URLExecute.MOBILE_ACTION_NEW_PRODEMAND_FLUID);
						// With name "Engine Oil", standard "5.0" "qt", metric "4.7" "L", spec S
						// and application A this yields "Engine Oil - Volume: 5.0 qt (4.7L) - S;
						// A".
						String noteText = "Fluid Capacity:\n%1$s - Volume: %2$s %3$s (%4$s%5$s) - %6$s; %7$s";
						FluidDetail fluidDetail = FluidList.get(groupPosition).Items.get(childPosition);
						noteText = String.format(noteText, 
								FluidList.get(groupPosition).Name, 
								fluidDetail.StandardVolume, 
								fluidDetail.StandardUnit, 
								fluidDetail.MetricVolume, 
								fluidDetail.MetricUnit,
								fluidDetail.FluidSpec,
								fluidDetail.Application);
						// An empty note adds nothing; otherwise it is appended in parentheses.
						if (!fluidDetail.Note.equals("")) {
							noteText += " - (Note: " + fluidDetail.Note + ")";
						}
						String fluidTitle = FluidList.get(groupPosition).Name;
						SQLConnection sql = new SQLConnection(activity);
						// Single quotes are doubled so each value can sit inside a quoted SQL
						// literal in the template; "Fluids" and the group name fill its last two
						// slots.
						sql.ExecuteAsync(String.format(getResources().getString(R.string.sql_insert_lineitem_note), 
							RepairOrderID, 
							noteText.replace("'","''"), 
							settings.getString("MobileUserEmployeeID", ""),
							"Fluids",
							fluidTitle.replace("'","''")));
						Toast.makeText(activity, FluidList.get(groupPosition).Name + " was added to the work order.", Toast.LENGTH_SHORT).show();
						break;
					case PRODEMAND_TSB:
						new URLExecute(activity).MobileAction(URLExecute.MOBILE_ACTION_NEW_PRODEMAND_TSB);
						String Uri = "{\"referenceNumber\":\"%1$s\",\"vehicle\":{\"year\":\"%2$s\",\"make\":\"%3$s\",\"model\":\"%4$s\",\"subModel\":\"%5$s\",\"acesId\":%6$s,\"acesEngineId\":%7$s,\"vin\":\"%8$s\"}}";
						String.format(Uri, 
								TSBList.get(groupPosition).Bulletins.get(childPosition).ReferenceNumber.replace("'","''"),
								vehicle.Year.replace("'", "''"),
								vehicle.Make.replace("'","''"), 
								vehicle.Model.replace("'","''"),
								vehicle.SubModel.replace("'","''"),
								vehicle.AcesID.replace("'","''"), 
								vehicle.AcesEngineID.replace("'","''"), 
								vehicle.Vin.replace("'", "''"));
						// The bulletin is stored as an article line with its title, "Ref #" plus
						// reference number, and the group name plus " TSB"; the employee ID falls
						// back to "0" here.
						SQLConnection tsbSql = new SQLConnection(activity);
						String insSQL = getResources().getString(R.string.sql_insert_lineitem_article);
						String refnum = "Ref #" + TSBList.get(groupPosition).Bulletins.get(childPosition).ReferenceNumber;
						String TSBtitle = TSBList.get(groupPosition).Name + " TSB";
						insSQL = String.format(insSQL, RepairOrderID,
								TSBList.get(groupPosition).Bulletins.get(childPosition).Title.replace("'","''"),
								refnum.replace("'","''"),
								settings.getString("MobileUserEmployeeID", "0"),
								TSBtitle.replace("'","''"));
						tsbSql.ExecuteAsync(insSQL);
						Toast.makeText(activity, TSBList.get(groupPosition).Bulletins.get(childPosition).Title + " was added to the work order.", Toast.LENGTH_SHORT).show();
						break;
					case PRODEMAND_TIRE_FITMENT:
						break;
					case PRODEMAND_WIRING_DIAGRAM:
						new URLExecute(activity).MobileAction(URLExecute.MOBILE_ACTION_NEW_PRODEMAND_WIRING_DIAGRAM);
						// Opens the diagram image for the item's Data value, passing the session
						// cookies so the preview is authorised.
						HttpHelper.LoadWebPreview(activity, prodemand.GetImagePreviewURL(WiringDiagramHeaderList.get(groupPosition).
								Items.get(childPosition).Data), prodemand.getCookies());
						break;
				}
				// Returning false lets the list continue its normal child-click handling.
				return false;
			}
		});
		
		HeaderExpandableListView.setOnItemLongClickListener(new OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// make sure it's a child
				if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD)
				{
			           // Get the group and item position
			           int groupPosition = ExpandableListView.getPackedPositionGroup(id);
			           int childPosition = ExpandableListView.getPackedPositionChild(id);

			        switch (SelectedProDemandService)
					{
						case PRODEMAND_TSB:
							// Only TSB mode acts on a child long press, opening the bulletin
							// preview; other modes still consume the event.
							HttpHelper.LoadWebPreview(activity, prodemand.GetTSBPreviewURL(vehicle.Uri, 
									TSBList.get(groupPosition).Bulletins.get(childPosition).ReferenceNumber), prodemand.getCookies());
							break;
					}
			       // Return true as we are handling the event.
			       return true;
				}
				return false;
			}

		});
		
		HeaderExpandableListView.setOnGroupExpandListener(new OnGroupExpandListener() {
			
			@Override
			public void onGroupExpand(int i) {
				switch (SelectedProDemandService)
				{
					case PRODEMAND_WIRING_DIAGRAM:
						// Fetches a diagram group's items only while its list is empty, so
						// expanding the same group again does not refetch.
						if (WiringDiagramHeaderList.get(i).Items.size() == 0) {
							WiringDiagramDetailsTask t = new WiringDiagramDetailsTask();
							t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, i, 0);
						}
						break;
				}
			}
		});

		// The adapter's concrete type differs by mode, so each cast below holds only while the
		// matching adapter is bound.
		DetailsExpandableListView.setOnGroupExpandListener(new OnGroupExpandListener() {

			@Override
			public void onGroupExpand(int i) {
				switch (SelectedProDemandService)
				{
					case PRODEMAND_ESTIMATOR_PART:
						ProDemandEstimatorPartListAdapter partAdapter = ((ProDemandEstimatorPartListAdapter)DetailsExpandableListView.getExpandableListAdapter());
						EstimatorPartDetail partDetail = (EstimatorPartDetail)partAdapter.getGroup(i);
						// Parts for a group are fetched once; a group that already has items just
						// expands.
						if (partDetail.PartItems.size() == 0) {
							EstimatorPartItemsTask partItemsTask = new EstimatorPartItemsTask();
							partItemsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, i, 0);
						}
						break;
					case PRODEMAND_ESTIMATOR_LABOR:
						ProDemandEstimatorLaborListAdapter laborAdapter = ((ProDemandEstimatorLaborListAdapter)DetailsExpandableListView.getExpandableListAdapter());
						EstimatorLaborDetail laborDetail = (EstimatorLaborDetail)laborAdapter.getGroup(i);
						if (laborDetail.LaborItems.size() == 0) {
							EstimatorLaborItemsTask t = new EstimatorLaborItemsTask();
							t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, i, 0);
						}
						break;
				}
			}
		});
		
		DetailsExpandableListView.setOnChildClickListener(new OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
					int childPosition, long id) {
				switch (SelectedProDemandService)
				{
					case PRODEMAND_ESTIMATOR_PART:
						// Insert Part as child line item.
						new URLExecute(activity).MobileAction(URLExecute.MOBILE_ACTION_NEW_PRODEMAND_PART);
						// Runs in the background because the insert reads back a result set and
						// may download and upload an image.
						AddEstimatorPartTask t = new AddEstimatorPartTask();
						t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, groupPosition, childPosition);
						break;
					case PRODEMAND_ESTIMATOR_LABOR:
						EstimatorLaborDetail detail = EstimatorLaborDetailList.get(groupPosition);
						EstimatorLaborItem labor = EstimatorLaborDetailList.get(groupPosition).LaborItems.get(childPosition);
						
						String Description = detail.Name + " - " + detail.Operation + " - " + labor.Application;
						if (!labor.Note.equals("")) {
							Description += " [" + labor.Note + "]";
						}
						// An empty labor time is replaced in the item itself, so the time argument
						// to the SQL template is never empty and the change stays in the list.
						if (labor.LaborTime.equals("")) {
							labor.LaborTime = "0";
						}
						// Title is "Category > SubCategory", e.g. "Engine > Cooling", and the
						// description is "Name - Operation".
						String labortitle = SelectedEstimatorCategory.Category + " > " + SelectedEstimatorCategory.SubCategory;
						String labordesc = detail.Name + " - " + detail.Operation;
						SQLConnection sql = new SQLConnection(activity); 
						sql.ExecuteAsync(String.format(getResources().getString(R.string.sql_insert_lineitem_labor), 
								RepairOrderID,
								labortitle.replace("'","''"),
								labordesc.replace("'","''"),
								labor.Application.replace("'","''"),
								labor.Note.replace("'","''"), 
								labor.LaborTime,
								settings.getString("MobileUserEmployeeID", "")));
						Toast.makeText(activity, detail.Name + " was added to the work order.", Toast.LENGTH_SHORT).show();
						new URLExecute(activity).MobileAction(URLExecute.MOBILE_ACTION_NEW_PRODEMAND_LABOR);
						break;
				}
				return false;
			}
		});
		
		
		DetailsExpandableListView.setOnItemLongClickListener(new OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// make sure it's a child
				if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD)
				{
			           // Get the group and item position
			           int groupPosition = ExpandableListView.getPackedPositionGroup(id);
			           int childPosition = ExpandableListView.getPackedPositionChild(id);

			        switch (SelectedProDemandService)
					{
						case PRODEMAND_ESTIMATOR_PART:
							// The graphic id is URL-encoded and any "%20" becomes "+"; an empty
							// result means the part has no image.
							String RefNo = HttpHelper.UrlEncode(EstimatorPartDetailList.get(groupPosition).PartItems.get(childPosition).GraphicId).replace("%20", "+");
							if (!RefNo.equals("")) {
								HttpHelper.LoadWebPreview(activity, prodemand.GetImagePreviewURL(RefNo), prodemand.getCookies());
							} else {
								Toast.makeText(activity, "This part does not have an image.", Toast.LENGTH_SHORT).show();
							}
							break;
					}
			       // Return true as we are handling the event.
			       return true;
				}
				return false;
			}

		});
	}
	
	@Override
	protected void onResume() {
		// The title is re-enabled each time the activity resumes.
		TitleTextView.setEnabled(true);
		super.onResume();
	}
	
	/**
	 * Wraps the whole title in a TypeFaceSpan so the action bar uses the loaded font, which is why
	 * onCreate loads the font before calling this.
	 */
	@Override
	public void setTitle(CharSequence title) {
		SpannableString s = new SpannableString(title);
		s.setSpan(new TypeFaceSpan(font), 0, s.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		getActionBar().setTitle(s);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.pro_demand_details, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId())
		{
			case android.R.id.home:
				// The home button behaves like back; the account item opens the login screen with
				// request code 1, which onActivityResult handles.
				onBackPressed();
				break;
			case R.id.action_prodemand_account:
				Intent intent = new Intent(activity, com.norvatro.shopmanagementalldata.ProDemandLoginActivity.class);
				startActivityForResult(intent, 1);
				break;
		}
		return true;
	}

    /**
     * Shown after each successful login with the current service preselected. Each choice shows
     * progress and disables the title, and the started task's onPostExecute restores them. Tire
     * fitment only opens a preview and leaves SelectedProDemandService and the bound list
     * unchanged. Any index without its own case, such as 2, shows a message and restores the UI
     * itself.
     */
    private void DisplayProDemandSelection() {
    	AlertDialog.Builder adb = new AlertDialog.Builder(activity);
    	adb.setSingleChoiceItems(getResources().getStringArray(R.array.prodemand_selection), 
    			SelectedProDemandService, new OnClickListener() {

					@Override
					public void onClick(DialogInterface d, int n) {
						LoadingProgressBar.setVisibility(View.VISIBLE);
						TitleTextView.setEnabled(false);
						switch (n)
						{
							case PRODEMAND_ESTIMATOR_LABOR:
							case PRODEMAND_ESTIMATOR_PART:
								TitleTextView.setText(getResources().getStringArray(R.array.prodemand_selection)[n]);
								// The mode is set before the task starts so the listeners read the
								// right list once its adapter is bound.
								SelectedProDemandService = n;
								HeaderExpandableListView.setVisibility(View.VISIBLE);
								EstimatorTask t = new EstimatorTask();
								t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, n);
								break;
							case PRODEMAND_FLUID:
								TitleTextView.setText(getResources().getStringArray(R.array.prodemand_selection)[n]);
								SelectedProDemandService = n;
								HeaderExpandableListView.setVisibility(View.VISIBLE);
								DetailsLinearLayout.setVisibility(View.GONE);
								FluidTask fluidTask = new FluidTask();
								// FluidTask's doInBackground does not read these arguments.
								fluidTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");
								break;
							case PRODEMAND_TIRE_FITMENT:
								new URLExecute(activity).MobileAction(URLExecute.MOBILE_ACTION_NEW_PRODEMAND_TIRE_FITMENT);
								HttpHelper.LoadWebPreview(activity, prodemand.GetTireFitmentPreviewURL(vehicle.Uri), prodemand.getCookies());
								LoadingProgressBar.setVisibility(View.GONE);
								break;
							case PRODEMAND_TSB:
								TitleTextView.setText(getResources().getStringArray(R.array.prodemand_selection)[n]);
								SelectedProDemandService = n;
								HeaderExpandableListView.setVisibility(View.VISIBLE);
								DetailsLinearLayout.setVisibility(View.GONE);
								TSBsTask tsbsTask = new TSBsTask();
								tsbsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");
								break;
							case PRODEMAND_WIRING_DIAGRAM:
								TitleTextView.setText(getResources().getStringArray(R.array.prodemand_selection)[n]);
								SelectedProDemandService = n;
								HeaderExpandableListView.setVisibility(View.VISIBLE);
								DetailsLinearLayout.setVisibility(View.GONE);
								WiringDiagramHeaderTask wiringDiagramHeaderTask = new WiringDiagramHeaderTask();
								wiringDiagramHeaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");
								break;
							default:
								Toast.makeText(activity, "This feature is currently unavailable", Toast.LENGTH_LONG).show();
								LoadingProgressBar.setVisibility(View.GONE);
								TitleTextView.setEnabled(true);
						}
						d.dismiss();
					}
    		
    	});
		
		adb.setNegativeButton("Cancel", null);
		adb.setTitle("Selection");
		adb.show();
    }

    /**
     * Reads the stored credentials each time, so changes saved by the login screen take effect; a
     * new helper replaces the old one along with its session.
     */
    private void SetCredentialsAndLogin() {
		SharedPreferences settings = getSharedPreferences("MySettings", MODE_PRIVATE);
		ProDemandUser = settings.getString("ProDemandUser", "");
		ProdDemandPassword = settings.getString("ProDemandPassword", "");
		ProDemandBrand = settings.getInt("ProDemandBrand", ProDemandHelper.BRAND_PRODEMAND);
		prodemand = new ProDemandHelper(ProDemandUser, ProdDemandPassword, ProDemandBrand);
		LoginTask t = new LoginTask();
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "","");
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 0 comes from a rejected login and 1 from the account menu; OK logs in again, and
		// any other result leaves this screen.
		if (requestCode == 0 || requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				TitleTextView.setEnabled(false);
				LoadingProgressBar.setVisibility(View.VISIBLE);
				SetCredentialsAndLogin();
			} else {
				onBackPressed();
			}
		}
	}
	
	/**
	 * Logs in and resolves the vehicle; on an exception a new LoginResponse is returned, so
	 * onPostExecute still runs and chooses a branch by that object's responseCode.
	 */
	private class LoginTask extends AsyncTask<String, Void, LoginResponse> {

		@Override
		protected LoginResponse doInBackground(String... params) {
			LoginResponse response = new LoginResponse();
			try {
				response = prodemand.Login(activity, VehicleID);
			} catch(Exception e) {
				e.printStackTrace();
			}
			return response;
		}
		
	    @Override 
	    protected void onPostExecute(LoginResponse result) {
	    	LoadingProgressBar.setVisibility(View.GONE);
	    	TitleTextView.setEnabled(true);
    		switch(result.responseCode) {
    		case ProDemandHelper.RESPONSE_CODE_SUCCESS:
    			// The vehicle is replaced only on success, and only then does the service dialog
    			// appear.
    			vehicle = result.vehicle;
    			DisplayProDemandSelection();
    			break;
    		case ProDemandHelper.RESPONSE_CODE_INVALID_LOGIN:
    			Toast.makeText(activity, "Your username and/or password was incorrect.", Toast.LENGTH_LONG).show();
    			// A rejected login opens the login screen with request code 0, whose result
    			// decides between retrying and leaving.
    			Intent intent = new Intent(activity, com.norvatro.shopmanagementalldata.ProDemandLoginActivity.class);
				startActivityForResult(intent, 0);
    			break;
    		case ProDemandHelper.RESPONSE_CODE_INVALID_VEHICLE:
    			Toast.makeText(activity, "No information was found for this vehicle.  Did you forget to decode the VIN?", Toast.LENGTH_LONG).show();
    			break;
    		default:
    			Toast.makeText(activity, "There was a problem getting the repair information for this vehicle.", Toast.LENGTH_LONG).show();
    			break;
    		}
	    }
	}

	/**
	 * A title click logs in again, which reopens the service dialog on success. The close button
	 * binds an empty adapter for estimator modes, so old detail groups cannot be expanded, then
	 * hides the details and shows the header list.
	 */
	class ClickEvent implements View.OnClickListener  {
		
		@Override
		public void onClick(View v) {
			if (v == TitleTextView) {
				TitleTextView.setEnabled(false);
				LoadingProgressBar.setVisibility(View.VISIBLE);
				SetCredentialsAndLogin();
			} else if (v == CloseDetailsButton) {
				switch (SelectedProDemandService) 
				{
					case PRODEMAND_ESTIMATOR_LABOR:
						DetailsExpandableListView.setAdapter(new ProDemandEstimatorLaborListAdapter(activity, new ArrayList<EstimatorLaborDetail>()));
						break;
					case PRODEMAND_ESTIMATOR_PART:
						DetailsExpandableListView.setAdapter(new ProDemandEstimatorPartListAdapter(activity, new ArrayList<EstimatorPartDetail>()));
						break;
				}
				DetailsLinearLayout.setVisibility(View.GONE);
				AnimationHelper.expand(HeaderExpandableListView, 700);
			}
		}
	}

	
	/**
	 * params[0] picks labor or parts; both lookups run, and type names the missing data in the
	 * message. Exceptions are ignored and the returned string is always empty.
	 */
	private class EstimatorTask extends AsyncTask<Integer, Void, String> {
		List<EstimatorHeader> EstimatorListNoSub;
		String type = "";
		
		@Override
		protected String doInBackground(Integer... params) {
			String results = "";
			try {
				
				switch (params[0])
				{
					case PRODEMAND_ESTIMATOR_LABOR:
						EstimatorList = prodemand.GetEstimatorLabor(vehicle.Uri);
						EstimatorListNoSub = prodemand.GetEstimatorLabor(vehicle.UriNoSub);
						type = "Labor";
						break;
					case PRODEMAND_ESTIMATOR_PART:
						EstimatorList = prodemand.GetEstimatorParts(vehicle.Uri);
						EstimatorListNoSub = prodemand.GetEstimatorParts(vehicle.UriNoSub);
						type = "Part";
						break;
				}
			} catch (Exception e) {

			}
			
		    return results;
		}
		
		@Override
	    protected void onPostExecute(String result) {
			// The UriNoSub list is used only when the Uri list is empty; a message appears only
			// when both are empty.
			if (EstimatorList.size() == 0) {
				
				if(EstimatorListNoSub.size() > 0) {
					EstimatorList.addAll(EstimatorListNoSub);
				} else {
					Toast.makeText(activity, "No Estimator " + type + " info found for this Vehicle", Toast.LENGTH_LONG).show();
				}
			}
			listAdapter = new ProDemandEstimatorHeaderListAdapter(activity, EstimatorList);
			HeaderExpandableListView.setAdapter(listAdapter);
			LoadingProgressBar.setVisibility(View.GONE);
			TitleTextView.setEnabled(true);
	    }
		
	}
	
	/**
	 * params[0] is the category name and params[1] the subcategory; the UriNoSub result is used
	 * only when the Uri result is empty.
	 */
	private class EstimatorLaborDetailTask extends AsyncTask<String, Void, String>{
		
		List<EstimatorLaborDetail> EstimatorLaborDetailListNoSub;
		
		@Override
		protected String doInBackground(String... params) {
			String results = "";
			try {
				EstimatorLaborDetailList = prodemand.GetEstimatorLaborDetails(vehicle.Uri, params[0], params[1]); 
				EstimatorLaborDetailListNoSub = prodemand.GetEstimatorLaborDetails(vehicle.UriNoSub, params[0], params[1]);
			} catch (Exception e) {

			}
			
		    return results;
		}
		
		@Override
	    protected void onPostExecute(String result) {
			
			if (EstimatorLaborDetailList.size() == 0 && EstimatorLaborDetailListNoSub.size() > 0) {
				EstimatorLaborDetailList.addAll(EstimatorLaborDetailListNoSub);
			}
			
			listAdapter = new ProDemandEstimatorLaborListAdapter(activity, EstimatorLaborDetailList);
			DetailsExpandableListView.setAdapter(listAdapter);
			LoadingProgressBar.setVisibility(View.GONE);
			TitleTextView.setEnabled(true);
	    }
	}

	/**
	 * Fetches one labor group's items for both vehicle lookups. The group index is returned so
	 * onPostExecute can find the same group in the bound adapter.
	 */
	private class EstimatorLaborItemsTask extends AsyncTask<Integer, Void, Integer> {

		List<EstimatorLaborItem> EstimatorLaborItemList, EstimatorLaborItemListNoSub;
		
		@Override
		protected Integer doInBackground(Integer... params) {

			try {
				ProDemandEstimatorLaborListAdapter adapter = ((ProDemandEstimatorLaborListAdapter)DetailsExpandableListView.getExpandableListAdapter());
				EstimatorLaborItemList = prodemand.GetEstimatorLaborItems(vehicle.Uri, 
						SelectedEstimatorCategory.Category, 
						SelectedEstimatorCategory.SubCategory, 
						(EstimatorLaborDetail)adapter.getGroup(params[0]));
				EstimatorLaborItemListNoSub = prodemand.GetEstimatorLaborItems(vehicle.UriNoSub, 
						SelectedEstimatorCategory.Category, 
						SelectedEstimatorCategory.SubCategory, 
						(EstimatorLaborDetail)adapter.getGroup(params[0]));
			} catch (Exception e) {

			}
			
		    return params[0];
		}

		@Override
		protected void onPostExecute(Integer result) {
			ProDemandEstimatorLaborListAdapter adapter = 
					((ProDemandEstimatorLaborListAdapter)DetailsExpandableListView.getExpandableListAdapter());
			EstimatorLaborDetail item = (EstimatorLaborDetail)adapter.getGroup(result);
			// Items are set only if the group is still empty, preferring the Uri list; the notify
			// calls redraw the expanded children.
			if(item.LaborItems.size() == 0) {
				if (EstimatorLaborItemList.size() > 0) {
					item.LaborItems = EstimatorLaborItemList;
				} else if(EstimatorLaborItemListNoSub.size() > 0) {
					item.LaborItems = EstimatorLaborItemListNoSub;
				}
				adapter.notifyDataSetChanged();
				adapter.notifyDataSetInvalidated();

			}
		}
	}

	/**
	 * Same flow as the labor detail task, but it fills EstimatorPartDetailList and binds a part
	 * adapter.
	 */
	private class EstimatorPartDetailTask extends AsyncTask<String, Void, String>{
		
		List<EstimatorPartDetail> EstimatorPartDetailListNoSub;
		
		@Override
		protected String doInBackground(String... params) {
			String results = "";
			try {
				EstimatorPartDetailList = prodemand.GetEstimatorPartDetails(vehicle.Uri, params[0], params[1]);
				EstimatorPartDetailListNoSub = prodemand.GetEstimatorPartDetails(vehicle.UriNoSub, params[0], params[1]);
			} catch (Exception e) {

			}
			
		    return results;
		}
		
		@Override
	    protected void onPostExecute(String result) {
			if (EstimatorPartDetailList.size() == 0 && EstimatorPartDetailListNoSub.size() > 0) {
				EstimatorPartDetailList.addAll(EstimatorPartDetailListNoSub);
			}
			
			listAdapter = new ProDemandEstimatorPartListAdapter(activity, EstimatorPartDetailList);
			DetailsExpandableListView.setAdapter(listAdapter);
			LoadingProgressBar.setVisibility(View.GONE);
			TitleTextView.setEnabled(true);
	    }
	}

	/**
	 * Same lazy fetch as the labor items task, for one part group.
	 */
	private class EstimatorPartItemsTask extends AsyncTask<Integer, Void, Integer> {

		List<EstimatorPartItem> EstimatorPartItemList, EstimatorPartItemListNoSub;
		
		@Override
		protected Integer doInBackground(Integer... params) {  

			try {
				ProDemandEstimatorPartListAdapter adapter = ((ProDemandEstimatorPartListAdapter)DetailsExpandableListView.getExpandableListAdapter());
				EstimatorPartItemList = prodemand.GetEstimatorPartItems(vehicle.Uri, 
						SelectedEstimatorCategory.Category, 
						SelectedEstimatorCategory.SubCategory, 
						(EstimatorPartDetail)adapter.getGroup(params[0]));
				EstimatorPartItemListNoSub = prodemand.GetEstimatorPartItems(vehicle.UriNoSub, 
						SelectedEstimatorCategory.Category, 
						SelectedEstimatorCategory.SubCategory, 
						(EstimatorPartDetail)adapter.getGroup(params[0]));
			} catch (Exception e) {

			}
			
		    return params[0];
		}

		@Override
		protected void onPostExecute(Integer result) {
			ProDemandEstimatorPartListAdapter adapter = 
					((ProDemandEstimatorPartListAdapter)DetailsExpandableListView.getExpandableListAdapter());
			EstimatorPartDetail item = (EstimatorPartDetail)adapter.getGroup(result);
			if(item.PartItems.size() == 0) {
				if (EstimatorPartItemList.size() > 0) {
					item.PartItems = EstimatorPartItemList;
				} else if(EstimatorPartItemListNoSub.size() > 0) {
					item.PartItems = EstimatorPartItemListNoSub;
				}
				adapter.notifyDataSetChanged();
				adapter.notifyDataSetInvalidated();

			}
		}
	}
	/**
	 * Inserts the chosen part as a line item with quantity "1". The insert returns the new
	 * LineItemID, and a part with a graphic then has its image downloaded and uploaded for that
	 * line item. The toast text is the success message, an empty string when no row comes back, or
	 * an exception's message.
	 */
	private class AddEstimatorPartTask extends AsyncTask<Integer, Void, String> {

		@Override
		protected String doInBackground(Integer... params) {
			String result = "";
			try {
				String LineItemID = "";
				EstimatorPartDetail detail = EstimatorPartDetailList.get(params[0]);
				EstimatorPartItem part = EstimatorPartDetailList.get(params[0]).PartItems.get(params[1]);
				String Description = detail.Name + " - " + part.Application;
				if (!part.Note.equals("")) {
					Description += " [" + part.Note + "]";
				}
				// An empty price becomes "0" in the part itself before it fills the price slot.
				if (part.Price.equals("")) {
					part.Price = "0";
				}
				// Example: Category "Brakes" and SubCategory "Pads" give the title "Brakes >
				// Pads".
				String parttitle = SelectedEstimatorCategory.Category + " > " + SelectedEstimatorCategory.SubCategory;
				SQLConnection sql = new SQLConnection(activity); 
				ResultSet results = sql.Fill(String.format(getResources().getString(R.string.sql_insert_lineitem_part), 
						RepairOrderID,
						detail.Name.replace("'","''"),
						settings.getString("MobileUserEmployeeID", ""),
						part.PartNo.replace("'","''"),
						"1",
						part.Price.replace("'","''"),
						part.Application.replace("'","''"),
						parttitle.replace("'","''")));
				if (results.next()) { 
					LineItemID = results.getString("LineItemID");
					result = detail.Name + " was added to the work order.";
				}
				// An image is added only when a line item was created and the part names a
				// graphic.
				if (!LineItemID.equals("") && !part.GraphicId.equals("")) {
					//Get Image as Base64
					HttpURLConnection httpConn = (HttpURLConnection) new URL(prodemand.GetImagePreviewURL(part.GraphicId)).openConnection();
				    httpConn.connect();
				    Bitmap bm = BitmapFactory.decodeStream(httpConn.getInputStream());
				    ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
				    // PNG is lossless, so Android ignores the quality value of 100.
				    bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
				    byte[] b = baos.toByteArray();
	                //Upload
				    final String encodedImage = Base64.encodeToString(b, Base64.DEFAULT);
					// An image row keyed to the line item is inserted first, then the Base64 PNG
					// is sent by ImageUpload.
					sql.Execute(String.format(getString(R.string.sql_insert_lineitem_image), 
							LineItemID,
							""));
					new ImageUpload(activity, Integer.valueOf(LineItemID), CaptureImage.IMAGE_TYPE_LINEITEM, encodedImage).ExecuteUpload();
				}
			} catch(Exception e) {
				result = e.getMessage();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
		}

	}
	/**
	 * Loads the fluid headers for both vehicle lookups, using the UriNoSub list only when the Uri
	 * list is empty.
	 */
	private class FluidTask extends AsyncTask<String, Void, String> {

		List<FluidHeader> FluidListNoSub;
		
		@Override
		protected String doInBackground(String... params) {
			
			String results = "";
			
			try {
				FluidList = prodemand.GetFluids(vehicle.Uri);
				FluidListNoSub = prodemand.GetFluids(vehicle.UriNoSub);
			} catch (Exception e) {

			}
				
			return results;
		}
	
		@Override
		protected void onPostExecute(String result) {
			
			if (FluidList.size() == 0) {
				if (FluidListNoSub.size() > 0) {
					FluidList.addAll(FluidListNoSub);
				} else {
					Toast.makeText(activity, "No Fluid Info found for this Vehicle", Toast.LENGTH_LONG).show();
				}
			}
			
			listAdapter = new ProDemandFluidListAdapter(activity, FluidList);
			HeaderExpandableListView.setAdapter(listAdapter);
			LoadingProgressBar.setVisibility(View.GONE);
			TitleTextView.setEnabled(true);
			
		}
	}
	/**
	 * Loads the TSB headers the same way; child clicks and long presses index TSBList.
	 */
	private class TSBsTask extends AsyncTask<String, Void, String> {

		List<TSBHeader> TSBListNoSub;
		
		@Override
		protected String doInBackground(String... params) {
			
			String results = "";
			
			try {
				TSBList = prodemand.GetTSBs(vehicle.Uri);
				TSBListNoSub = prodemand.GetTSBs(vehicle.UriNoSub);
			} catch (Exception e) {

			}
				
			return results;
		}
	
		@Override
		protected void onPostExecute(String result) {
			
			if (TSBList.size() == 0) {
				if (TSBListNoSub.size() > 0) {
					TSBList.addAll(TSBListNoSub);
				} else {
					Toast.makeText(activity, "No TSBs found for this Vehicle", Toast.LENGTH_LONG).show();
				}
			}
			
			listAdapter = new ProDemandTSBListAdapter(activity, TSBList);
			HeaderExpandableListView.setAdapter(listAdapter);
			LoadingProgressBar.setVisibility(View.GONE);
			TitleTextView.setEnabled(true);
			
		}
	}
	/**
	 * Loads the wiring diagram headers; each one's items are fetched later when its group expands.
	 */
	private class WiringDiagramHeaderTask extends AsyncTask<String, Void, String> {

		List<WiringDiagramHeader> WiringDiagramHeaderListNoSub;
		
		@Override
		protected String doInBackground(String... params) {
			
			String results = "";
			
			try {
				WiringDiagramHeaderList = prodemand.GetWiringDiagramHeaders(vehicle.Uri);
				WiringDiagramHeaderListNoSub = prodemand.GetWiringDiagramHeaders(vehicle.UriNoSub);
			} catch (Exception e) {

			}
				
			return results;
		}
	
		@Override
		protected void onPostExecute(String result) {
			if (WiringDiagramHeaderList.size() == 0) {
				if (WiringDiagramHeaderListNoSub.size() > 0) {
					WiringDiagramHeaderList.addAll(WiringDiagramHeaderListNoSub);
				} else {
					Toast.makeText(activity, "No Wiring Diagrams found for this Vehicle", Toast.LENGTH_LONG).show();
				}
			}
			listAdapter = new ProDemandWiringDiagramHeaderListAdapter(activity, WiringDiagramHeaderList);
			HeaderExpandableListView.setAdapter(listAdapter);
			LoadingProgressBar.setVisibility(View.GONE);
			TitleTextView.setEnabled(true);
			
		}
	}

	/**
	 * Writes the fetched items straight into the shared header object, then refreshes the bound
	 * adapter so the expanded group shows them.
	 */
	private class WiringDiagramDetailsTask extends AsyncTask<Integer, Void, Integer>{

		@Override
		protected Integer doInBackground(Integer... params) {
			try {
				WiringDiagramHeaderList.get(params[0]).Items = prodemand.GetWiringDiagramDetails(WiringDiagramHeaderList.get(params[0]).Id);
			} catch (Exception e) {

			}
			
		    return params[0];
		}
		

		@Override
		protected void onPostExecute(Integer result) {
			ProDemandWiringDiagramHeaderListAdapter adapter = 
					((ProDemandWiringDiagramHeaderListAdapter)HeaderExpandableListView.getExpandableListAdapter());
			adapter.notifyDataSetChanged();
			adapter.notifyDataSetInvalidated();
		}
	}

	/**
	 * Holds the category pair chosen in the header list; both parts start as empty strings.
	 */
	private class EstimatorCategory {
		String Category = "";
		String SubCategory = "";
	}

}
