/*
 * Shows and stores the app's connection and workstation settings in the private "MySettings"
 * preferences, which the load and save methods read and write under the same keys. Values can also
 * come from a scanned barcode holding JSON, from a subnet scan that looks for an open server port,
 * or from status pickers filled by a database query. The two background tasks share fields with
 * the fragment: the subnet scan updates the progress dialog the click handler creates, and the
 * status task fills the status list its own dialog then shows. Nothing is saved while editing;
 * onStop writes every field back and then runs a table check.
 */
package com.norvatro.shopmanagementalldata;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Every click handler, background task and the load and save methods work on the view fields
 * below, so they are only valid after onCreateView has run.
 */
public class SettingsFragment extends Fragment {

	CheckBox ProDemandAutoTSBCheckBox, SettingsRepairProDemandCheckBox, SettingsRepairShopkeyProCheckBox, SettingsRepairAllDataCheckBox;
	EditText SettingsIPEditText, SettingsPortEditText, SettingsLubeComputerEditText, SettingsKeyTagComputerEditText, SettingsReportProComputerEditText, SettingsStatusMultiPointEditText, SettingsStatusMultiPointCompletedEditText;
	ImageButton FindIPButton;
	/**
	 * Created in the subnet-scan confirmation handler and used by FindIPTask to show each address
	 * tried and to close when the scan ends.
	 */
	private ProgressDialog loadingDialog;
	/**
	 * Replaced on each status lookup and read later on the UI thread by the picker dialog, whose
	 * chosen index refers into this list.
	 */
	private ArrayList<String> StatusDescList;
	Button QuickSettingsButton, ProDemandCredentialsButton;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        // The font is applied to the whole inflated view tree before the fields are looked up, so
        // every control gets the same typeface.
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/roboto-light.ttf");
        Utilities.applyFonts(rootView, font);
		
		getActivity().setTitle("Settings");
		setHasOptionsMenu(true);
		
		/* Controls */
		SettingsIPEditText = (EditText)rootView.findViewById(R.id.SettingsIPEditText);
		SettingsPortEditText = (EditText)rootView.findViewById(R.id.SettingsPortEditText);
		FindIPButton = (ImageButton)rootView.findViewById(R.id.FindIPButton);
		SettingsLubeComputerEditText = (EditText)rootView.findViewById(R.id.SettingsLubeComputerEditText);
		SettingsKeyTagComputerEditText = (EditText)rootView.findViewById(R.id.SettingsKeyTagComputerEditText);
		SettingsReportProComputerEditText = (EditText)rootView.findViewById(R.id.SettingsReportProComputerEditText);
		SettingsRepairProDemandCheckBox = (CheckBox)rootView.findViewById(R.id.SettingsRepairProDemandCheckBox);
		SettingsRepairShopkeyProCheckBox = (CheckBox)rootView.findViewById(R.id.SettingsRepairShopkeyProCheckBox);
		SettingsRepairAllDataCheckBox = (CheckBox)rootView.findViewById(R.id.SettingsRepairAllDataCheckBox);
		ProDemandAutoTSBCheckBox = (CheckBox)rootView.findViewById(R.id.ProDemandAutoTSBCheckBox);
		ProDemandCredentialsButton = (Button)rootView.findViewById(R.id.ProDemandCredentialsButton);
		SettingsStatusMultiPointEditText = (EditText)rootView.findViewById(R.id.SettingsStatusMultiPointEditText);
		SettingsStatusMultiPointCompletedEditText = (EditText)rootView.findViewById(R.id.SettingsStatusMultiPointCompletedEditText);
		
		/* Button Click Listener */
		ProDemandCredentialsButton.setOnClickListener(new ButtonClick());
		FindIPButton.setOnClickListener(new ButtonClick());
		// These two text fields act as pickers: a click opens a list of status descriptions from
		// the database instead of relying only on typing.
		SettingsStatusMultiPointEditText.setOnClickListener(new ButtonClick());
		SettingsStatusMultiPointCompletedEditText.setOnClickListener(new ButtonClick());
		
		QuickSettingsButton = (Button)rootView.findViewById(R.id.QuickSettingsButton);
		QuickSettingsButton.setOnClickListener(new ButtonClick());
		
		// Loading must follow the findViewById calls above, because it writes straight into those
		// fields.
		SettingsLoad();
		
		TextView SettingsReleaseTextView = (TextView)rootView.findViewById(R.id.SettingsReleaseTextView);
		SettingsReleaseTextView.setText("Release: " + String.valueOf(Constants.CURRENT_VERSION));
		
