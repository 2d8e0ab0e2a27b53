/*
 * Sends fire-and-forget HTTP GET requests on background AsyncTasks and discards the responses.
 * Execute requests a URL the caller has already built. MobileAction reports one of the numbered
 * action codes below: it reads the shop phone from the local database through SQLConnection,
 * strips it to digits, and puts it with the code into a fixed endpoint. Both paths only open the
 * stream and read one line, so the request itself is what matters. Errors are swallowed and never
 * reported back to the caller.
 */
package com.norvatro.shopmanagementalldata;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.sql.ResultSet;

public class URLExecute {
	
	/**
	 * Set by the constructor and used only by MobileActionTask, for the SQLConnection and the SQL
	 * resource string; Execute does not touch it.
	 */
	Context context;
	
	//Action type IDs - every value is unique
	public static final int MOBILE_ACTION_NEW_ESTIMATE = 0;
	/**
	 * The codes run consecutively from 0 to 40. MobileAction sends whichever int it is given as
	 * decimal text, so MOBILE_ACTION_NEW_TEXT_MESSAGE goes out as ActionTypeID=11.
	 */
	public static final int MOBILE_ACTION_NEW_IMAGE = 1;
	public static final int MOBILE_ACTION_NEW_VEHICLE = 2;
	public static final int MOBILE_ACTION_NEW_CUSTOMER = 3;
	public static final int MOBILE_ACTION_NEW_VIN_SCAN = 4;
	public static final int MOBILE_ACTION_NEW_CANNED_JOB = 5;
	public static final int MOBILE_ACTION_NEW_SYMPTOM = 6;
	public static final int MOBILE_ACTION_NEW_RECOMMENDATION = 7;
	public static final int MOBILE_ACTION_NEW_INSPECTION = 8;
	public static final int MOBILE_ACTION_NEW_LUBE = 9;
	public static final int MOBILE_ACTION_NEW_KEYTAG = 10;
	public static final int MOBILE_ACTION_NEW_TEXT_MESSAGE = 11;
	public static final int MOBILE_ACTION_NEW_LICENSE_DECODE = 12;
	public static final int MOBILE_ACTION_NEW_ADDRESS_MAP = 13;
	public static final int MOBILE_ACTION_NEW_NOTE = 14;
	public static final int MOBILE_ACTION_NEW_TEAMCHAT = 15;
	public static final int MOBILE_ACTION_NEW_PART = 16;
	public static final int MOBILE_ACTION_NEW_INVENTORY = 17;
	public static final int MOBILE_ACTION_NEW_LABOR = 18;
	public static final int MOBILE_ACTION_NEW_PRODEMAND_LOGIN = 19;
	public static final int MOBILE_ACTION_NEW_PRODEMAND_LABOR = 20;
	public static final int MOBILE_ACTION_NEW_PRODEMAND_PART = 21;
	public static final int MOBILE_ACTION_NEW_PRODEMAND_FLUID = 22;
	public static final int MOBILE_ACTION_NEW_PRODEMAND_TSB = 23;
	public static final int MOBILE_ACTION_NEW_PRODEMAND_TIRE_FITMENT = 24;
	public static final int MOBILE_ACTION_NEW_CAPTURE_SIG = 25;
	public static final int MOBILE_ACTION_NEW_PRODEMAND_AUTO_TSB = 26;
	public static final int MOBILE_ACTION_NEW_PRODEMAND_WIRING_DIAGRAM = 27;
	public static final int MOBILE_ACTION_NEW_REVISION_FROM_MPI = 28;
	public static final int MOBILE_ACTION_NEW_IMAGE_DRAWING = 29;
	public static final int MOBILE_ACTION_NEW_PRINT_ORDER = 30;
	public static final int MOBILE_ACTION_NEW_SURE_TRACK_LOGIN = 31;
	public static final int MOBILE_ACTION_NEW_SURE_TRACK_SEARCH = 32;
	public static final int MOBILE_ACTION_NEW_SURE_TRACK_ARTICLE_VIEW = 33;
	public static final int MOBILE_ACTION_NEW_SURE_TRACK_ARTICLE_TO_ORDER = 34;
	public static final int MOBILE_ACTION_NEW_SURE_TRACK_TOP_ISSUES_TO_INSPECTION = 35;
	public static final int MOBILE_ACTION_NEW_REVERSE_PHONE = 36;
	public static final int MOBILE_ACTION_NEW_PRIVATE_CHAT = 37;
	public static final int MOBILE_ACTION_NEW_CANNED_NOTE = 38;
	public static final int MOBILE_ACTION_NEW_INSPECTION_PASS_ALL = 39;
	public static final int MOBILE_ACTION_NEW_TIME_CLOCK = 40;
	
