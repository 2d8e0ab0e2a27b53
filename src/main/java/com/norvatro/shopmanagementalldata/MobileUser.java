/*
 * Decides whether to open the device-user picker. PromptForUser reads the saved employee name from
 * MySettings and, unless it was asked to prompt only when blank and a name is already saved, runs
 * CheckUserTask. That task opens MobileUserActivity only when the database has the
 * BOT_Mobile_Version table.
 */
package com.norvatro.shopmanagementalldata;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

public class MobileUser {
	private Context context;

	public MobileUser (Context c){			
		context = c;
		
	 }
	
	public void PromptForUser (Boolean OnlyIfBlankUser){
		
		//Check to see if we have a user in settings yet
		SharedPreferences settings = context.getSharedPreferences("MySettings", Context.MODE_PRIVATE);
		String MobileUser = settings.getString("MobileUserEmployeeName", "");
		
		// This is equivalent to "not only-if-blank, or no saved name".
		if (!OnlyIfBlankUser || (OnlyIfBlankUser && MobileUser.equals(""))){			
	    	CheckUserTask t = new CheckUserTask();
	    	t.execute("","");
		}
	}


	private class CheckUserTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String IsExists = "FALSE";
			
			try {
				SQLConnection scon = new SQLConnection(context) ;
				// Any exception counts as the table being absent, so no prompt appears.
				if (scon.TableExists("BOT_Mobile_Version")){
					IsExists = "TRUE";
				}
				
			} catch (Exception e) {
			}
			
			return IsExists;
		}


		@Override
		protected void onPostExecute(String result) {
			if (result.equals("TRUE")){
				//Start activity
				Intent intent = new Intent(context, MobileUserActivity.class);			
				context.startActivity(intent);
			}
		}
	}
	

}
