/*
 * Shows and edits one customer's details, taking the customer id from the host activity's intent
 * extras. On each resume a background task loads the record into the shared customer object and
 * then copies it into the text fields. On stop, the field contents are written back with an update
 * SQL command, but only after a load has finished successfully, as recorded in ThreadComplete.
 * Phone fields are reformatted when focus changes, and leaving a five-digit zip field looks up the
 * city and state. The options menu opens a map search for the stored address or a text-message
 * screen for the same customer.
 */
package com.norvatro.shopmanagementalldata;

import android.content.Intent;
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
import android.widget.EditText;
import android.widget.Toast;

import java.sql.ResultSet;

public class CustomerFragment extends Fragment {

	EditText CustomerFirstNameEditText;
	EditText CustomerLastNameEditText;
	EditText CustomerSpouseEditText;
	EditText CustomerAddressEditText;
	EditText CustomerCityEditText;
	EditText CustomerStateEditText;
	EditText CustomerZipEditText;
	EditText CustomerEmailEditText;
	EditText CustomerCompanyEditText;
	EditText CustomerHomeEditText;
	EditText CustomerBusinessEditText;
	EditText CustomerMobileEditText;			
	EditText CustomerPagerEditText;			
	/**
	 * This object is shared with the background tasks: their doInBackground writes its fields, and
	 * onPostExecute copies them into the text boxes on the UI thread.
	 */
	CustomerItem customer=new CustomerItem();
	
	/**
	 * Set only by FillCustomerTask.onPostExecute after a successful load. UpdateCustomerInfo
	 * returns early while it is false.
	 */
	boolean ThreadComplete=false;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView=inflater.inflate(R.layout.fragment_customer, container, false);
        
    	Typeface font=Typeface.createFromAsset(getActivity().getAssets(), "fonts/roboto-light.ttf");
        Utilities.applyFonts(rootView, font);
        
		
		// The host activity must be started with a "CustID" extra. With no extras at all,
		// getExtras returns null and the next line throws.
		Bundle bundle=getActivity().getIntent().getExtras();		
		customer.CustID=bundle.getString("CustID");	

		CustomerFirstNameEditText=(EditText) rootView.findViewById(R.id.CustomerFirstNameEditText);
		CustomerLastNameEditText=(EditText) rootView.findViewById(R.id.CustomerLastNameEditText);
		CustomerSpouseEditText=(EditText) rootView.findViewById(R.id.CustomerSpouseEditText);
		CustomerAddressEditText=(EditText) rootView.findViewById(R.id.CustomerAddressEditText);
		CustomerCityEditText=(EditText) rootView.findViewById(R.id.CustomerCityEditText);
		CustomerStateEditText=(EditText) rootView.findViewById(R.id.CustomerStateEditText);
		CustomerZipEditText=(EditText) rootView.findViewById(R.id.CustomerZipEditText);
		CustomerEmailEditText=(EditText) rootView.findViewById(R.id.CustomerEmailEditText);
		CustomerCompanyEditText=(EditText) rootView.findViewById(R.id.CustomerCompanyEditText);
		CustomerHomeEditText=(EditText) rootView.findViewById(R.id.CustomerHomeEditText);
		CustomerBusinessEditText=(EditText) rootView.findViewById(R.id.CustomerBusinessEditText);
		CustomerMobileEditText=(EditText) rootView.findViewById(R.id.CustomerMobileEditText);			
		CustomerPagerEditText=(EditText) rootView.findViewById(R.id.CustomerPagerEditText);	

		// Each phone field gets its own formatter instance; the zip field gets a different
		// listener that triggers the lookup.
		CustomerHomeEditText.setOnFocusChangeListener(new PhoneNumberFormater());
		CustomerBusinessEditText.setOnFocusChangeListener(new PhoneNumberFormater());
		CustomerMobileEditText.setOnFocusChangeListener(new PhoneNumberFormater());
		CustomerPagerEditText.setOnFocusChangeListener(new PhoneNumberFormater());
		CustomerZipEditText.setOnFocusChangeListener(new EditTextFocusChanged());
        
