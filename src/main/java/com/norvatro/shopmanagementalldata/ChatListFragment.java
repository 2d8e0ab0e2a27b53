/*
 * Lists the team chat followed by the user's private chats and opens ChatActivity for the tapped
 * entry. fillChatList chains two SQLHelper queries. The team query's callback adds at most one
 * team row and then starts the private query, whose callback appends its rows and installs the
 * adapter, so any team row comes first. The list reloads on resume and on each
 * BROADCAST_NEW_TEAM_CHAT.
 */
package com.norvatro.shopmanagementalldata;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import net.casper.data.model.CDataRowSet;

public class ChatListFragment extends Fragment {

	/**
	 * Set in onCreateView and used by the nested query callbacks to attach the adapter.
	 */
	ListView ChatListView;

	public ChatListFragment(){

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_chat_list, container, false);

		getActivity().setTitle("Chat");

		Typeface font = Typeface.createFromAsset( this.getActivity().getAssets(), "fonts/roboto-light.ttf" );
		Utilities.applyFonts(rootView, font);

		ChatListView = (ListView)rootView.findViewById(R.id.ChatListView);	

		// Registered on the host activity, so onDestroy unregisters it from that same activity.
		getActivity().registerReceiver(broadcastReceiver, new IntentFilter(AlarmIntentService.BROADCAST_NEW_TEAM_CHAT));

		return rootView;
	}
	
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver(){  // Listen for new Team Chat items and refresh the chat list if this screen is open
		@Override
		public void onReceive(Context context, Intent intent) {
			fillChatList();
		}
	};

	@Override
	public void onDestroy(){  // unregister when screen is closed so broadcastreceiver doesn't keep firing
		super.onDestroy();
		getActivity().unregisterReceiver(broadcastReceiver);
	}


	@Override
	public void onResume(){  // Refresh chat list whenever anyone comes back to this fragment
		fillChatList();
		super.onResume();
	}

	private void fillChatList(){

		String CurrentEmployeeID = getActivity().getSharedPreferences("MySettings", Context.MODE_PRIVATE).getString("MobileUserEmployeeID", "");

		// Final so that both callbacks can add to the same list. Each call starts with a fresh
		// list.
		final ArrayList<ChatListItem> chatList = new ArrayList<ChatListItem>();


		SQLHelper sql = new SQLHelper(getActivity());
		sql.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener(){
			@Override
			public void onQueryComplete(CDataRowSet results) {
				// A null result ends the load here: the private query isn't run and the previous
				// adapter stays in place.
				if(results != null){
					try{
						// Team chat GROUP
						while(results.next()){
							ChatListItem chat = new ChatListItem();
							chat.isTeam = true;
							// "-1" is the value ChatActivity treats as the team chat.
							chat.EmployeeID = "-1";
							chat.EmployeeName = "Team Chat";
							chat.LastTeamChatID = results.getString("LastTeamChatID");
							chat.MessageText = results.getString("MessageText");
							chat.DateTimeStamp = results.getString("DateSent");
							chatList.add(chat);
							break;
						}
					}catch(Exception ex){ex.printStackTrace();}

					// Started only after the team row has been added, which fixes the order of the
					// list.
					SQLHelper sql = new SQLHelper(getActivity());
					sql.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener(){
						@Override
						public void onQueryComplete(CDataRowSet results) {
							if (results != null ){
								try{
									// Private chat list
									while(results.next()){
										ChatListItem chat = new ChatListItem();
										chat.isTeam = false;
										chat.EmployeeID = results.getString("EmployeeId");
										chat.EmployeeName = results.getString("EmployeeName");
										chat.LastTeamChatID = results.getString("LastTeamChatID");
										chat.MessageText = results.getString("MessageText");
										chat.DateTimeStamp = results.getString("DateSent");
										chatList.add(chat);
									}
								}catch(Exception ex){ex.printStackTrace();}

								// The adapter is replaced only when the private query returns a
								// non-null result.
								ChatListItemAdapter adapter = new ChatListItemAdapter(getActivity(), R.layout.listview_item_chat_selection, chatList.toArray(new ChatListItem[chatList.size()]));
								ChatListView.setAdapter(adapter);

								ChatListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
									@Override
									public void onItemClick(AdapterView<?> parent,View view, int position, long id) {
										if(chatList.size() -1 >= position){  // IF statement prevents crash when selecting phantom items at bottom of list
											// present ChatActivity
											// Send the clicked on user ID to the activity so you can actually start a chat with them...
											Bundle bundle = new Bundle();
											// ChatActivity reads both of these extras in onCreate.
											bundle.putString("ChattingWithUserID", chatList.get(position).EmployeeID);
											bundle.putString("ChattingWithName", chatList.get(position).EmployeeName);
											Intent intent = new Intent(getActivity(), ChatActivity.class);
											intent.putExtras(bundle);
											startActivity(intent);
										}
									}
								});

							}

						}
					});

					// Formatted with the current employee ID, which is empty when no user is
					// assigned to the device.
					sql.fill(String.format(getString(R.string.sql_select_chat_list_private), CurrentEmployeeID));

				}
			}
		});
		// The team chat query starts the chain.
		sql.fill(getString(R.string.sql_select_chat_list_team));
	}

}
