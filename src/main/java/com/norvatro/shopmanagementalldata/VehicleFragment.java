/*
 * Shows and edits one vehicle record inside a host activity whose launching intent supplies a
 * VehicleID extra. Each onResume starts FillVehicleTask and FillRecTask, which query SQLConnection
 * on worker threads and fill the views and the recommendation list in onPostExecute; onStop writes
 * the edited text fields back. A VIN can be typed, scanned as a barcode or looked up from a
 * license plate; each path stores it and runs VinDecodeTask, whose chosen match UpdateVehicleIDs
 * saves before reloading the details. Options-menu and click handlers also capture photos, pick a
 * license state or manufacture date, and open repair-information sites. Fields such as Vehicle,
 * VinDecodeList and StateDescList are filled by background tasks and read later on the UI thread.
 */
package com.norvatro.shopmanagementalldata;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class VehicleFragment extends Fragment {
	
	/**
	 * Ids for the repair sites the user can enable; OpenRepairInfo stores them in Repair.ID and
	 * OpenSelectedRepair switches on them, so only their distinctness matters.
	 */
	private static final int REPAIR_PRODEMAND = 0;
	private static final int REPAIR_SHOPKEYPRO = 1;
	private static final int REPAIR_ALLDATA = 3;

	ImageButton VehicleImageButton;
	EditText VehicleVinEditText;
	EditText VehicleLicenseEditText;
	EditText VehicleMfgDateEditText;
	EditText VehicleStateEditText;
	EditText VehicleUnitNoEditText;
	ProgressBar VehicleProgressBar;
	EditText VehicleMemoEditText;
	TextView VehicleDetailsTextView;
	/**
	 * Shared by FillVehicleTask, which overwrites its fields from the database, and by
	 * OpenSelectedRepair and ButtonClick, which read the most recently loaded values.
	 */
	VehicleDetail Vehicle = new VehicleDetail();
	/**
	 * FillRecTask builds the temp list off the UI thread and swaps it into RecommendationItemList
	 * in onPostExecute, so the click handlers always index the same list the adapter was built
	 * from.
	 */
	List<RecommendationItem> RecommendationItemListTemp;
	List<RecommendationItem> RecommendationItemList;
	ListView RecommendationListView;
	/**
	 * Kept between launching the camera and onActivityResult so the same object can Save the
	 * picture; the result handler recreates it when it is null.
	 */
	CaptureImage ImageCapture;
	String VehicleID;
	ImageButton VehicleScanVinImageButton;
	/**
	 * Parallel lists filled by VinDecodeTask: entry n of VinDecodeDescList labels entry n of
	 * VinDecodeList, and the choice dialog relies on that to map a tapped position back to a
	 * vehicle.
	 */
	List<VehicleDetail> VinDecodeList;
	List<String> VinDecodeDescList;
	
	
	Uri imageUri;
	DisplayImageOptions options;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	
	/**
	 * Becomes true only after FillVehicleTask has put the stored values into the fields; until
	 * then UpdateVehicleInfo writes nothing, so fields that are still empty cannot overwrite the
	 * stored record.
	 */
	Boolean ThreadComplete= false;
	
	/**
	 * Parallel lists built by OpenRepairInfo: the dialog shows RepairDescList and uses the tapped
	 * index to read the id from RepairList.
	 */
	private ArrayList<Repair> RepairList;
	private ArrayList<String> RepairDescList;
	
	/**
	 * Filled by SetStateTask with "<None>" first, followed by the distinct states.
	 */
	private ArrayList<String> StateDescList;
	
	public VehicleFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_vehicle, container,
				false);
	    Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/roboto-light.ttf");
	    Utilities.applyFonts(rootView,font);
		
		// Every SQL statement in this fragment embeds this id, so the host activity must be
		// started with a VehicleID string extra.
		VehicleID = this.getActivity().getIntent().getExtras().getString("VehicleID");
		
		VehicleVinEditText = (EditText) rootView
				.findViewById(R.id.VehicleVinEditText);
		VehicleLicenseEditText = (EditText) rootView
				.findViewById(R.id.VehicleLicenseEditText);
		VehicleUnitNoEditText = (EditText) rootView
				.findViewById(R.id.VehicleUnitNoEditText);
		VehicleMemoEditText = (EditText) rootView
				.findViewById(R.id.VehicleMemoEditText);
		VehicleMfgDateEditText = (EditText) rootView
				.findViewById(R.id.VehicleMfgDateEditText);
		VehicleProgressBar = (ProgressBar) rootView
				.findViewById(R.id.VehiclerProgressBar);
		VehicleDetailsTextView = (TextView) rootView
				.findViewById(R.id.VehicleDetailsTextView);
		VehicleImageButton = (ImageButton) rootView.findViewById(R.id.VehicleImageButton);
		VehicleScanVinImageButton = (ImageButton) rootView.findViewById(R.id.VehicleScanVinImageButton);
		VehicleImageButton.setOnClickListener(new ButtonClick());
		VehicleScanVinImageButton.setOnClickListener(new ButtonClick());
		
		VehicleMfgDateEditText = (EditText) rootView.findViewById(R.id.VehicleMfgDateEditText);
		VehicleStateEditText = (EditText) rootView.findViewById(R.id.VehicleStateEditText);
		
		VehicleMfgDateEditText.setOnClickListener(new EditTextClick());
		VehicleStateEditText.setOnClickListener(new EditTextClick());
		
		// The image loader is a process-wide singleton; the check keeps it from being configured a
		// second time when the view is created again.
		if(!imageLoader.isInited()){
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getActivity())
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				 .discCacheFileNameGenerator(new Md5FileNameGenerator())
				 .tasksProcessingOrder(QueueProcessingType.FIFO)
				.build();
		imageLoader.init(config);
				}
		 // Missing or failed images fall back to the photo drawable; images are cached on disk but
		 // not in memory, and RGB_565 takes two bytes per pixel instead of the four used by
		 // ARGB_8888.
		 options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.photo) 
		.showImageOnFail(R.drawable.photo) 
		.cacheInMemory(false) 
		.cacheOnDisc(true) 
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565) 
		.build();
		
		return rootView;
	}
	
	@Override
	public void onResume() {
		// Reloading on every resume picks up changes made in other screens, such as a saved photo
		// or an edited recommendation.
		FillVehicleAll();
		super.onResume();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Saves the text fields whenever the fragment stops; UpdateVehicleInfo skips the write
		// until a detail load has finished.
		UpdateVehicleInfo();
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		// The retained instance keeps its fields, ImageCapture among them, across configuration
		// changes, so a pending camera result can still reach the same object.
		setRetainInstance(true);
	}
	
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.vehicle, menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_add_vehicle_image:
                ImageCapture = new CaptureImage(getActivity(),VehicleID,CaptureImage.IMAGE_TYPE_VEHICLE);
        	    Intent intent =ImageCapture.CreatePictureIntent();
                // The captured image is saved in onActivityResult under the TAKE_PICTURE case.
                startActivityForResult(intent, CaptureImage.TAKE_PICTURE);
                break;
            case R.id.action_vehicle_decode_license:
            	// DecodeLicensePlate checks that both plate and state are entered before starting
            	// a lookup; the MobileAction call below runs whether or not a lookup started.
            	DecodeLicensePlate();
                
            	new URLExecute(getActivity()).MobileAction(URLExecute.MOBILE_ACTION_NEW_LICENSE_DECODE);
                break;
            
                case R.id.action_vehicle_decode_vin:
                		String CurrentVIN=VehicleVinEditText.getText().toString();
                    	// Only the length is checked here: a 17-character value goes to SetVIN and
                    	// decoding, while a 16-character one just shows the toast.
                    	if(CurrentVIN.length()==17){
                    		SetVIN(CurrentVIN);	
                    	}else{
                    		Toast.makeText(getActivity(), "This VIN could not be decoded", Toast.LENGTH_SHORT).show();
                    	}

                    break;
            case R.id.action_vehicle_repair_info:
            	OpenRepairInfo();
                break;
            case R.id.action_vehicle_scan_vin:
            	  Intent intentScan = new Intent(
    	    			  getActivity(),
    	    		      ZBarScannerActivity.class);
    	    		    // Request code 0 is handled as a scan result in onActivityResult.
    	    		    startActivityForResult(intentScan, 0);
    	    		    
                	new URLExecute(getActivity()).MobileAction(URLExecute.MOBILE_ACTION_NEW_VIN_SCAN);
                	break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // Cancelled or failed results are ignored, so no VIN is changed and no picture is saved.
      if (resultCode == Activity.RESULT_OK) {
       switch (requestCode) {
    case 0:
     // handle scan result
     String VinResult= data.getStringExtra("SCAN_RESULT");
     // An empty string from ValidateVIN is treated as a failed scan.
     String ValidatedVinResult=Utilities.ValidateVIN(VinResult);
     String CurrentVIN=VehicleVinEditText.getText().toString();
    	// With an empty field, or a scan equal to the current VIN, the VIN is set without asking;
    	// only a different existing VIN brings up the confirmation dialog.
    	if(!ValidatedVinResult.equals("")){
    		//if old vin is not equal to new vin
    		if(!CurrentVIN.equals("")&&!CurrentVIN.equals(ValidatedVinResult)){
    			//Prompt
    			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
         		builder.setTitle("Replace VIN");
         		builder.setMessage(String.format(
         				"Are you sure you want to replace this VIN? \n\n\nOld VIN: %1$s\n\nNew VIN: %2$s\n", 
         				CurrentVIN,ValidatedVinResult));
         		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
         			
         			public void onClick(DialogInterface dialog, int which) {
         				//Set VIN and decode
         				SetVIN(ValidatedVinResult);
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
    		}else{
    			SetVIN(ValidatedVinResult);	
    		}
    	}else{
    		Toast.makeText(getActivity(), "There was a problem scanning the VIN", Toast.LENGTH_SHORT).show();
    	}

    	
     break;
    case CaptureImage.TAKE_PICTURE:
    	   //The context may be terminated while camera app is open, when the image is saved and then reloaded the object is null and needs recreated
     if(ImageCapture==null){
    	ImageCapture = new CaptureImage(getActivity(),VehicleID,CaptureImage.IMAGE_TYPE_VEHICLE);    
     }
	 ImageCapture.Save();
     ImageCapture.setOnGuidGeneratedListener(new GuidGenerated());

     break;
    } // switch
      } // if resultCode
     } // onActivityResult
    
    /**
     * Puts the VIN in the field, stores it and starts decoding; an empty VIN only shows a toast.
     * Doubling single quotes keeps the value one SQL string literal, so O'X becomes O''X.
     */
    private void SetVIN(String vin){
    	if(!vin.equals("")){
    	VehicleVinEditText.setText(vin);
    	SQLConnection sql=new SQLConnection(getActivity());
    	sql.ExecuteAsync("update vehicle set vin = '" + vin.replace("'", "''") + "' where vehicleid = " + VehicleID);
    	VinDecode(vin);
    	}else{
    		Toast.makeText(getActivity(), "There was a problem scanning the VIN", Toast.LENGTH_SHORT).show();
    	}
    }
    
    /**
     * The second empty argument is not read by VinDecodeTask.
     */
    private void VinDecode(String vin){
    	VinDecodeTask t = new VinDecodeTask();
		t.executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, vin, "");
    }
    
    /**
     * Fills the stored update template with VehicleID, year, make, model, engine and AAIA in that
     * order; ExecuteSQLAndRefresh runs it and then reloads the details. The title is rebuilt as
     * customer text plus year, make and model, and any exception, such as the host activity
     * lacking these views, is ignored.
     */
    private void UpdateVehicleIDs(VehicleDetail item){
		String selSQL =  getString(R.string.sql_update_vehicle_ids);
		 selSQL =String.format(selSQL,VehicleID,item.Year,item.Make,item.Model,item.Engine,item.AAIA );
    	ExecuteSQLAndRefresh t = new ExecuteSQLAndRefresh();
		t.executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, selSQL, "");
        //Update Title
        try{
        TextView TitleTextView = (TextView)this.getActivity().findViewById(R.id.TitleTextView);
    	TextView CustomerTextView = (TextView)this.getActivity().findViewById(R.id.CustomerTextView);
        TitleTextView.setText(CustomerTextView.getText().toString() + " - " + item.Year + " " + item.Make + " " + item.Model);}
        catch(Exception ex){
        	
        }
    }
 
	private void UpdateVehicleInfo() {
		// Quotes are doubled in all four values before they are placed into the update template in
		// the order VehicleID, VIN, License, UnitNo, Memo.
		String VIN = VehicleVinEditText.getText().toString().replace("'", "''");
		String License = VehicleLicenseEditText.getText().toString().replace(
				"'", "''");
		String UnitNo = VehicleUnitNoEditText.getText().toString().replace("'",
				"''");
		String Memo = VehicleMemoEditText.getText().toString().replace("'",
				"''");
		
		if(ThreadComplete){
		String insSQL = getResources().getString(
				R.string.sql_update_vehicle_details);
		 insSQL = String.format(insSQL, VehicleID, VIN, License, UnitNo,
				Memo);
		SQLConnection sql = new SQLConnection(getActivity());
		sql.ExecuteAsync(insSQL);
		}
	}
	
	/**
	 * Both loaders run in parallel on the thread-pool executor and finish in either order.
	 */
	private void FillVehicleAll() {
		FillVehicleDetails();
		FillRecs();
	}
	
	private void FillVehicleDetails() {
		FillVehicleTask task = new FillVehicleTask();
		task.executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, "", "");
	}
	
	/**
	 * Unlike FillVehicleDetails, execute() queues the task on AsyncTask's default serial executor,
	 * so it waits behind other tasks started with execute() instead of running in parallel with
	 * them.
	 */
	private void FillVehicleDetailsDelayed() {
		FillVehicleTask task = new FillVehicleTask();
		task.execute("","");
	}
	
	private void FillRecs() {
		FillRecTask task = new FillRecTask();
		task.executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, "", "");
	}
	
	/**
	 * Opens a date picker at the stored manufacture date: "03/2015" parses as MM/yyyy to March 1,
	 * 2015, so the picker opens with year 2015, month index 2 and day 1. Empty or unparsable text
	 * leaves the picker at today's date; the day is dropped when the result is saved.
	 */
	private void SetMfgDate(){
		String CurrentDateString=VehicleMfgDateEditText.getText().toString();
		Date CurrentDate=new Date();
		if(!CurrentDateString.equals("")){
			SimpleDateFormat input = new SimpleDateFormat("MM/yyyy", Locale.US);
	        try{
	        CurrentDate = input.parse(CurrentDateString);}
	        catch(Exception ex){}
		}
		    Calendar c = Calendar.getInstance();
			c.setTime(CurrentDate);
			DatePickerDialog dpd = new DatePickerDialog(getActivity(), MfgDatePickerListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			dpd.setTitle("Manufactured Date");
			dpd.show();
	}
	
	private DatePickerDialog.OnDateSetListener MfgDatePickerListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int selectedYear, int selectedMonth,
				int selectedDay) {
			 // DatePicker months are zero-based, so picking March 2015 gives selectedMonth 2 and
			 // the field shows "03/2015".
			 String SelectedDate = String.format("%02d", selectedMonth+1) + "/" + selectedYear;

			 VehicleMfgDateEditText.setText(SelectedDate);
			 //Update DB
			 SQLConnection sql = new SQLConnection(getActivity());
			 // The stored value is not zero-padded: March 2015 is saved as "3/2015" while the
			 // field shows "03/2015".
			 SelectedDate= selectedMonth+1 + "/" + selectedYear;
			 // Positional indexes put the date (%2$s) into MfgDate and the id (%1$s) into the
			 // WHERE clause.
			 sql.ExecuteAsync(String.format( "UPDATE Vehicle SET MfgDate = '%2$s' WHERE VehicleID = %1$s " ,VehicleID, SelectedDate));
		}


	};
	
	/**
	 * Builds the list of repair sites from three boolean settings, always in the same order. With
	 * none enabled it shows a toast, with exactly one it opens that site at once, and with several
	 * it shows a single-choice dialog where tapping an entry opens it straight away.
	 */
	private void OpenRepairInfo(){
		final SharedPreferences settings = getActivity().getSharedPreferences("MySettings", Context.MODE_PRIVATE);
		boolean RepairProDemand = settings.getBoolean("RepairProDemand", false);
		boolean RepairShopkeyPro = settings.getBoolean("RepairShopkeyPro", false);
		boolean RepairAllData = settings.getBoolean("RepairAllData", false);
		
		RepairList=new ArrayList<Repair>();
		RepairDescList=new ArrayList<String>();
		
		if(RepairProDemand){
			Repair item=new Repair();
			item.Description="ProDemand";
			item.ID= REPAIR_PRODEMAND;
			RepairList.add(item);
			RepairDescList.add("ProDemand");
		}
		
		if(RepairShopkeyPro){
			Repair item=new Repair();
			item.Description="ShopkeyPro";
			item.ID= REPAIR_SHOPKEYPRO;
			RepairList.add(item);
			RepairDescList.add("ShopkeyPro");
		}
		
		if(RepairAllData){
			Repair item=new Repair();
			item.Description="AllData";
			item.ID= REPAIR_ALLDATA;
			RepairList.add(item);
			RepairDescList.add("AllData");
		}
		
		if(RepairDescList.size()>0){
			if(RepairDescList.size()==1){
				OpenSelectedRepair(RepairList.get(0).ID);
			}
			else
			{
				AlertDialog.Builder adb=new AlertDialog.Builder(getActivity());
				adb.setSingleChoiceItems(RepairDescList.toArray(new String[RepairDescList.size()]), 0, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface d, int n) {
						OpenSelectedRepair(RepairList.get(n).ID);

	        			 d.dismiss();
					}
				});
	        	adb.setNegativeButton("Cancel", null);
	        	adb.setTitle("Symptom");
	        	adb.show();
			}
		}else{
			Toast.makeText(getActivity(), "You must select atleast one repair in the Mobile Manager settings screen", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Needs a non-empty VIN. For REPAIR_PRODEMAND and REPAIR_SHOPKEYPRO the template gets six
	 * values: year, encoded make and model, engine, encoded submodel and encoded body;
	 * REPAIR_ALLDATA uses a fixed address with no vehicle data.
	 */
	private void OpenSelectedRepair(int RepairType){
		String vin=VehicleVinEditText.getText().toString();
		 if(!vin.equals("")){
		 String url= "";
		switch(RepairType){
		//ProDemand
		case REPAIR_PRODEMAND:
		 url="http://www1.prodemand.com/Main/Index#%1$s|%2$s|%3$s|%4$s|%5$s|||%6$s||||||mi/Maintenance";
		 
		 String eng=Vehicle.Displacement;
		 if(!eng.equals("")){
			 // The space is appended already encoded because eng is not passed through URLEncoder:
			 // a Displacement of "2.0L" becomes "2.0L%20Eng".
			 eng=eng+"%20Eng";
		 }
		 
		 // Strips door-count prefixes, so a Body of "4D Sedan" becomes "Sedan".
		 String body=Vehicle.Body.replace("2D ", "").replace("3D ", "").replace("4D ", "");
		 
		 try{
		 url = String.format(url, 
				 Vehicle.Year,
				 URLEncoder.encode(Vehicle.Make,"UTF-8"),
				 URLEncoder.encode(Vehicle.Model,"UTF-8"),
				 eng,
				 URLEncoder.encode(Vehicle.SubModel,"UTF-8"),
				 URLEncoder.encode(body,"UTF-8")
				 );
		 }
		 catch(Exception ex){
			 url="http://www1.prodemand.com/Main/Index#%1$s|||||||||||||mi/Maintenance";
		 }
		 break;
		// ShopkeyPro
		case REPAIR_SHOPKEYPRO:
			 url="http://www1.shopkeypro.com/Main/Index#%1$s|%2$s|%3$s|%4$s|%5$s|||%6$s||||||mi/Maintenance";
			 
			 String eng2=Vehicle.Displacement;
			 if(!eng2.equals("")){
				 eng2=eng2+"%20Eng";
			 }
			 String body2=Vehicle.Body.replace("2D ", "").replace("3D ", "").replace("4D ", "");
			 
			 try{
			 url = String.format(url, 
					 Vehicle.Year,
					 URLEncoder.encode(Vehicle.Make,"UTF-8"),
					 URLEncoder.encode(Vehicle.Model,"UTF-8"),
					 eng2,
					 URLEncoder.encode(Vehicle.SubModel,"UTF-8"),
					 URLEncoder.encode(body2,"UTF-8")
					 );
			 }
			 catch(Exception ex){
				 url="http://www1.shopkeypro.com/Main/Index#%1$s|||||||||||||mi/Maintenance";
			 }
		 break;
		// AllData
		case REPAIR_ALLDATA:
			url="https://my.alldata.com/#/home";
			break;
		}
		 
		//Copy vin
		ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
		// The VIN is not part of any of the URLs built above, so it is placed on the clipboard for
		// the user to paste on the site.
		ClipData clip = ClipData.newPlainText("VIN", vin);
		clipboard.setPrimaryClip(clip);
		Toast.makeText(getActivity(), "VIN copied to clipboard", Toast.LENGTH_SHORT).show();
		//Launch URL
		
		Uri uri = Uri.parse(url);
		// ACTION_VIEW hands the URL to whichever app handles it, usually a browser.
		startActivity(new Intent(Intent.ACTION_VIEW, uri));
		
		 }
		 else{
			Toast.makeText(getActivity(), "You need atleast the vin to open in ProDemand", Toast.LENGTH_SHORT).show();
		 }
	}
	
	private void SetVehicleState(){
		SetStateTask task = new SetStateTask();
		task.executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, "", "");
	}
	
	private void DecodeLicensePlate(){
		// A lookup needs both a plate and a state; each missing value has its own toast, and the
		// plate is checked first.
		if(!VehicleLicenseEditText.getText().toString().equals("")){
		if(!VehicleStateEditText.getText().toString().equals("")){
		SQLConnection sql = new SQLConnection(getActivity());
		//Update EditTextField
		sql.ExecuteAsyncDelayed(String.format(
    			"UPDATE Vehicle SET License = '%1$s' WHERE VehicleID = %2$s " ,
    			VehicleLicenseEditText.getText().toString().replace("'", "''"),VehicleID));
		
		// The task takes its parameters in the order plate, then state.
		LicenseDecodeTask task = new LicenseDecodeTask();
		task.executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, VehicleLicenseEditText.getText().toString(),VehicleStateEditText.getText().toString());
		}else{
			Toast.makeText(getActivity(), "You must enter a license state. . . ", Toast.LENGTH_LONG).show();
		}
		}
		else{
			Toast.makeText(getActivity(), "You must enter a license plate. . . ", Toast.LENGTH_LONG).show();
		}
	}
	
	/***** PRIVATE CLASS *****/
	private class Repair {	
		int ID;
		String Description;
	}
	
	/**
	 * Copies the columns of each returned row onto the shared Vehicle, so if several rows come
	 * back the last one wins. Any exception makes doInBackground return null, which onPostExecute
	 * treats as a failed load.
	 */
	private class FillVehicleTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			try {
				SQLConnection sql = new SQLConnection(getActivity());
				String selSQL = getResources().getString(
						R.string.sql_select_vehicle_details);
				selSQL = String.format(selSQL, VehicleID);
				ResultSet VehicleResults = sql.Fill(selSQL);

				while (VehicleResults.next()) {
					Vehicle.ImageUnique = VehicleResults.getString("ImageUnique");
					Vehicle.VIN = VehicleResults.getString("Vin");
					Vehicle.License = VehicleResults.getString("License");
					Vehicle.Year = VehicleResults.getString("Year");
					Vehicle.Make = VehicleResults.getString("Make");
					Vehicle.Model = VehicleResults.getString("Model");
					Vehicle.Engine = VehicleResults.getString("Engine");
					Vehicle.Transmission = VehicleResults
							.getString("Transmission");
					Vehicle.UnitNo = VehicleResults.getString("UnitNo");
					Vehicle.Memo = VehicleResults.getString("VehicleMemo");
					Vehicle.MfgDate = VehicleResults.getString("MfgDate");
					Vehicle.VehicleState= VehicleResults.getString("VehicleState");
					Vehicle.SubModel = VehicleResults.getString("SubModel");
				}
			} catch (Exception e) {
				return null;
			}

			// Callers pass "" here, so a non-null result means the query finished without an
			// exception.
			String ReturnVal = params[1];
			return ReturnVal;
		}

		@Override
		protected void onPostExecute(String result) {
			// not loaded: nothing is shown or saved over the stored vehicle
			if(result==null){
				if(getActivity()!=null)
					Toast.makeText(getActivity(), "There was a problem getting the vehicle details.", Toast.LENGTH_SHORT).show();
				return;
			}
			 //Load image
			if(!Vehicle.ImageUnique.equals("")){
			imageLoader.displayImage(String.format("https://images.example/images/%1$s.png",
					Vehicle.ImageUnique), VehicleImageButton,options);
			}

			VehicleVinEditText.setText(Vehicle.VIN);
			VehicleLicenseEditText.setText(Vehicle.License);
			VehicleUnitNoEditText.setText(Vehicle.UnitNo);
			VehicleMemoEditText.setText(Vehicle.Memo);
			VehicleProgressBar.setVisibility(View.GONE);
			// Three lines of summary: year, make and model; body and engine; transmission and
			// drive type, then a fourth line with brake and GVW.
			String VehicleDetailsText = Vehicle.Year + " " + Vehicle.Make + " "
					+ Vehicle.Model + "\n" + Vehicle.Body + " "
					+ Vehicle.Engine + "\n" + Vehicle.Transmission +" "+ Vehicle.DriveType+"\n"
					+ Vehicle.Brake +" "+ Vehicle.GVW;
			VehicleDetailsTextView.setText(VehicleDetailsText);
			VehicleMfgDateEditText.setText(Vehicle.MfgDate);
			VehicleStateEditText.setText(Vehicle.VehicleState);
			// From here on onStop may write the fields back, since they now hold the loaded
			// values.
			ThreadComplete=true;
		}
	}
	
	/**
	 * Rebuilds the recommendation list, marks the vehicle tab with an asterisk when any
	 * recommendation exists, and wires click-to-open and long-click-to-delete. Exceptions during
	 * the query are swallowed, so whatever rows were read before the failure are still shown.
	 */
	private class FillRecTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			try {
				SQLConnection sql = new SQLConnection(getActivity());
				String selSQL = getResources().getString(
						R.string.sql_select_vehicle_recommendations);
				selSQL = String.format(selSQL, VehicleID);
				ResultSet RecResults = sql.Fill(selSQL);
				// The list is created before the loop, so after a failed query the temp list holds
				// either the rows read so far or nothing.
				RecommendationItemListTemp=new ArrayList<RecommendationItem>();
                
                while (RecResults.next()){
                	RecommendationItem item=new RecommendationItem();
                	
                	item.RecommendationID=RecResults.getString("RecommendationID");
                	item.CategoryDesc=RecResults.getString("CategoryDesc");
                	item.RecommendDate=RecResults.getDate("RecommendDate");
                	item.RecommendText=RecResults.getString("RecommendText");
                	item.CategoryID=RecResults.getString("CategoryID");

					RecommendationItemListTemp.add(item);
                }
				
			} catch (Exception e) {
				
			}

			String ReturnVal = params[1];
			return ReturnVal;
		}

		@Override
		protected void onPostExecute(String result) {
			// The temp list stays null only if no run of this task has reached the point where it
			// is created.
			if(RecommendationItemListTemp!=null){
			RecommendationItemList=RecommendationItemListTemp;
			if(getActivity()!=null){
				RecommendationItemAdapter adapter=new RecommendationItemAdapter(getActivity(),R.layout.listview_item_recommendation,RecommendationItemList.toArray(new RecommendationItem[RecommendationItemList.size()]));
				
				try{
				// the Vehicle tab is not the second one when the Customer tab is absent, and may be absent itself
				for(int i=0;i<getActivity().getActionBar().getTabCount();i++){
					// startsWith still matches the tab after "*" has been appended, so the mark
					// can be added or removed on later reloads.
					if(getActivity().getActionBar().getTabAt(i).getText().toString().startsWith("VEHICLE")){
						if(RecommendationItemList.size()>0){
							getActivity().getActionBar().getTabAt(i).setText("VEHICLE*");
						}else {
							getActivity().getActionBar().getTabAt(i).setText("VEHICLE");
						}
					}
				}
				}catch(Exception ex){ }
				
				// The list view is looked up in the activity's layout rather than in this
				// fragment's root view; when it is absent, the adapter and handlers are not wired.
				RecommendationListView = (ListView) getActivity().findViewById(R.id.RecommendationsListView);
				if(RecommendationListView!=null){
					RecommendationListView.setAdapter(adapter);
					RecommendationListView.setItemsCanFocus(false);
					RecommendationListView.setClickable(true);
					RecommendationListView.setLongClickable(true);
					
					RecommendationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View arg1,
								int position, long arg3) {
							RecommendationItem rec = RecommendationItemList.get(position);
							Intent intent = new Intent(getActivity(), RecommendationActivity.class);
							intent.putExtra("VehicleID", VehicleID);
							intent.putExtra("RecommendationID", rec.RecommendationID);
							intent.putExtra("CategoryID", rec.CategoryID);
							intent.putExtra("CategoryDesc", rec.CategoryDesc);
							intent.putExtra("RecommendText", rec.RecommendText);
							// The date is passed as milliseconds, since a Date object cannot be
							// put into an intent extra directly.
							intent.putExtra("RecommendDate", rec.RecommendDate.getTime());
							startActivity(intent);
						}
					});
					
					RecommendationListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

	            		public boolean onItemLongClick(AdapterView<?> parent, final View view,
	            		    int pos, long id) {
	            			// The position is copied into a local so the inner Yes handler can
	            			// read it after onItemLongClick has returned.
	            			int SelectedItemPosition=pos;
	            			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	                		builder.setTitle("Delete Recommendation");
	                		builder.setMessage("Are you sure you want to delete this recommendation?");
	                		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	                			
	                			public void onClick(DialogInterface dialog, int which) {
	            				 SQLConnection sql = new SQLConnection(getActivity());
	            				 // Queues the delete, then starts a fresh FillRecTask to rebuild
	            				 // the list and the tab mark.
	            				 sql.ExecuteAsyncDelayed(String.format(getString(R.string.sql_delete_vehicle_recommendation),RecommendationItemList.get(SelectedItemPosition).RecommendationID));
	            				 new FillRecTask().execute("", "");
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
	            		   // Returning true consumes the long click so the item's normal click
	            		   // does not also fire.
	            		   return true;
	            		}});
				}
				
			}
			}
		}
	}
	
	/**
	 * Runs the SQL statement in params[0] on a worker thread and ignores any error; onPostExecute
	 * then reloads the vehicle details whether or not the statement succeeded.
	 */
	private class ExecuteSQLAndRefresh extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			try{
			SQLConnection sql = new SQLConnection(getActivity());
			sql.Execute(params[0]);
			}
			catch(Exception ex){
				
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			FillVehicleDetails();
		}
	}
	
	/**
	 * Sends the VIN to a web service, takes the first line of its reply as a code, and uses it in
	 * a stored query to list the candidate vehicles. Both lists are recreated at the start of each
	 * run, so an earlier decode's matches are never shown; an exception leaves them partial or
	 * empty.
	 */
	private class VinDecodeTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			StringBuilder builder=new StringBuilder();
	        try {
	        	VinDecodeList=new ArrayList<VehicleDetail>();
	        	VinDecodeDescList=new ArrayList<String>();
	        	
	            URL url = new URL("https://vehhist.com/niv/aaia.asp?vin="+ params[0]);
	            URLConnection urlcon = url.openConnection();

	            BufferedReader in = new BufferedReader(
	                    new InputStreamReader(urlcon.getInputStream(),
	                            "UTF-8"));

	            
	            try {
	            	// Only the first line of the response is read; any further lines are ignored.
	            	String inputLine = in.readLine();
	            	if (inputLine != null) {
	            		builder.append(inputLine);
	            	}
	            } finally {
	            	in.close();
	            }
	            
	            // The trimmed reply has its quotes doubled before it is placed into the SQL
	            // template.
	            String AAIAResults =builder.toString().trim().replace("'", "''");
	            
	            
				String selSQL = String.format(getString(R.string.sql_select_vehicle_from_aaia),AAIAResults);
				SQLConnection sql = new SQLConnection(getActivity());
				ResultSet results = sql.Fill(selSQL);

				while (results.next()) {
					VehicleDetail DecodedVehicle=new VehicleDetail();
					
					DecodedVehicle.AAIA=results.getString("AAIAID");
					
						DecodedVehicle.Year=results.getString("Year");
						DecodedVehicle.Make=results.getString("Make");
						DecodedVehicle.Model=results.getString("Model");
						DecodedVehicle.Engine=results.getString("Engine");
	    	
	    				VinDecodeList.add(DecodedVehicle);
	    				VinDecodeDescList.add(DecodedVehicle.Year + " " + DecodedVehicle.Make + " " + DecodedVehicle.Model + " " + DecodedVehicle.Engine);
				}
			
	        } catch (Exception e) {

	        }
	        
	        return "";
		}

		@Override
		protected void onPostExecute(String result) {
			// More than one match brings up a choice dialog, exactly one is applied without
			// asking, and zero matches show a toast.
			if(VinDecodeList!=null){
				if(VinDecodeDescList!=null){
					if(VinDecodeList.size()>1){
	        			 AlertDialog.Builder adb=new AlertDialog.Builder(getActivity());
	                     adb.setSingleChoiceItems(VinDecodeDescList.toArray(new String[VinDecodeDescList.size()]), 0, new DialogInterface.OnClickListener() {
	                     		@Override
	                    		public void onClick(DialogInterface d, int n) {
	                     			// Tapping an entry applies it straight away; there is no
	                     			// separate confirm button.
	                     			UpdateVehicleIDs(VinDecodeList.get(n));
	                     			 d.dismiss();
	                    		}
	                    	 });
	                    	
	                	 adb.setNegativeButton("Cancel", null);
	                	 adb.setTitle("Vin Decode");
	                	 adb.show();	
		           }
					  else if(VinDecodeList.size()==1){
						  UpdateVehicleIDs(VinDecodeList.get(0));
		           }
		           else{
		        	   Toast.makeText(getActivity(), "VIN could not be decoded", Toast.LENGTH_SHORT).show();
		           }
				}

			}
		}
	}
	
	/**
	 * Loads the distinct states from PostalCodes in sorted order for the license-state picker.
	 * "<None>" is added before the query runs, so once the list exists the dialog has at least
	 * that entry even if the query fails.
	 */
	private class SetStateTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			try {
				StateDescList=new ArrayList<String>();
				SQLConnection sql = new SQLConnection(getActivity());
				String selSQL ="  SELECT DISTINCT [STATE] FROM PostalCodes ORDER BY [STATE]";
				ResultSet StateResults = sql.Fill(selSQL);
				
				StateDescList.add("<None>");
                while (StateResults.next()){                
					StateDescList.add(StateResults.getString("State"));
                }
			} catch (Exception e) {
			}

			// Callers pass "" and onPostExecute does not use the result.
			String ReturnVal = params[0];
			return ReturnVal;

		}

		@Override
		protected void onPostExecute(String result) {
			
			if(getActivity()!=null){
				if(StateDescList!=null){
					if(StateDescList.size()>0){
					 AlertDialog.Builder adb=new AlertDialog.Builder(getActivity());
	                 adb.setSingleChoiceItems(StateDescList.toArray(new String[StateDescList.size()]), 0, new DialogInterface.OnClickListener() {
	                		@Override
	               		public void onClick(DialogInterface d, int n) {
	               			String StateText= "";
	               			// Choosing "<None>" clears the field and stores an empty state; the
	               			// template takes the state first, then VehicleID.
	               			if(!StateDescList.get(n).equals("<None>")){
	               				StateText=StateDescList.get(n);
	               			}
	               			VehicleStateEditText.setText(StateText);
	               			//Save State
	          				 SQLConnection sql = new SQLConnection(getActivity());
	          				 sql.ExecuteAsyncDelayed(String.format(getActivity().getString(R.string.sql_update_vehicle_state),StateText,VehicleID));
	               			d.dismiss();
	               		}
	               	 });	
	                 adb.setNegativeButton("Cancel", null);
	                 adb.setTitle("Select License State");
	                 adb.show();
					}
				}
			}
			
		}
	}
	
	
	/**
	 * Asks the helper to turn a plate and state into a VIN. An exception leaves the result as "",
	 * which shows a toast; on success the VIN is shown, stored with its quotes doubled and then
	 * decoded, just as a scanned VIN is.
	 */
	private class LicenseDecodeTask extends AsyncTask<String, Void, String> {

		
		@Override
		protected String doInBackground(String... params) {
			String VIN= "";
			
			try {

				CarfaxHelper carfax = new CarfaxHelper();
				VIN=carfax.DecodeLicense(params[0],params[1]);
			}
			 catch (Exception e) {
			}

			return VIN;
		}

		@Override
		protected void onPostExecute(String result) {
			
			// If the fragment has been detached by the time the lookup finishes, the result is
			// dropped.
			if(getActivity()!=null)
			{
				if (!result.equals("")) {
					//UpdateEditText
					VehicleVinEditText.setText(result);
					//SaveToDB
					SQLConnection sql = new SQLConnection(getActivity());
		    		sql.ExecuteAsync(String.format(
		    				"UPDATE Vehicle SET VIN = '%1$s' WHERE VehicleID = %2$s" ,result.replace("'", "''"),VehicleID));
		    		
		    		//VinDecode
						VinDecode(result);

				}
				else{
					Toast.makeText(getActivity(), "License was unable to be decoded. . .",
	                		 Toast.LENGTH_LONG).show();
				}

			}

		}
	}
	// *****GuidGeneratedListener*****
    class GuidGenerated implements CaptureImage.OnGuidGeneratedListener{
       /**
        * Reloads through the serial executor once the saved image has its unique id, so the new
        * picture appears.
        */
       public void onGuidGenerated(String ImageUnique) {
         //refresh the vehicle details once the image is saved
    	   FillVehicleDetailsDelayed(); 
       }
    }
    
  //  *****OnClickListener*****
    class ButtonClick implements View.OnClickListener{

	/**
	 * Tapping the vehicle image opens the full-screen viewer when an image exists and starts the
	 * camera when there is none. The scan button does the same as the scan menu item, including
	 * the MobileAction call.
	 */
	public void onClick(View v) {
		if(v==VehicleImageButton){
			
			if(!Vehicle.ImageUnique.equals("")){
				Bundle bundle=new Bundle();
				bundle.putString("ImageUnique", Vehicle.ImageUnique);
				bundle.putString("ID", VehicleID);
				bundle.putSerializable("ImageType",ImageExpandActivity.ImageType.Vehicle);
				Intent intent = new Intent(getActivity(), ImageExpandActivity.class);
				intent.putExtras(bundle);
				getActivity().startActivity(intent);
			}else{
			ImageCapture = new CaptureImage(getActivity(),VehicleID,CaptureImage.IMAGE_TYPE_VEHICLE);
    	    Intent intent =ImageCapture.CreatePictureIntent();
            startActivityForResult(intent, CaptureImage.TAKE_PICTURE);
			}
			
			}else if(v==VehicleScanVinImageButton){
				//Scan VIN
				Intent intentScan = new Intent(
				  getActivity(),
			      ZBarScannerActivity.class);
			    startActivityForResult(intentScan, 0);
			    
   	new URLExecute(getActivity()).MobileAction(URLExecute.MOBILE_ACTION_NEW_VIN_SCAN);
			}
		}
    }

    
    class EditTextClick implements View.OnClickListener{

    	/**
    	 * These two fields act as buttons: a tap opens the date picker or the state list instead
    	 * of relying on typing.
    	 */
    	public void onClick(View v) {
    		if(v==VehicleMfgDateEditText){
    			SetMfgDate();
    		}else if(v==VehicleStateEditText){
    			SetVehicleState();
    		}
    	}
    }


}
