/*
 * Screen for choosing which employee is assigned to this device. onCreate starts FillUsersTask,
 * which fills UserList and UserDescList side by side, so a spinner position is also a UserList
 * index. OK writes the chosen employee's id and name to MySettings, where MobileUser and MPIXML
 * read them, and then closes the screen; Cancel only closes it.
 */
package com.norvatro.shopmanagementalldata;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.ResultSet;
import java.util.ArrayList;

public class MobileUserActivity extends Activity {

	private Spinner EmployeeSpinner;
	private ArrayList<User> UserList;
	private ArrayList<String> UserDescList;
	private Button CancelButton, OKButton, TakePictureButton;
	/**
	 * Index in UserList of the saved employee. It stays 0, the placeholder, when nothing is saved
	 * or no row matches.
	 */
	private int DefaultSpinnerSelection = 0;
	private Activity activity;
	private TextView MessageTextView, TitleTextView;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
	     requestWindowFeature(Window.FEATURE_NO_TITLE);
	     setContentView(R.layout.activity_mobile_user);
	     // The window fills the width and wraps its content in height.
	     getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	     Typeface font = Typeface.createFromAsset(getAssets(), "fonts/roboto-light.ttf");
	     Utilities.applyFonts(findViewById(android.R.id.content),font);
	     
	     this.activity=this;
	     
	     EmployeeSpinner = (Spinner) findViewById(R.id.EmployeeSpinner);
	     CancelButton = (Button) findViewById(R.id.CancelButton);
	     OKButton = (Button) findViewById(R.id.OKButton);
	     TakePictureButton = (Button) findViewById(R.id.TakePictureButton);
	     
	     CancelButton.setOnClickListener(new ButtonClick());
	     OKButton.setOnClickListener(new ButtonClick());
	    
	     FillUsersTask t = new FillUsersTask ();
	     t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "","");
	     
	}	
	
	/**
	 * Both callbacks are empty; the selection is read only when OK is pressed.
	 */
	class SpinnerItemSelected implements Spinner.OnItemSelectedListener{
		@Override
		public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {				
		}
	
		@Override
		public void onNothingSelected(AdapterView<?> parentView) {	
		}
	}
	
    
    public class User {
    	String EmployeeID;
    	String Name;    	
    }
    
	private class FillUsersTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			
			try {
				
				// Both lists are rebuilt on the background thread and read in onPostExecute after
				// it finishes.
				UserList = new ArrayList<User>();
				UserDescList = new ArrayList<String>();

				SQLConnection sql = new SQLConnection(getBaseContext());
				ResultSet results = sql.Fill(getResources().getString(R.string.sql_select_employees));
				String SelectedEmployeeID = activity.getSharedPreferences("MySettings",Activity.MODE_PRIVATE).getString("MobileUserEmployeeID", "");
																					
				
				// The placeholder at index 0 has an empty id, so choosing it clears the saved
				// user.
				User noUser = new User();
				noUser.EmployeeID = "";
				noUser.Name = "";
				
				UserList.add(noUser);
				UserDescList.add("<None>");
				
				while (results.next()) {
					User item = new User();
					
					item.EmployeeID = results.getString("EmployeeID");
					item.Name = results.getString("Name");
											
					UserList.add(item);
					UserDescList.add(results.getString("Name"));
					
					// For example, if the saved id matches the second employee row, UserList holds
					// three entries at that point and DefaultSpinnerSelection becomes 2. A null
					// EmployeeID throws here and ends in the failure toast.
					if (item.EmployeeID.equals(SelectedEmployeeID)){
						DefaultSpinnerSelection = UserList.size() - 1;
					}
				}

			} catch (Exception e) {
				// Null tells onPostExecute that loading failed; success returns an empty string.
				return null;
			}

			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			if (result == null)
				Toast.makeText(activity, "There was a problem getting the employees.", Toast.LENGTH_SHORT).show();
			else if (activity != null && UserList != null && UserDescList != null && UserList.size() > 0) {
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						activity, android.R.layout.simple_spinner_item,
						UserDescList);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				EmployeeSpinner.setAdapter(adapter);								
				EmployeeSpinner.setSelection(DefaultSpinnerSelection);
				EmployeeSpinner.setOnItemSelectedListener(new SpinnerItemSelected());
			}								
		}
	}
	
	  class ButtonClick implements View.OnClickListener {	        
	        @Override
	        public void onClick(View v) {
	        	if (v == OKButton){	
	        		
	        		int SelectedPosition = EmployeeSpinner.getSelectedItemPosition();
	        								
					SharedPreferences settings = activity.getSharedPreferences("MySettings",Activity.MODE_PRIVATE);		
					SharedPreferences.Editor prefEditor = settings.edit();
					
					// getSelectedItemPosition returns -1 when nothing is selected. That matches
					// neither branch, so commit writes no change.
					if (SelectedPosition == 0){
						prefEditor.putString("MobileUserEmployeeID", "");
						prefEditor.putString("MobileUserEmployeeName", "");
					}else if (SelectedPosition > 0){
						prefEditor.putString("MobileUserEmployeeID", UserList.get(SelectedPosition).EmployeeID);
						prefEditor.putString("MobileUserEmployeeName", UserList.get(SelectedPosition).Name);						
					}																												
					
					// commit stores the values synchronously, so they are saved before the screen
					// closes.
					prefEditor.commit();
					
					onBackPressed();
	        	}else if (v == CancelButton){	                   
	        		onBackPressed();               
	        	}
	        }
	    }  

}