        return rootView;
    }
    
    @Override
	public void onResume() {
		super.onResume();
        // The record is reloaded on every resume, e.g. when returning from the map or text-message
        // screen.
        FillCustomerAll();
	}
    
    @Override
    public void onStop() {
    	super.onStop();
    	// Saving happens whenever the fragment stops, such as when the map or text-message screen
    	// opens over it.
    	UpdateCustomerInfo();
    }
       
    @Override
	public void onCreate(Bundle savedInstanceState) {    
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Retaining the instance keeps customer and ThreadComplete across configuration changes
		// such as rotation.
		setRetainInstance(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.customer,menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) { 								
			case R.id.menu_customer_map_address:
				// The query uses the customer fields as last loaded, not the current text boxes,
				// joined by spaces, e.g. "12 Main St", "Springfield", "IL", "62701" gives
				// "geo:0,0?q=12 Main St Springfield IL 62701".
				String FullAddress=customer.Address+" "+customer.City+" "+customer.State+" "+customer.ZipCode;
				String uri="geo:0,0?q="+FullAddress;
				Intent mapIntent=new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
				// Naming the Maps activity explicitly means the intent is not offered to other map
				// apps.
				mapIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
				startActivity(mapIntent);
				new URLExecute(getActivity()).MobileAction(URLExecute.MOBILE_ACTION_NEW_ADDRESS_MAP);
				break;
	        case R.id.menu_customer_text_message:
	    		// CustID is passed on under the same key this fragment reads, so the next screen
	    		// can find the same customer.
	    		Bundle bundle=new Bundle();
	    		bundle.putString("CustID", customer.CustID);
	    		Intent intent=new Intent(getActivity(), TextMessageActivity.class);
	    		intent.putExtras(bundle);
	    		startActivity(intent);
	        	break;
		}
        return super.onOptionsItemSelected(item);
	}
	
    /**
     * Every field starts as an empty string, so the map query and field texts have values before
     * any load.
     */
    public class CustomerItem {
    	String CustID="";
    	String Company="";
		String FirstName="";
		String LastName="";
		String SpouseName="";
		String Address="";
		String City="";
		String State="";
		String ZipCode="";
		String EmailAddress="";
		String Home="";
		String Business="";
		String Mobile="";
		String Pager="";
    }
    
    private void UpdateCustomerInfo() {
    	// Single quotes are doubled, e.g. "Joe's Garage" becomes "Joe''s Garage", so the value can
    	// sit inside a quoted SQL literal in the formatted command below.
    	String Company=CustomerCompanyEditText.getText().toString().replace("'", "''");				
    	String Address=CustomerAddressEditText.getText().toString().replace("'", "''");		
    	String City=CustomerCityEditText.getText().toString().replace("'", "''");			
    	String State=CustomerStateEditText.getText().toString().replace("'", "''");				
    	String Zip=CustomerZipEditText.getText().toString().replace("'", "''");					
    	String FirstName=CustomerFirstNameEditText.getText().toString().replace("'", "''");		
    	String LastName=CustomerLastNameEditText.getText().toString().replace("'", "''");		
    	String Email=CustomerEmailEditText.getText().toString().replace("'", "''");			
    	String Home=CustomerHomeEditText.getText().toString().replace("'", "''");				
    	String Business=CustomerBusinessEditText.getText().toString().replace("'", "''");		
    	String Mobile=CustomerMobileEditText.getText().toString().replace("'", "''");				
    	String Pager=CustomerPagerEditText.getText().toString().replace("'", "''");				
    	String Spouse=CustomerSpouseEditText.getText().toString().replace("'", "''");

    	// Without a finished load the fields may be empty or stale, so nothing is written over the
    	// stored customer.
    	if(ThreadComplete==false)
    		return;
    	
    	//SAVE THE DATA TO THE SERVER
    	if(Company.equals("")==false||
    	   FirstName.equals("")==false||
    	   LastName.equals("")==false	) {

    		// This is reached only when company, first name or last name is non-empty; a customer
    		// with all three blank is not saved.
    		String insSQL=getResources().getString(R.string.sql_update_customer_details);
    		// The arguments fill the positional placeholders of the sql_update_customer_details
    		// resource, so their order must match it. CustID comes first and Spouse last, 14
    		// values in all.
    		insSQL=String.format(insSQL, 
    				customer.CustID,
    				Company,
    				Address,
    				City,
    				State,
    				Zip,
    				FirstName,
    				LastName,
    				Email,
    				Home,
    				Business,
    				Mobile,
    				Pager,
    				Spouse); 

    		SQLConnection sql=new SQLConnection(getActivity());		
    		// The update runs asynchronously, and onStop does not wait for it.
    		sql.ExecuteAsync(insSQL);
    	}
    }
	private void FillCustomerAll() {
		FillCustomer();
	}
	private void FillCustomer() {			
        FillCustomerTask fill=new FillCustomerTask();
		// The second parameter, "", is what doInBackground returns on success. A null result
		// therefore means the load failed.
		fill.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "","");
	}
	
	private void DecodeZipCode() {
		// Only exactly five characters are looked up: "12345" passes, while "12345-6789", at ten
		// characters, is skipped.
		if(CustomerZipEditText.getText().toString().length()!=5)
			return;
		
		DecodeZipTask t=new DecodeZipTask();
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, CustomerZipEditText.getText().toString(),"");
	}

    private class FillCustomerTask extends AsyncTask<String, Void, String> {    	
    	@Override
    	protected String doInBackground(String... params) {    		
    		String ReturnVal=params[1];
    	try {
    		SQLConnection sql=new SQLConnection(getActivity());		

			String selSQL=getResources().getString(R.string.sql_select_customer_details);
			// The customer id is formatted straight into the select statement.
			selSQL=String.format(selSQL, customer.CustID);
		
			ResultSet results=sql.Fill(selSQL);		
			// With several rows the last one wins. With no rows the customer keeps its previous
			// values and the load still counts as successful.
			while(results.next()) {
				customer.Company=results.getString("Company");				
				customer.FirstName=results.getString("FirstName");
				customer.LastName=results.getString("LastName");
				customer.Address=results.getString("Address");
				customer.City=results.getString("City");
				customer.State=results.getString("State");
				customer.ZipCode=results.getString("ZipCode");
				customer.EmailAddress=results.getString("EmailAddress");				
				customer.SpouseName=results.getString("SpouseName");
				customer.Home=results.getString("Home");
				customer.Business=results.getString("Business");
				customer.Mobile=results.getString("Mobile");
				customer.Pager=results.getString("Pager");
			}
		} catch (Exception e) {				
			// Any exception, such as a connection failure or a missing column, turns the result
			// into null.
			ReturnVal=null;
		}
		return ReturnVal;
    	}
    	
    	@Override
    	protected void onPostExecute(String result) {    			
    		// not loaded: nothing is shown or saved over the stored customer
    		if(result==null) {
    			// getActivity is checked because the fragment may already be detached when the
    			// task finishes.
    			if(getActivity()!=null)
    				Toast.makeText(getActivity(), "There was a problem getting the customer details.", Toast.LENGTH_SHORT).show();
    			return;
    		}
    		CustomerFirstNameEditText.setText(customer.FirstName);
    		CustomerLastNameEditText.setText(customer.LastName);
    		CustomerAddressEditText.setText(customer.Address);
    		CustomerCityEditText.setText(customer.City);
    		CustomerStateEditText.setText(customer.State);
    		CustomerZipEditText.setText(customer.ZipCode);
    		CustomerSpouseEditText.setText(customer.SpouseName);
    		CustomerEmailEditText.setText(customer.EmailAddress);
    		CustomerCompanyEditText.setText(customer.Company);
    		CustomerHomeEditText.setText(customer.Home);
    		CustomerBusinessEditText.setText(customer.Business);
    		CustomerMobileEditText.setText(customer.Mobile);
    		CustomerPagerEditText.setText(customer.Pager);
    		
    		
    		// The flag is set only after the fields hold the loaded values, so a later save writes
    		// real data rather than the empty initial texts.
    		ThreadComplete=true;
    	}
    }

    class PhoneNumberFormater implements EditText.OnFocusChangeListener {
    	public void onFocusChange(View v, boolean hasFocus){
    		EditText CurrentEditText=(EditText) v;
    		// Every non-digit is stripped, e.g. "555.123.4567" becomes "5551234567". Exactly ten
    		// digits are rewritten as "(555) 123-4567", and other lengths leave the text as typed.
    		// This runs on both gaining and losing focus.
    		String HoldText=CurrentEditText.getText().toString().replaceAll("[^0-9]", "");
    		if(HoldText.length()==10) {
    			CurrentEditText.setText("("+HoldText.substring(0, 3)+") "+HoldText.substring(3, 6)+"-"+HoldText.substring(6, 10));
    		}
    	}
    }

    class EditTextFocusChanged implements EditText.OnFocusChangeListener {
    	public void onFocusChange(View v, boolean hasFocus){
    		// The lookup runs only when the zip field loses focus.
    		if(hasFocus==false)
    			DecodeZipCode();
    	}
    }
    
    private class DecodeZipTask extends AsyncTask<String, Void, String> {   	
    	@Override
    	protected String doInBackground(String... params) {
    		try {
        		SQLConnection sql=new SQLConnection(getActivity());		

    			String selSQL=getResources().getString(R.string.sql_select_zip_decode);
    		
    			// The zip is handed to Fill as a separate argument instead of being formatted into
    			// the statement text.
    			ResultSet results=sql.Fill(selSQL, params[0]);		
    			// Only the first matching row is used; with no match, City and State keep their
    			// earlier values.
    			if(results.next()) {
    				customer.State=results.getString("State");
    				customer.City=results.getString("City");
    			}
    		} catch (Exception e) {				
    			
    		}
    		// The constant result means onPostExecute always runs and writes customer.City and
    		// State into the fields: the looked-up values on a match, otherwise the ones held
    		// before.
    		return "";
    	}
    	
    	@Override
    	protected void onPostExecute(String result) {    			    		
    		CustomerCityEditText.setText(customer.City);
    		CustomerStateEditText.setText(customer.State);
    	}
    }
}
