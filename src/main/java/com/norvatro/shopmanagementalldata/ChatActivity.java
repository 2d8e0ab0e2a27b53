/*
 * Shows one conversation and lets the user send messages. A ChattingWithUserID of "-1" opens the
 * team chat; any other ID opens a private chat with that user. FillTeamChatTask loads the messages
 * on a thread pool on resume, after each send, and whenever AlarmIntentService broadcasts a new
 * message. Its onPostExecute replaces the list and rebuilds the adapter. Tapping a message copies
 * its text to the clipboard.
 */
package com.norvatro.shopmanagementalldata;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import net.casper.data.model.CDataRowSet;

public class ChatActivity extends Activity {

	private ListView TeamChatListView;
	private EditText MessageEditText;
	private Button SendButton;

	/**
	 * Each load replaces this list, and the item click listener reads it to map a position to a
	 * message.
	 */
	private List<TeamChatItem> TeamChatItemList;

	private Activity activity;

	/**
	 * Holds "NULL" for team chat. That value goes into both SQL templates and is tested in
	 * SendMessage to choose the mobile action.
	 */
	private String ChattingWithUserID = "";
	private String ChattingWithName = "";
	private ProgressBar SendProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);

		activity = this;

		Typeface font = Typeface.createFromAsset( getAssets(), "fonts/roboto-light.ttf" );
		Utilities.applyFonts(findViewById(android.R.id.content), font);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		// Both extras are required, because getExtras returns null when the intent has none and
		// the ID is then dereferenced.
		Bundle bundle = getIntent().getExtras();
		ChattingWithName = bundle.getString("ChattingWithName");
		ChattingWithUserID = bundle.getString("ChattingWithUserID");

		// set the title
		if(ChattingWithUserID.equals("-1")){
			// "-1" is the value ChatListFragment gives its team chat row. It is rewritten to
			// "NULL" before it is used in the SQL templates.
			ChattingWithUserID = "NULL";
			setTitle("Team Chat");
		}else{
			setTitle("Chatting with " + ChattingWithName);
		}

		TeamChatListView = (ListView)findViewById(R.id.TeamChatListView);

		SendProgressBar = (ProgressBar)findViewById(R.id.SendProgressBar);

		MessageEditText = (EditText)findViewById(R.id.MessageEditText);

		SendButton = (Button)findViewById(R.id.SendButton);
		SendButton.setOnClickListener(new ButtonClick());
	
		// Paired with the unregister in onDestroy. While registered, each new-message broadcast
		// reloads the list.
		registerReceiver(broadcastReceiver, new IntentFilter(AlarmIntentService.BROADCAST_NEW_TEAM_CHAT));

	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver(){  // Listen for new Team Chat items and refresh Team Chat if this screen is open
		@Override
		public void onReceive(Context context, Intent intent) {
			fillTeamChat();
		}
	};

	@Override
	public void onDestroy(){  // unregister when screen is closed so broadcastreceiver doesn't keep firing
		super.onDestroy();
		unregisterReceiver(broadcastReceiver);
	}


	@Override
	public void onResume(){  // Refresh team chat whenever anyone comes back to this screen
		fillTeamChat();
		super.onResume();
	}

	@Override 
	public void setTitle(CharSequence title) {
		SpannableString s = new SpannableString(title);
		s.setSpan(new TypeFaceSpan(Typeface.createFromAsset(getAssets(), "fonts/roboto-light.ttf")), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		// Update the action bar title with the TypefaceSpan instance
		getActionBar().setTitle(s);
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// The Up button closes the activity instead of navigating to a parent.
			finish();
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
			break;
		}

		return returnValue;

	}

	private void fillTeamChat(){

		FillTeamChatTask t = new FillTeamChatTask();
		// Loads run on the thread pool and can overlap. Each onPostExecute replaces the list, so
		// the last one to finish is what the screen shows.
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");

	}

	/**
	 * Requires an employee ID stored in preferences. A missing ID shows a toast, while an empty
	 * message is ignored without feedback.
	 */
	private void SendMessage(){

		String CurrentEmployeeID = activity.getSharedPreferences("MySettings", Context.MODE_PRIVATE).getString("MobileUserEmployeeID", "");
		String MessageText = MessageEditText.getText().toString();
		if(!CurrentEmployeeID.equals("")){
			if(!MessageText.equals("")){

				// hide soft keyboard
				InputMethodManager inputManager = (InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(MessageEditText.getWindowToken(), 0);

				// show the progress bar
				SendProgressBar.setVisibility(View.VISIBLE);

				// clear the edit text focus
				MessageEditText.setText("");
				// The input is cleared right away. The progress bar shown above is hidden again by
				// the reload's onPostExecute.
				MessageEditText.clearFocus();

				SQLHelper sql = new SQLHelper(activity);
				// The reload starts only after the insert completes, so the new message appears in
				// the list.
				sql.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener(){
					@Override
					public void onQueryComplete(CDataRowSet results) {
						fillTeamChat();
					}
				});
				// Single quotes are doubled to keep the text inside an SQL string literal. For
				// example, "it's" becomes "it''s".
				sql.execute(String.format(activity.getString(R.string.sql_insert_team_chat), 
						CurrentEmployeeID, ChattingWithUserID, MessageText.replace("'", "''") ));

				// The mobile action depends on whether this is the team chat or a private chat. It
				// is fired immediately, without waiting for the insert.
				if(ChattingWithUserID.equals("NULL")){
					URLExecute ue = new URLExecute(activity);
					ue.MobileAction(URLExecute.MOBILE_ACTION_NEW_TEAMCHAT);
				}else{
					URLExecute ue = new URLExecute(activity);
					ue.MobileAction(URLExecute.MOBILE_ACTION_NEW_PRIVATE_CHAT);	
				}

			}
		}else{
			Toast.makeText(activity, "You must assign a user to this device before sending a Team Chat...", Toast.LENGTH_LONG).show();
		}

	}


	private class FillTeamChatTask extends AsyncTask<String, Void, String> {
		/**
		 * Filled on the worker thread and published to TeamChatItemList only in onPostExecute on
		 * the UI thread, so the adapter never sees a half-filled list.
		 */
		private List<TeamChatItem> TeamChatItemListTemp;

		@Override
		protected String doInBackground(String... params){

			try{

				String CurrentEmployeeID = activity.getSharedPreferences("MySettings", Context.MODE_PRIVATE).getString("MobileUserEmployeeID", "");

				TeamChatItemListTemp = new ArrayList<TeamChatItem>();

				SQLConnection sql = new SQLConnection(activity);
				ResultSet results = sql.Fill(String.format(getString(R.string.sql_select_team_chat), ChattingWithUserID, CurrentEmployeeID));
				while(results.next()){
					TeamChatItem item = new TeamChatItem();
					item.MessageText = results.getString("MessageText");
					item.DateTimeText = results.getString("DateTimeText");
					item.SentFromUserID = results.getString("SentFromUserID");
					item.SentFromUserName = results.getString("SentFromUserName");
					TeamChatItemListTemp.add(item);
				}

			}catch(Exception ex){
				// A null list tells onPostExecute the load failed, and it then shows an error
				// toast.
				TeamChatItemListTemp = null;
			}
			// The return value is not used; results travel through TeamChatItemListTemp.
			return "";
		}// doInBackground()

		@Override
		protected void onPostExecute(String result) {

			if(TeamChatItemListTemp != null){

				TeamChatItemList = TeamChatItemListTemp;

				if(activity != null){
					// A new adapter is built on each load from an array snapshot of the list.
					TeamChatItemAdapter adapter = new TeamChatItemAdapter(activity, R.layout.listview_item_teamchat, TeamChatItemList.toArray(new TeamChatItem[TeamChatItemList.size()])); 
					if(TeamChatListView != null){
						TeamChatListView.setAdapter(adapter);
						TeamChatListView.setItemsCanFocus(false);
						TeamChatListView.setClickable(true);
						TeamChatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								// Positions past the end of the list, such as extra rows below the
								// messages, are ignored.
								if(TeamChatItemList.size() - 1 >= position){

									ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
									ClipData clip = ClipData.newPlainText("TeamChat",TeamChatItemList.get(position).MessageText);
									clipboard.setPrimaryClip(clip);
									Toast.makeText(activity, "Message copied to clipboard", Toast.LENGTH_SHORT).show();
								}
							}
						});

						// Keeps the newest message, the last row, in view after each load.
						ScrollListToBottom();
						// Hides the spinner SendMessage shows; this is harmless when it wasn't
						// shown.
						SendProgressBar.setVisibility(View.GONE);
					}
				}
			}else{
				SendProgressBar.setVisibility(View.GONE);
				Toast.makeText(activity, "There was a problem getting the Team Chat.", Toast.LENGTH_LONG).show();
			}
		} 
	}  // FillTeamChatTask

	private void ScrollListToBottom(){
		if(TeamChatListView.getCount() > 0){
			// Posting delays setSelection until the list has laid out the new adapter's rows.
			TeamChatListView.post(new Runnable(){
				@Override
				public void run() {
					TeamChatListView.setSelection(TeamChatListView.getCount()-1);
				}
			});


		}
	}

	class ButtonClick implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			if(v == SendButton){
				SendMessage();
			}
		}
	}


}