	/**
	 * Any int is accepted and not checked against the constants. The method returns at once, and
	 * the task runs on AsyncTask's default serial executor, so it queues behind other tasks
	 * started with plain execute.
	 */
	public void MobileAction (int ActionTypeID) {
		
		//Create the task
		MobileActionTask t = new MobileActionTask();
		
		//Convert back to string for execution
		String sActionTypeID = String.valueOf(ActionTypeID);

		//Execute whatever they passed in.
		t.execute(new String[]{sActionTypeID ,""});

	}
	
	public URLExecute (Context c) {
		context = c;
	}
	
	public void PrintLube(String Odometer) {
	}
	
	/**
	 * The URL is passed through unchanged, so the caller must build and encode it in full.
	 */
	public void Execute (String URL) {
		SubmitAction t = new SubmitAction();
		t.execute(new String[]{URL,""});
	}
	
	private class SubmitAction extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			// Execute always passes "" as the second element, so the result is "" on success and
			// "ERROR" on any exception.
			String ReturnVal = params[1];
			
			try {
				//Post the Data over the network
				URL url = new URL(params[0]);
				// Opening the stream sends the request. Only the first response line is read, and
				// it is thrown away.
				BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
				in.readLine(); 
				in.close();
			
			} catch (Exception ex) {
				ReturnVal = "ERROR";
			}	
			
			return ReturnVal;
		}	
		
		/**
		 * The "ERROR" result stops here, so a failed request is not visible to the code that
		 * called Execute.
		 */
		@Override
        protected void onPostExecute(String result) {
			
		}
	}
	
	private class MobileActionTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			
			try {
				// It stays "" when the query returns no row, and that skips the network call
				// further down.
				String ShopPhone = "";
				
				//Open the SQL connetion
				SQLConnection sql = new SQLConnection(context);

				//Get the data for the shop number
				ResultSet results = sql.Fill(context.getString(R.string.sql_select_shop_phone));
				// Only the first row is used, even if the query returns several.
				if (results.next()) {
					//Get the values out of this...
					ShopPhone = results.getString("phone");
				}
				
				//Clean up the phone number
				ShopPhone = ShopPhone.replaceAll("\\D+","");
			
				// Once non-digits are removed, "(555) 123-4567" becomes "5551234567". A phone with
				// no digits at all becomes "" and nothing is sent.
				if (!ShopPhone.equals("")) {
					String ActionURL = "https://mobile-actions.example/bot/web/app/mobileaction.asp?ShopPhone=%1$s&ActionTypeID=%2$s";
					// %1$s takes the digit-only phone and %2$s takes the action code. For example,
					// 5551234567 and 11 give ShopPhone=5551234567&ActionTypeID=11. Both values are
					// digits only, so no URL encoding is needed.
					ActionURL = String.format(ActionURL, ShopPhone, params[0]);
				
					//Post the Data over the network
					URL url = new URL(ActionURL);
					BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
					in.readLine(); 
					in.close();
				}
				
				
			} catch (Exception ex) {
				//Not much we can do here without stressing the customer out
			}	
			
			// The result is "" whether the request worked or not.
			return "";
		}	
		
		@Override
        protected void onPostExecute(String result) {
			
		}	
	}
}
