package com.norvatro.shopmanagementalldata;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.ResultSet;

public class TextMessageActivity extends Activity {
	
	private Activity activity;
	private String CustID = "";
	private String VehicleID = "";
	private String MessageText = "";
	private String PhoneNum = "";
	private String MPIID = "";
	private EditText TextMessagePhoneEditText;
	private EditText TextMessageBodyEditText;
	private ImageButton TextMessageSendButton;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text_message);
		
		//Set our activity
		activity = this;
		
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/roboto-light.ttf");
		//Adjust the font across the screen
		Utilities.applyFonts(findViewById(android.R.id.content), tf);
		
		//Get the data sent from the Text Message Button
		Bundle bundle = getIntent().getExtras();
		CustID = bundle.getString("CustID");
		VehicleID = bundle.getString("VehicleID"); 
		MessageText = bundle.getString("MessageText");
		MPIID = bundle.getString("MPIID");

		
		TextMessagePhoneEditText = (EditText)findViewById(R.id.TextMessagePhoneEditText);
		TextMessageBodyEditText = (EditText)findViewById(R.id.TextMessageBodyEditText);
		TextMessageSendButton = (ImageButton)findViewById(R.id.TextMessageSendImageButton);
		TextMessageSendButton.setOnClickListener(new ButtonClick());
		
		if (MessageText != null && !MessageText.equals("")) {
			TextMessageBodyEditText.setText(MessageText);
		}
		
		//Go off and try to get a phone number
		GetSMSPhoneNumber();
		
	}
	
	
	private void GetSMSPhoneNumber() {
		GetSMSPhoneNumberTask t = new GetSMSPhoneNumberTask();
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"",""});
	}
	
	
	private void SendSMS () {
		//First thing we do is grab the content of the text fields...
		PhoneNum = TextMessagePhoneEditText.getText().toString();
		MessageText = TextMessageBodyEditText.getText().toString();
		
		//Now we can send the SMS and hope that it makes it there okay....
		SendSMSTask t = new SendSMSTask();
		t.execute(new String[]{"", ""});
	}
	
	
	//Sends the SMS Text Message over the network
	private class SendSMSTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			
			//Put together the transmission URL for the SMS message...
			try {
				//Shop Phone
				String ShopPhone = Utilities.GetShopPhone(activity);
				//Device address
				String MacAddress = Utilities.GetMacAddress(activity, true);
				
				String ActionURL = "https://sms-gateway.example/sms.aspx?ShopPhone=" + ShopPhone + "&Address=" + MacAddress + "&To=" + URLEncoder.encode(PhoneNum, "UTF-8") + "&Body=" + URLEncoder.encode(MessageText, "UTF-8");
				
				//Post the data over the network
				URL url = new URL(ActionURL);
				BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
				try {
					in.readLine(); 
				} finally {
					in.close();
				}
				
				//Add the text message to the local database
				String insSQL = "INSERT INTO BOT_Text_Transaction (PhoneNum, TextMessage, TimeSent, Direction, msgGUID)";
				insSQL = insSQL + "SELECT " + "'" + PhoneNum.replace("'", "''") + "', '" + MessageText.replace("'", "''") + "', getdate(), 'OUT', ''";
				
				SQLConnection sql = new SQLConnection(activity);
				sql.Execute(insSQL);
				
			} catch (Exception ex) {
				//The message was not sent: tell the user
				return null;
			}
			
			//Return an empty string
			return "";	

		}	
		
		@Override
        protected void onPostExecute(String result) {
			if (result == null) {
				Toast.makeText(activity, "There was a problem sending the text message.", Toast.LENGTH_LONG).show();
			}
		}	
	}
	
	
	private class GetSMSPhoneNumberTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			
			String PhoneNum = "";
			
			//On the off chance that something happens let's not crash...
			try {
				
				String selSQL = "";

				//Get the SQL changed to include the value of the customer ID
				if (CustID != null && !CustID.equals("")) {
					selSQL = getResources().getString(R.string.sql_select_text_phone_by_custid);
					selSQL = String.format(selSQL, CustID);
				} else if (VehicleID != null && !VehicleID.equals("")) {
					selSQL = getResources().getString(R.string.sql_select_text_phone_by_vehicleid);
					selSQL = String.format(selSQL, VehicleID);
				} else if (MPIID != null && !MPIID.equals("")) {
					selSQL = getResources().getString(R.string.sql_select_text_phone_by_mpiid);
					selSQL = String.format(selSQL, MPIID);
				}

				//Now that we have the SQL up and ready it is time to run the query against the database.
				SQLConnection sql = new SQLConnection(activity);
				if (!selSQL.equals("")) {
					ResultSet results = sql.Fill(selSQL);
					if (results.next()) {
						//Get the data out from the local recordset...
						PhoneNum = results.getString("PhoneNum");
					}
				}
			} catch (Exception ex) {
			}
			
			return PhoneNum;
		}
		
		@Override
        protected void onPostExecute(String result) {
			if (!result.equals("")) {
				TextMessagePhoneEditText.setText(result);
				TextMessageBodyEditText.requestFocus();
			} else { 
				Toast.makeText(activity, "A text message number was not found for this customer..", Toast.LENGTH_LONG).show();
			}
		}	
	}
	
	class ButtonClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (v == TextMessageSendButton) {
				//We are going to validate that there is a phone number and body text field before bouncing the screen...
				
				//Get the values out of the fields
				PhoneNum = TextMessagePhoneEditText.getText().toString();
				MessageText = TextMessageBodyEditText.getText().toString();
				
				if (!PhoneNum.equals("") && !MessageText.equals("")) {
					//cool okay. We can send the text, yo...
					SendSMS();
					//We will then bounce the activity
					onBackPressed();
				} else { 
					Toast.makeText(activity, "Please fill out all of the fields...", Toast.LENGTH_SHORT).show();
				}
			} 
		}
	}

}