	    return rootView;
	}

	
	/**
	 * Key names here must match SettingsLoad and FindIPTask, or saved values will be read back as
	 * defaults.
	 */
	private void SettingsSave(){
		SharedPreferences settings = getActivity().getSharedPreferences("MySettings", getActivity().MODE_PRIVATE);
	    SharedPreferences.Editor prefEditor = settings.edit();
	    
	    prefEditor.putString("IpAddress", SettingsIPEditText.getText().toString());
	    prefEditor.putString("Port", SettingsPortEditText.getText().toString());
	    prefEditor.putString("LubeComputer", SettingsLubeComputerEditText.getText().toString());
	    prefEditor.putString("KeyTagComputer", SettingsKeyTagComputerEditText.getText().toString());
	    prefEditor.putString("ReportProComputer", SettingsReportProComputerEditText.getText().toString());
	    prefEditor.putBoolean("RepairProDemand", SettingsRepairProDemandCheckBox.isChecked());
	    prefEditor.putBoolean("RepairShopkeyPro", SettingsRepairShopkeyProCheckBox.isChecked());
	    prefEditor.putBoolean("RepairAllData", SettingsRepairAllDataCheckBox.isChecked());
	    prefEditor.putBoolean("ProDemandAutoTSB", ProDemandAutoTSBCheckBox.isChecked());
	    prefEditor.putString(Constants.SETTING_STATUSMULTIPOINT, SettingsStatusMultiPointEditText.getText().toString());
	    prefEditor.putString(Constants.SETTING_STATUSMULTIPOINTCOMPLETED, SettingsStatusMultiPointCompletedEditText.getText().toString());
	    
	    
	    // commit writes synchronously, so the values are on disk before onStop goes on to the
	    // table check.
	    prefEditor.commit();
		
	}
	
	private void SettingsLoad(){
		SharedPreferences settings = getActivity().getSharedPreferences("MySettings", getActivity().MODE_PRIVATE);
		
		SettingsIPEditText.setText(settings.getString("IpAddress", "192.168.1.3"));
		SettingsPortEditText.setText(settings.getString("Port", "1433"));
		SettingsLubeComputerEditText.setText(settings.getString("LubeComputer", ""));
		SettingsKeyTagComputerEditText.setText(settings.getString("KeyTagComputer", ""));
		SettingsReportProComputerEditText.setText(settings.getString("ReportProComputer", ""));
		ProDemandAutoTSBCheckBox.setChecked(settings.getBoolean("ProDemandAutoTSB", true));
		SettingsRepairProDemandCheckBox.setChecked(settings.getBoolean("RepairProDemand", false));
		SettingsRepairShopkeyProCheckBox.setChecked(settings.getBoolean("RepairShopkeyPro", false));
		SettingsRepairAllDataCheckBox.setChecked(settings.getBoolean("RepairAllData", false));
		SettingsStatusMultiPointEditText.setText(settings.getString(Constants.SETTING_STATUSMULTIPOINT, ""));
		SettingsStatusMultiPointCompletedEditText.setText(settings.getString(Constants.SETTING_STATUSMULTIPOINTCOMPLETED, ""));
	    
	}
	
	
    /* Read Barcode Results */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Request code 0 is the barcode scanner started by the quick-settings button; results for
        // request 1, the credentials screen, fall through to the empty default.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case 0:
                String SettingsData = data.getStringExtra("SCAN_RESULT"); 
                try{
                	
                	JSONObject json = new JSONObject(SettingsData);
                	Iterator<String> keys = json.keys();
                	while(keys.hasNext())
                	{
                		String SettingKey = keys.next();
                		if (SettingKey.equals("IP")){
                			SettingsIPEditText.setText(json.getString(SettingKey));
                		}else if(SettingKey.equals("Port")){
                			SettingsPortEditText.setText(json.getString(SettingKey));
                		}else if(SettingKey.equals("Lube")){
                			SettingsLubeComputerEditText.setText(json.getString(SettingKey));
                		}else if(SettingKey.equals("KeyTag")){
                			SettingsKeyTagComputerEditText.setText(json.getString(SettingKey));
                		}else if(SettingKey.equals("Report")){
                			SettingsReportProComputerEditText.setText(json.getString(SettingKey));
                		}
                	}
                	
                	// Scanned values only fill the fields; they are stored when the fragment
                	// stops. If parsing fails halfway, fields already filled keep their new values
                	// and the error toast is shown.
                	Toast.makeText(getActivity(), "Your settings were added successfully.", Toast.LENGTH_SHORT).show();
                }catch(Exception e){
                	Toast.makeText(getActivity(), "There was a problem getting the settings data.", Toast.LENGTH_LONG).show();
                }
                
                break;
            default:
            }
        }
    }
	
	
	
	/* Menu Options */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){ 
		inflater.inflate(R.menu.settings, menu);
	}
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) { 
		case R.id.action_settings_change_log:
			Utilities.DisplayChangeLog(getActivity());
			break;
		// The menu result still goes to the superclass after either action runs.
		case R.id.action_settings_clear_image_cache:
			ClearImageCache();
			break; 
		}
		return super.onOptionsItemSelected(item);
	}

	
	/* Clear the Image Cache */
	private void ClearImageCache(){
		ImageLoader imageLoader = ImageLoader.getInstance();
		// The shared loader has to be initialised before its disc cache can be cleared, so a
		// configuration is built here when no other screen has set it up yet.
		if (!imageLoader.isInited()) {
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity())
			.threadPriority(Thread.NORM_PRIORITY - 2)
			.denyCacheImageMultipleSizesInMemory()
			.discCacheFileNameGenerator(new Md5FileNameGenerator())
			.tasksProcessingOrder(QueueProcessingType.FIFO)
			.build();
			imageLoader.init(config);
		}
		imageLoader.clearDiscCache();
		Toast.makeText(getActivity(), "Image cache successfully cleared", Toast.LENGTH_SHORT).show();
	}
	

	/* When the fragment stops */
	@Override
	public void onStop(){
		super.onStop();
		// Saving on every stop means leaving the screen keeps the edits; the table check then runs
		// with the values just committed.
		SettingsSave();
		TablesCheck checkTables = new TablesCheck(getActivity());
		checkTables.PerformCheck();
	}
	
	/* Check to see if a port is open */
	public boolean portIsOpen(String ip, int port, int timeout) {
		// Opens a TCP connection with the given timeout in milliseconds; any exception, including
		// refusal, timeout or a bad host, counts as closed. It blocks, so it is only called from
		// FindIPTask's background thread.
		boolean open = false;
		
        try {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(ip, port), timeout);
            socket.close();
            open = true;
        } catch (Exception ce) { 
        	open = false;
        }
		
    	return open;
    }
	
	
	 /* Find the IP Address of the server */
    private void FindIP(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	 
    	builder.setMessage("Are you sure you want to search for the IP Address?")
    	       .setCancelable(false)
    	       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	        	            dialog.dismiss();
    	        	            // The port falls back first to the saved value and then to 1433
    	        	            // when neither is numeric, so Integer.valueOf in the task always
    	        	            // gets digits.
    	        	            String port = SettingsPortEditText.getText().toString();

    	        	            if(!Utilities.isNumeric(port)){
    	        	            	SharedPreferences settings = getActivity().getSharedPreferences("MySettings", getActivity().MODE_PRIVATE);
    	        	            	port = settings.getString("Port", "1433");
    	        	            	if(!Utilities.isNumeric(port)){
    	        	            		port = "1433"; 
    	        	            	}
    	        	            }
    	        	          
    	        	            FindIPTask t = new FindIPTask();
    	        	            // The empty second argument is not read by FindIPTask.
    	        	            t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, port, "");
    	        	            // The dialog is shown after the task starts, but progress and
    	        	            // result callbacks run on the UI thread only after this handler
    	        	            // returns, so the dialog already exists when they use it.
    	        	            loadingDialog = ProgressDialog.show(getActivity(), "",  "Loading ...", true);
    	           }
    	       })
    	       .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	                dialog.dismiss();
    	           }
    	       });
    	AlertDialog alert = builder.create();
    	alert.show();
    }

    /* Set the status for an edit text */
    private void SetStatus(String EditTextName){
    	// The field's resource name, not the view, is passed along, and the task's result step
    	// turns it back into a view through getIdentifier.
    	SetStatusTask task = new SetStatusTask();
    	task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, EditTextName, "");
    }
    
	/* A task for setting the status */
	private class SetStatusTask extends AsyncTask<String, Void, String>{
			    
		@Override
		protected String doInBackground(String ... params) {
			
			try{	
				// Any failure in the query is swallowed, leaving the list empty or partly filled,
				// and the picker is skipped when it is empty.
				StatusDescList = new ArrayList<String>();
				SQLConnection sql = new SQLConnection(getActivity());
				ResultSet results = sql.Fill("SELECT StatusDescription AS [Description] FROM SM.RepairOrderStatus ORDER BY StatusDescription");
			
				while(results.next()){
					StatusDescList.add(results.getString("Description"));
				} 
			}catch(Exception e){
			}
			
			// The resource name passes through unchanged so onPostExecute knows which field to
			// fill.
			return params[0];
		}

		@Override
		protected void onPostExecute(final String result) {
			// getActivity is checked because the fragment may have been detached while the query
			// ran.
			if(getActivity() != null && StatusDescList != null && StatusDescList.size() > 0){
				AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
				// The first description is pre-selected; choosing any row writes it into the
				// target field and closes the dialog.
				adb.setSingleChoiceItems(StatusDescList.toArray(new String[StatusDescList.size()]), 0, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						/* Get the receiver (EditText) to set */
						int id = getResources().getIdentifier(result, "id", getActivity().getPackageName());
						// The field is looked up through the activity's view tree, so the name
						// passed to SetStatus must match a view id in the fragment's layout.
						EditText e = (EditText)(getActivity().findViewById(id));
						e.setText(StatusDescList.get(which));
						
						dialog.dismiss();
					} 
				});
				adb.setNegativeButton("Cancel", null);
			    adb.setTitle("Status");
			    adb.show();	
			}
		}
	}
	
    /* Buttons for the settings */
	class ButtonClick implements View.OnClickListener{ 
		@Override
		public void onClick(View v) {
			
			// Request code 1 launches the credentials screen; its result is ignored in
			// onActivityResult.
			if(v == ProDemandCredentialsButton){
				startActivityForResult(new Intent(getActivity(), ProDemandLoginActivity.class), 1);
			}else if(v == FindIPButton){
				FindIP();
			}else if(v == SettingsStatusMultiPointEditText){
				SetStatus("SettingsStatusMultiPointEditText");
			}else if(v == SettingsStatusMultiPointCompletedEditText){
				SetStatus("SettingsStatusMultiPointCompletedEditText");
			}else if(v == QuickSettingsButton){
		        // Request code 0 ties this scan to the JSON parsing branch in onActivityResult.
		        Intent intentScan = new Intent(getActivity(), ZBarScannerActivity.class);
		        startActivityForResult(intentScan, 0);
			}
		}
		
	}
	
	
	/* Task for finding IP Address */
	private class FindIPTask extends AsyncTask<String, String, String>{
		
		@Override
		protected String doInBackground(String... params) {
			String result = "";
			// The port string was checked numeric before the task started, so this parse does not
			// fail for that reason.
			int port = Integer.valueOf(params[0]);
			try{
				String subnet = Utilities.GetIPAddress(getActivity(), true);
				if(subnet.equals("")){
					subnet = "192.168.1.";
				}
				
				for(int i = 1; i <= 255; i++){
					String ip = subnet + String.valueOf(i);
					publishProgress(ip); 
		            // Addresses are tried one by one and the first open port wins; with a 350 ms
		            // timeout, 255 unanswered hosts can take about 89 seconds.
		            boolean IsOpen = portIsOpen(ip, port, 350);
		            if(IsOpen == true){
		            	result = subnet + String.valueOf(i);
		            	break;
		            }
				}
			}catch(Exception e){
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// An empty result means no host answered or the scan threw; either way the "Could not
			// find" toast is shown.
			loadingDialog.dismiss();
			if(!result.equals("")){
                // A found address is committed to preferences right away as well as shown in the
                // field, so it is kept even before onStop saves.
                SharedPreferences settings = getActivity().getSharedPreferences("MySettings", getActivity().MODE_PRIVATE);
        	    SharedPreferences.Editor prefEditor = settings.edit();
        	    
        	    prefEditor.putString("IpAddress", result);
        	    prefEditor.commit();
        	    SettingsIPEditText.setText(result);
        	    Toast.makeText(getActivity(), "Found IP Address: " + result, Toast.LENGTH_LONG).show();
			}else{
				Toast.makeText(getActivity(), "Could not find IP Address.", Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onProgressUpdate(String... values) { 
			super.onProgressUpdate(values);
			// Each address is shown in the progress dialog just before it is probed.
			loadingDialog.setMessage(values[0]);
		}
		
		
	}
	
	
	
}
