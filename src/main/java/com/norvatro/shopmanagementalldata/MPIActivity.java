/*
 * Shows one multipoint inspection as a scrollable list of per-item decision views loaded over
 * SQLConnection, with vehicle details, technician and status above the list. onCreate wires the
 * views and starts two background loads. FillMPITask builds MPIItemList and the
 * green/yellow/red/none counters, then adds a heading card per group and an MPIView per row;
 * FillVehicleTask fills the header. The four counters are shared state: set during loading,
 * shifted by DecisionChanged when a view's decision changes, drawn by UpdateMPIProgressDisplay as
 * layout weights, and read by onBackPressed to decide whether to offer completion. Status and
 * technician edits are written back with SQLConnection.ExecuteAsync.
 */
package com.norvatro.shopmanagementalldata;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Needs string extras MPIID and VehicleID in its starting intent, and always hands MPIID back as
 * its result when it closes through onBackPressed.
 */
public class MPIActivity extends Activity {
	/**
	 * Key of the inspection; String.format inserts it into every query and update below.
	 */
	String MPIID;
	String VehicleID;
	String Technician;
	/**
	 * Overwritten by the ReportTitle column when the vehicle query returns a row; an empty value
	 * leaves the activity title as it is.
	 */
	private String ReportTitle = "Multipoint Inspection";
	/**
	 * Filled on the background thread by FillVehicleTask, then copied into the status field in its
	 * onPostExecute.
	 */
	private String InspectionStatus = "";
	Button MPINextButton;
	ImageButton VehicleImageButton;
	TextView VehicleDetailsTextView;
	ProgressBar VehicleProgressBar;
	LinearLayout ParentLayout;
    private EditText InspectionStatusEditText;
	EditText TechnicianEditText;
	/**
	 * Text size in dip for the group headings built by AddTitle.
	 */
	final private int SIZE_GROUP_NAME = 22;
	final private int SIZE_DESCRIPTION = 16;
	final private int SIZE_DECISION = 20;
	/**
	 * Written by FillVehicleTask's background step and read only after it, in onPostExecute.
	 */
	private VehicleDetail Vehicle = new VehicleDetail();
	Button MPIPrevButton;
	/**
	 * Null until FillMPITask's background step runs; its order is the on-screen order, which the
	 * Next and Prev buttons index into.
	 */
	List<MPIItem> MPIItemList;
	/**
	 * Index into MPIItemList of the item last scrolled to; the buttons keep it between 0 and
	 * size-1.
	 */
	int CurrentMPIDetail = 0;
	/**
	 * Each load and each decision change moves exactly one item between these buckets, so their
	 * sum stays equal to the number of loaded items.
	 */
	int GreenTotal = 0;
	int YellowTotal = 0;
	int RedTotal = 0;
	int NoneTotal = 0;
	ScrollView scrollView;
	Activity activity;
	private RelativeLayout VehicleInfoRelativeLayout;
	TextView GreenTextView;
	TextView YellowTextView;
	TextView RedTextView;
	TextView NoneTextView;
	Typeface font;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	/**
	 * Scroll position at the last show or hide of the vehicle header, used as the reference for
	 * the 400 px threshold.
	 */
	private int LastY = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mpi);
		activity = this;
		
		// The same font is applied to every view in the content tree and to the title span below.
		font = Typeface.createFromAsset(getAssets(), "fonts/roboto-light.ttf");
		Utilities.applyFonts(findViewById(android.R.id.content), font);
				
		// Wrapping the title in a span lets the action bar show it in the custom font.
		CharSequence s = getTitle();
		SpannableString ss = new SpannableString(s);
		ss.setSpan(new TypeFaceSpan(font), 0, ss.length(),
		        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		getActionBar().setTitle(ss);
		
		// getExtras returns null when the intent has no extras, so callers must always supply
		// them.
		Bundle bundle = this.getIntent().getExtras();
		MPIID = bundle.getString("MPIID");
		VehicleID = bundle.getString("VehicleID");
		
		ParentLayout = (LinearLayout)findViewById(R.id.mpi_main_layout);
		VehicleInfoRelativeLayout = (RelativeLayout)findViewById(R.id.VehicleInfoRelativeLayout);
		VehicleImageButton = (ImageButton)findViewById(R.id.VehicleImageButton);
		VehicleDetailsTextView = (TextView)findViewById(R.id.VehicleDetailsTextView);
		VehicleProgressBar = (ProgressBar)findViewById(R.id.VehiclerProgressBar); 
		TechnicianEditText = (EditText)findViewById(R.id.TechnicianEditText);
		// Returning true consumes every touch, so the field never takes focus or opens a keyboard;
		// only the press itself opens the technician picker.
		TechnicianEditText.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	            if (event.getAction() == MotionEvent.ACTION_DOWN){
        			SetTechnician();
	            }
	            return true;
	        }
	    });	
		InspectionStatusEditText = (EditText)findViewById(R.id.InspectionStatusEditText);
		InspectionStatusEditText.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				SetInspectionStatus();
			}
		});
		
		scrollView = (ScrollView)findViewById(R.id.scrollView);
		
		// Worked example: LastY starts at 0; scrolling to 450 gives 450-400 > 0, so the header
		// collapses and LastY becomes 450; scrolling back to 40 gives 40+400 < 450, so it expands
		// and LastY becomes 40. Moves within 400 px of LastY change nothing, so small scrolls
		// don't toggle the header.
		ViewTreeObserver vto = scrollView.getViewTreeObserver(); 
		if(vto != null){
			vto.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
			    @Override
			    public void onScrollChanged() {
					if (scrollView.getScrollY() + 400 < LastY || scrollView.getScrollY() == 0){ //scrolled back up or at the top: show vehicle info
						if (VehicleInfoRelativeLayout.getVisibility() != View.VISIBLE)
							AnimationHelper.expand(VehicleInfoRelativeLayout, 200);
						LastY = scrollView.getScrollY();
					}else if (scrollView.getScrollY() - 400 > LastY){ //scrolled down far enough: hide vehicle info
						if (VehicleInfoRelativeLayout.getVisibility() != View.GONE)
							AnimationHelper.collapse(VehicleInfoRelativeLayout, 200);
						LastY = scrollView.getScrollY();
					}
			    }
			});
		}
		
		
		MPINextButton = (Button)findViewById(R.id.MPINextButton);
		MPINextButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Posting runs the step on the UI thread after pending layout, so getTop reports
				// the item's placed position.
				scrollView.post(new Runnable() {
					public void run() {
						if (MPIItemList != null){
							// Advances only while a next item exists: with 5 items the index stops
							// at 4.
							if (MPIItemList.size() - 1 >= CurrentMPIDetail + 1){
								CurrentMPIDetail++;
								// The lookup works because FillMPITask sets each MPIView's id to
								// its MPIDetailID.
								MPIView e = (MPIView)findViewById(MPIItemList.get(CurrentMPIDetail).MPIDetailID);
								scrollView.scrollTo(0, e.getTop());
							}
						}	
					}
				});
			}
		});
		
		MPIPrevButton = (Button)findViewById(R.id.MPIPrevButton);
		MPIPrevButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				scrollView.post(new Runnable() {
					public void run() {
						if (MPIItemList != null){
							// Stops at the first item; index 0 never goes negative.
							if (CurrentMPIDetail > 0){
								CurrentMPIDetail--;
								MPIView e = (MPIView)findViewById(MPIItemList.get(CurrentMPIDetail).MPIDetailID);
								scrollView.scrollTo(0, e.getTop());
							}
						}	
					}
				});
			}
		});	
		
		GreenTextView = (TextView)findViewById(R.id.GreenTextView);
		YellowTextView = (TextView)findViewById(R.id.YellowTextView);
		RedTextView = (TextView)findViewById(R.id.RedTextView);
		NoneTextView = (TextView)findViewById(R.id.NoneTextView);
		
		// FillMPI uses execute (the serial executor) and FillVehicleDetails the thread pool, so
		// the two loads can overlap and finish in either order.
		FillMPI();
		FillVehicleDetails();
			
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		TechnicianEditText.clearFocus();
		
		// ImageLoader is a process-wide singleton, so it is configured only once and later
		// activities reuse that setup.
		if (!imageLoader.isInited()){
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.FIFO)
				.build();
			imageLoader.init(config);
		}
		// Missing or failed images show the photo drawable; images are cached on disk only, and
		// RGB_565 uses two bytes per pixel instead of four.
		options = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.photo)
			.showImageOnFail(R.drawable.photo)
			.cacheInMemory(false)
			.cacheOnDisc(true)
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
	}
	
	@Override
	public void onStop(){
		super.onStop();
	}
	
	/**
	 * Overridden so later titles, such as the report title, keep the custom font; only the action
	 * bar title is set.
	 */
	@Override
	public void setTitle(CharSequence title) {
		SpannableString ss = new SpannableString(title);
		ss.setSpan(new TypeFaceSpan(font), 0, ss.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		getActionBar().setTitle(ss);
	}
	
	@Override
	public void onBackPressed(){
        // Setting the result before any dialog means the caller receives MPIID whether the
        // activity closes now or after the prompt.
        boolean CanExit = true;
		//Return the MPIID to the calling activity
		Intent returnIntent = new Intent();
		returnIntent.putExtra("MPIID",MPIID);
		setResult(RESULT_OK,returnIntent);

		if (!InspectionStatusEditText.getText().toString().equals("Complete")){
			// CheckedTotal is a double so the ratio is not truncated. Example: 8 green, 2 yellow,
			// 0 red, 2 none gives 10 of 12, about 83 percent, above 75, so the prompt replaces the
			// immediate exit; 9 of 12 is exactly 75 and exits directly. The sum check below avoids
			// dividing by zero when nothing loaded.
			double CheckedTotal = GreenTotal + YellowTotal + RedTotal;
			if (CheckedTotal + NoneTotal > 0){
				if (CheckedTotal / (CheckedTotal + NoneTotal)*100 > 75){
					CanExit = false;
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle("Status");
					builder.setMessage("Do you want to mark this inspection as complete?");
					builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, int id) {
							// Choosing Yes closes the screen and also saves Complete, which
							// records the end time in UpdateInspectionStatus.
							finish();
							UpdateInspectionStatus("Complete");
							dialog.dismiss();
						}
					});
					builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, int id) {
							finish();
							dialog.dismiss();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		}
		if (CanExit)
			finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 results carry ImageCount and MPIDetailID as strings; the detail id finds the
		// MPIView whose id matches it, and Integer.valueOf throws NumberFormatException on a
		// non-numeric value.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {	
				String ImageCount = data.getStringExtra("ImageCount");
				int ID = Integer.valueOf(data.getStringExtra("MPIDetailID"));
				MPIView e = (MPIView)findViewById(ID);
				e.setImageCount(ImageCount);
			}
		}	
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.mpi, menu);
		return true;
	}
	
	/**
	 * Appends a card-backed vertical layout holding the bold group name to the main layout; since
	 * items are appended in the same loop, each heading lands just before its group's items.
	 */
	public void AddTitle(String TitleText){
		LinearLayout ParentLayout = (LinearLayout)findViewById(R.id.mpi_main_layout);
		
		int padding_in_dp = 12;
		final float scale = getResources().getDisplayMetrics().density;
		// Converts dp to pixels with rounding: at density 2.0, 12*2+0.5 = 24.5 truncates to 24 px.
		int padding_in_px = (int)(padding_in_dp * scale + 0.5f);
		LayoutParams ItemLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		ItemLayoutParams.setMargins(0, padding_in_px, 0, padding_in_px);
		
		LinearLayout ItemLayout = new LinearLayout(this);
		ItemLayout.setBackgroundResource(R.drawable.bg_card);
		ItemLayout.setLayoutParams(ItemLayoutParams);
		ItemLayout.setPadding(padding_in_px, padding_in_px, padding_in_px, padding_in_px);
		ItemLayout.setOrientation(LinearLayout.VERTICAL);
		
		ParentLayout.addView(ItemLayout);
		
		TextView DescriptionText = new TextView(this);
		DescriptionText.setText(TitleText);
		DescriptionText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, SIZE_GROUP_NAME);
		DescriptionText.setTypeface(null, Typeface.BOLD);
		ItemLayout.addView(DescriptionText);
		
		LayoutParams UnderlineLayoutParams = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, 3);
		UnderlineLayoutParams.setMargins(0, 0, 0, padding_in_px);
		TextView UnderlineText = new TextView(this);
		UnderlineText.setBackgroundColor(Color.argb(255, 0, 153, 207));
	}
	
	private void FillMPI(){
  		FillMPITask task = new FillMPITask();
  		task.execute("","");
	}
	
	/**
	 * doInBackground returns null on any exception, which onPostExecute reports as a toast; an
	 * empty string means success.
	 */
	private class FillMPITask extends AsyncTask<String, Void, String> {
	  	@Override
	  	protected String doInBackground(String... params) {
	  		try {
	  			// Counters are reset here, on the background thread, before being recounted from
	  			// the rows.
	  			GreenTotal = 0;
	  			YellowTotal = 0;
	  			RedTotal = 0;
	  			NoneTotal = 0;
	  			SQLConnection sql = new SQLConnection(activity);
		  		String SelectString = String.format(getResources().getString(R.string.sql_select_mpi_details), MPIID);
				ResultSet results = sql.Fill(SelectString);
				
				MPIItemList = new ArrayList<MPIItem>();
				while (results.next()) {
					MPIItem item = new MPIItem();
					item.MPIID = results.getInt("MPIID");
					item.MPIDetailID = results.getInt("MPIDetailID");
					item.Description = results.getString("Description");
					item.GroupName = results.getString("GroupName");
					item.LastMiles = results.getString("LastMiles");
					item.LastDate = results.getString("LastDate");
					item.RecommendText = results.getString("RecommendText");
					item.Note = results.getString("Note");		
					item.Decision = results.getInt("Decision");
					item.CalculatedDecision = results.getInt("CalculatedDecision");
					item.ImageCount = results.getInt("ImageCount");
					item.Category = results.getString("Category");
					item.MPIPointID = results.getString("MPIPointID");
					
					MPIItemList.add(item);

					// Any decision that matches none of the three constants, including the 0
					// getInt returns for SQL NULL, counts as none.
					switch (item.Decision){
					case Constants.INSPECTION_DECISION_GREEN:
						GreenTotal++;
						break;
					case Constants.INSPECTION_DECISION_YELLOW:
						YellowTotal++;
						break;
					case Constants.INSPECTION_DECISION_RED:
						RedTotal++;
						break;
					default:
						NoneTotal++;
						break;
					}
				} 
			} catch (Exception ex){
				return null;
			}
	    	return "";
	  	}

	  	@Override
	  	protected void onPostExecute(String result) {
			if (result == null) {
				Toast.makeText(activity, "There was a problem getting the inspection items.", Toast.LENGTH_LONG).show();
				return;
			}
			// Runs on the UI thread, so views are built here and not in doInBackground.
			LinearLayout ParentLayout = (LinearLayout)findViewById(R.id.mpi_main_layout);

			UpdateMPIProgressDisplay();
			
			// A heading is added whenever GroupName differs from the previous row, so rows must
			// arrive grouped; a group split apart gets a second heading.
			String HoldTitle = "";
			for (MPIItem item:MPIItemList){
				if (!HoldTitle.equals(item.GroupName)){
					AddTitle(item.GroupName);
					HoldTitle = item.GroupName;
				}
				// Null dates and miles become empty strings before they reach the view.
				if (item.LastDate == null)
					item.LastDate = "";
				if (item.LastMiles == null)
					item.LastMiles = "";
				
		        MPIView MultiPointItem = new MPIView(activity, null);
		        MultiPointItem.setFreeFormRecs(false);
		        MultiPointItem.setDescription(item.Description);
		        MultiPointItem.setLastDate(item.LastDate);
		        MultiPointItem.setLastMiles(item.LastMiles);
		        MultiPointItem.setRecommendation(item.RecommendText);
		        MultiPointItem.setNote(item.Note);
		        MultiPointItem.setDecision(item.Decision);
		        MultiPointItem.setCalculatedDecision(item.CalculatedDecision);
				MultiPointItem.setMPIDetailID(String.valueOf(item.MPIDetailID));
				MultiPointItem.setMPIID(String.valueOf(item.MPIID));
				MultiPointItem.setImageCount(String.valueOf(item.ImageCount));
				MultiPointItem.setCategory(item.Category);
				MultiPointItem.setMPIPointID(item.MPIPointID);
				// Setting the view id to MPIDetailID is what every findViewById lookup in this
				// class relies on.
				MultiPointItem.setId(item.MPIDetailID);

				int padding_in_dp = 12;
				final float scale = getResources().getDisplayMetrics().density;
				int padding_in_px = (int)(padding_in_dp * scale + 0.5f);
				LayoutParams ItemLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				ItemLayoutParams.setMargins(0, 0, 0, padding_in_px);
		        MultiPointItem.setLayoutParams(ItemLayoutParams);

				ParentLayout.addView(MultiPointItem);

	  			// The listener is attached after the initial values are set, so those setup calls
	  			// cannot reach DecisionChanged.
	  			MultiPointItem.setOnDecisionChangeListener(new DecisionChanged());
			}
	  	}
  	}

	/**
	 * Moves one count from the old bucket to the new one: yellow to red lowers YellowTotal by one
	 * and raises RedTotal by one. Repeated identical decisions change nothing.
	 */
	class DecisionChanged implements MPIView.OnDecisionChangeListener {
		@Override
        public void onDecisionChanged(View v, int new_decision, int old_decision) {
			if (new_decision != old_decision){
				switch (new_decision){
					case Constants.INSPECTION_DECISION_GREEN:
						GreenTotal++;
						break;
					case Constants.INSPECTION_DECISION_YELLOW:
						YellowTotal++;
						break;
					case Constants.INSPECTION_DECISION_RED:
						RedTotal++;
						break;
					default:
						NoneTotal++;
						break;
				}
				switch (old_decision){
					case Constants.INSPECTION_DECISION_GREEN:
						GreenTotal--;
						break;
					case Constants.INSPECTION_DECISION_YELLOW:
						YellowTotal--;
						break;
					case Constants.INSPECTION_DECISION_RED:
						RedTotal--;
						break;
					default:
						NoneTotal--;
						break;
				}
				UpdateMPIProgressDisplay();
				// The first real change also saves In Progress, which records the start time in
				// UpdateInspectionStatus.
				if (!InspectionStatusEditText.getText().toString().equals("In Progress")) {
					UpdateInspectionStatus("In Progress");
					Toast.makeText(activity, "The inspection status is now set to 'In Progress'", Toast.LENGTH_LONG).show();
				}
			}
        }
    }
	
	/**
	 * Each bar's layout weight is its count, so extra width in the parent is split in proportion;
	 * with 6 green, 3 yellow, 1 red and 0 none, green gets 60 percent of that space.
	 */
	private void UpdateMPIProgressDisplay(){
		GreenTextView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, GreenTotal));
		YellowTextView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, YellowTotal));
		RedTextView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, RedTotal));
		NoneTextView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, NoneTotal));
	}
	
	/**
	 * Preselects the entry matching the current text; text matching no entry preselects Waiting at
	 * index 0.
	 */
	private void SetInspectionStatus(){
		final String[] StatusList = {"Waiting","In Progress","Complete"};
		int SelectedItem = 0;
		for (int i=0; i<StatusList.length; i++)
			if (StatusList[i].equals(InspectionStatusEditText.getText().toString()))
				SelectedItem = i;
		AlertDialog.Builder adb = new AlertDialog.Builder(activity);
		adb.setSingleChoiceItems(StatusList, SelectedItem, new DialogInterface.OnClickListener(){
    		public void onClick(DialogInterface d,int n){
    			// Picking an entry saves it immediately; Cancel leaves the status unchanged.
    			InspectionStatusEditText.setText(StatusList[n]);
    			UpdateInspectionStatus(StatusList[n]);
    			d.dismiss();
    		}
    	});
		adb.setNegativeButton("Cancel", null);
		adb.setTitle("Status");
		adb.show();		
	}
	
	/**
	 * Saves the status with the employee id from preferences, or -1 when absent, then adds an end
	 * time for Complete or a start time for In Progress. Single quotes are doubled so the text
	 * stays inside a SQL quoted literal.
	 */
	private void UpdateInspectionStatus(String StatusText){
		InspectionStatusEditText.setText(StatusText);
		SharedPreferences settings = activity.getSharedPreferences("MySettings", Activity.MODE_PRIVATE);

		SQLConnection sql = new SQLConnection(activity);
  		String InsertSQL = String.format(getString(R.string.sql_update_mpi_status), 
				MPIID,
				StatusText.replace("'", "''"), 
				settings.getString("MobileUserEmployeeID", "-1")
				);
  		sql.ExecuteAsync(InsertSQL);
  		
  		//Set start and end times
  		if (StatusText.equals("Complete")){
  			// The repair order status is changed only when the StatusMultiPointCompleted
  			// preference is non-empty.
  			if (!settings.getString("StatusMultiPointCompleted", "").equals("")){
  				sql.ExecuteAsync(String.format(getString(R.string.sql_update_repairorder_status_mpi),
  						MPIID,
  						settings.getString("StatusMultiPointCompleted", "").replace("'", "''")));
  	  		}
  	  		InsertSQL = String.format(getString(R.string.sql_update_mpi_endtime), 
  	  				MPIID);
  	  		sql.ExecuteAsync(InsertSQL);
  		}else if (StatusText.equals("In Progress")){
  	  		InsertSQL = String.format(getString(R.string.sql_update_mpi_starttime), 
  	  				MPIID);
  	  		sql.ExecuteAsync(InsertSQL);
  		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
  	    // Every item, including unknown ones, returns true and is reported as handled.
  	    switch (item.getItemId()) {
		  case android.R.id.home:
		    onBackPressed();
		    break;
	      case R.id.action_mpi_pass_all:
	        PassAllPrompt();
	      	break;
  	      case R.id.action_mpi_share:
	  	    DisplayShareSelection();
  	        break;
  	      case R.id.action_mpi_web_browser:
  	    	UploadMPI("3");
  	        break;
  	      default:
	    	break;
  	    }
  	    return true;
	}
	
  	private void FillVehicleDetails(){
  		FillVehicleTask Task = new FillVehicleTask();
  		Task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"","");
  	}
	
  	/**
  	 * Exceptions are swallowed, so fields keep their earlier values; the result is params[1], the
  	 * empty string passed by FillVehicleDetails.
  	 */
  	private class FillVehicleTask extends AsyncTask<String, Void, String> {
	  	@Override
	  	protected String doInBackground(String... params) {
	  		try {
				SQLConnection sql = new SQLConnection(activity);
				String SelectString = getResources().getString(R.string.sql_select_vehicle_details_mpi);
				SelectString = String.format(SelectString, MPIID);
				ResultSet VehicleResults = sql.Fill(SelectString);
				// If several rows come back, the last one's values win.
				while (VehicleResults.next()) {
					Vehicle.ImageUnique = VehicleResults.getString("ImageUnique");
					Vehicle.Year = VehicleResults.getString("Year");
					Vehicle.Make = VehicleResults.getString("Make");
					Vehicle.Model = VehicleResults.getString("Model");
					Technician = VehicleResults.getString("Technician");
					ReportTitle = VehicleResults.getString("ReportTitle");
					InspectionStatus = VehicleResults.getString("InspectionStatus");
				}
			}catch (Exception ex){	  		
			}
			return params[1];
	  	}

	  	@Override
	  	protected void onPostExecute(String result)
	  	{
			// The image is requested only for a non-empty key; on failure the loader shows the
			// placeholder from options.
			if (!Vehicle.ImageUnique.equals("")){
				imageLoader.displayImage(String.format("https://images.example/images/%1$s.png", Vehicle.ImageUnique), VehicleImageButton, options);
			}
			VehicleProgressBar.setVisibility(View.GONE);
			String VehicleDetailsText = Vehicle.Year + " " + Vehicle.Make + " " + Vehicle.Model;
			VehicleDetailsTextView.setText(VehicleDetailsText);
			TechnicianEditText.setText(Technician);
			InspectionStatusEditText.setText(InspectionStatus);
			// The title changes only for a non-empty report title, through the overridden
			// setTitle.
			if (!ReportTitle.equals(""))
				setTitle(ReportTitle);
		}
	}
  	
  	/**
  	 * Each press runs a fresh query, so the list reflects the current technicians.
  	 */
  	private void SetTechnician(){
  		SetTechnicianTask Task = new SetTechnicianTask();
  		Task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"","");
  	}
  	
	/**
	 * The two lists are rebuilt on every run; an exception part way leaves them holding only the
	 * rows read so far.
	 */
	private class SetTechnicianTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			try {
				TechnicianList = new ArrayList<Technician>();
				TechnicianDescList = new ArrayList<String>();
				SQLConnection sql = new SQLConnection(getBaseContext());
				ResultSet results = sql.Fill(getResources().getString(R.string.sql_select_technicians));
				while (results.next()) {
					Technician item = new Technician();
					item.Technician = results.getString("Technician");
					item.TechnicianID = results.getString("TechnicianID");
					TechnicianList.add(item);
					TechnicianDescList.add(results.getString("Technician"));
				}
			}catch (Exception ex){	  		
			}

			return "";
		}

		@Override
		protected void onPostExecute(String result)
		{
			 // The dialog appears only when at least one technician was read.
			 if (activity != null)
				 if (TechnicianList != null && TechnicianDescList != null){
					 if (TechnicianList.size() > 0){
				        	AlertDialog.Builder adb  = new AlertDialog.Builder(activity);
				        	// Always preselects the first technician, whoever is currently
				        	// assigned.
				        	adb.setSingleChoiceItems(TechnicianDescList.toArray(new String[TechnicianDescList.size()]), 0, new DialogInterface.OnClickListener(){
				        		public void onClick(DialogInterface d,int n){
									// Get Technician details
									String TechnicianID = TechnicianList.get(n).TechnicianID;
									String Technician = TechnicianList.get(n).Technician;
			        				TechnicianEditText.setText(Technician);
									SQLConnection sql = new SQLConnection(activity);
									// Positional arguments: %1$s is MPIID, %2$s the name with
									// quotes doubled, %3$s the id placed unquoted.
									String UpdateSQL = "update bot_mobile_mpi_header set technician = '%2$s', technicianid = %3$s where mpiid = %1$s";
									sql.ExecuteAsync(String.format(UpdateSQL, MPIID, Technician.replace("'", "''"), TechnicianID));
				        			d.dismiss();
				        		}
				        	});
				        	adb.setNegativeButton("Cancel", null);
				        	adb.setTitle("Technician");
				        	adb.show();
					 }
				 }
		}
	}  	
	
  	/**
  	 * Hands the share type code to MPIXML, which builds and sends the inspection for this MPIID.
  	 */
  	private void UploadMPI(String ShareType)
  	{
		MPIXML xml = new MPIXML(activity, MPIID);
		xml.UploadMPI(ShareType);
  	}
	
	/**
	 * Parallel lists with matching indexes: the names fill the dialog, and the chosen index maps
	 * back to the Technician entry.
	 */
	private ArrayList<Technician> TechnicianList;
	private ArrayList<String> TechnicianDescList;
	
	private class Technician {
		String TechnicianID = "";
		String Technician = "";
	}

	/**
	 * One row of the detail query; the defaults stay in place for any field left unread.
	 */
	public class MPIItem {
		public int MPIID = 0;
		public int MPIDetailID = 0;
		public String Description = "";
		public String GroupName = "";
		public String LastMiles = "";
		public String LastDate = "";
		public String RecommendText = "";
		public String Note = "";
		public String Category = "";
		public int Decision = 0;
		public int CalculatedDecision = 0;
		public String MPIPointID = "-1";
		public int ImageCount = 0;
		public int MonthInterval = 1;
	}

  	/**
  	 * After confirmation, each view not already green is set to green, then one bulk update writes
  	 * Decision = 1 for every detail of this inspection.
  	 */
  	private void PassAllPrompt(){
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Pass All");
		builder.setMessage("Are you sure you want to mark all inspection items as passed?");
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, int id) {
				for (MPIItem mpi:MPIItemList){
					MPIView e = (MPIView)findViewById(mpi.MPIDetailID);
					if (e.getDecision() != Constants.INSPECTION_DECISION_GREEN)
						e.setDecision(Constants.INSPECTION_DECISION_GREEN);
				}
				SQLConnection sql = new SQLConnection(activity);
				String UpdateStatement = "UPDATE BOT_Mobile_MPI_Detail SET Decision = 1 WHERE MPIID = " + MPIID;
				sql.ExecuteAsync(UpdateStatement);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
  	}
  	
	/**
	 * True only when the list is non-empty and no view still has the none decision; an empty list
	 * or any exception yields false.
	 */
	private boolean IsMPICompleted(){
  		boolean Result = false;
		try {
			if (MPIItemList != null && MPIItemList.size() != 0){
				for (MPIItem rec:MPIItemList){
					MPIView e = (MPIView)findViewById(rec.MPIDetailID);
					if (e.getDecision() == Constants.INSPECTION_DECISION_NONE)
						return false;
				}
				return true;
			}
		}catch(Exception ex){}
  		
		//No MPI items or an error, so not complete
  		return Result;
  	}

	/**
	 * Maps the selected position in the inspection_share_selection array to a share type code; the
	 * codes are not sequential, so position 2 sends 4 and position 4 sends 0.
	 */
	private void DisplayShareSelection() {
		AlertDialog.Builder adb  = new AlertDialog.Builder(activity);
		adb.setItems(getResources().getStringArray(R.array.inspection_share_selection), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface d,int n){
				switch(n){
				case 0:
					UploadMPI("1");
					break;
				case 1:
					UploadMPI("2");
					break;
				case 2:
					UploadMPI("4");
					break;
				case 3:
					UploadMPI("5");
					break;
				case 4:
					UploadMPI("0");
					break;
				default:
					break;
				}
				d.dismiss();
			}
		});
		adb.setNegativeButton("Cancel", null);
		adb.setTitle("Share");
		adb.show();
	}

}
