/*
 * Shows the team chat conversation, sends new messages and reloads the list whenever a team chat
 * broadcast arrives. onCreateView wires the views, registers the receiver and starts
 * FillTeamChatTask; onDestroy unregisters the receiver. A send checks the employee ID stored in
 * preferences and the message text, then clears the box and shows the progress bar. It runs
 * SendMessageTask, whose insert is followed by FillTeamChat. That reload rebuilds the adapter,
 * scrolls to the newest message and hides the progress bar. Both queries are formatted with
 * ChattingWithUserID and the current employee ID.
 */
package com.norvatro.shopmanagementalldata;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class TeamChatFragment extends Fragment 
{
	List<TeamChatItem> TeamChatItemList;
	/**
	 * Formatted into both the select and the insert templates as the literal text "NULL"; nothing
	 * in this class changes it.
	 */
	String ChattingWithUserID = "NULL";
	
	EditText MessageEditText;
	ListView TeamChatListView;
	
	Button SendButton;
	ProgressBar SendProgressBar;
	
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) 
    {
        View rootView = inflater.inflate( R.layout.fragment_team_chat, container, false );
        
        
        getActivity().setTitle( "Team Chat" );
        
        Typeface font = Typeface.createFromAsset( getActivity().getAssets(), "fonts/roboto-light.ttf" );
		Utilities.applyFonts( rootView, font );

		TeamChatListView = (ListView)rootView.findViewById( R.id.TeamChatListView );
		
		SendProgressBar = (ProgressBar)rootView.findViewById( R.id.SendProgressBar );

		MessageEditText = (EditText)rootView.findViewById( R.id.MessageEditText );
		SendButton = (Button)rootView.findViewById( R.id.SendButton );

		SendButton.setOnClickListener( new ButtonClick( ) );
		
		// Registered here and unregistered in onDestroy; each matching broadcast triggers a full
		// reload of the list.
		getActivity().registerReceiver( broadcastReceiver, new IntentFilter("com.norvatro.shopmanagement.broadcast.teamchat" ) );
		
		FillTeamChat( );
		
        return rootView;
    }    

    @Override
    public void onDestroy() 
    {
        super.onDestroy();
        
        getActivity().unregisterReceiver( broadcastReceiver );
    }
    
    private void FillTeamChat( )
    {
    	FillTeamChatTask ch = new FillTeamChatTask( ); 
	
		ch.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "", "" } );
    }
    
    private void SendMessage( )
    {
    	// An empty preference means no user is assigned to this device, which blocks sending with
    	// a toast; empty message text is ignored without any message.
    	String CurrentEmployeeID = getActivity().getSharedPreferences( "MySettings", Context.MODE_PRIVATE ).getString( "MobileUserEmployeeID", "" );
    	
    	String MessageText = MessageEditText.getText( ).toString( );
    	
    	if ( !CurrentEmployeeID.equals( "" ) )
    	{
	    	if ( !MessageText.equals( "" ) )
	    	{    	
		    	InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService( Context.INPUT_METHOD_SERVICE ); 
		    	// Hide the soft keyboard
		    	inputManager.hideSoftInputFromWindow(MessageEditText.getWindowToken(), 0); 
		    	
		    	// Stays visible until FillTeamChatTask finishes the reload that SendMessageTask
		    	// triggers.
		    	SendProgressBar.setVisibility( View.VISIBLE );
		    	
		
		    	MessageEditText.setText( "" );
		    	MessageEditText.clearFocus( );
		    	
		    	SendMessageTask ch = new SendMessageTask( ); 
				
				// The text was read into MessageText before the box was cleared; its single quotes
				// are doubled, the SQL escape inside quoted strings.
				ch.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, new String[] { CurrentEmployeeID, MessageText.replace( "'", "''" ) } );
				
				// Called as soon as the task starts, not after the insert has finished.
				new URLExecute( getActivity( ) ).MobileAction( URLExecute.MOBILE_ACTION_NEW_TEAMCHAT );
	    	}
    	}
    	else
    	{
    		Toast.makeText( getActivity( ), "You must assign a user to this device before sending a Team Chat...", Toast.LENGTH_LONG ).show( );
    	}
    }
    
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
        	FillTeamChat( );
		}
    };
    
    private void ScrollListToBottom( )
    {
    	// Skipped for an empty list, where the last index would be -1; posting defers the
    	// selection until the list has taken its new adapter, so 12 messages select index 11.
    	if ( TeamChatListView.getCount( ) > 0 )
    	{

	    	TeamChatListView.post(new Runnable() 
	    	{
	            @Override
	            public void run() 
	            {
	            	TeamChatListView.setSelection( TeamChatListView.getCount( ) - 1 );
	            }
	        });
    	}
    }
    
    class ButtonClick implements View.OnClickListener 
	{		
		public void onClick(View v) 
		{
			if ( v == SendButton )
			{	
				SendMessage( );
			}
		}
	}
    
    private class FillTeamChatTask extends AsyncTask<String, Void, String>
	{
		/**
		 * Built in the background and swapped into TeamChatItemList only on the UI thread after a
		 * complete read, so a failed load leaves the current list untouched.
		 */
		List<TeamChatItem> TeamChatItemListTemp;
		
		@Override
	    protected String doInBackground( String... params ) 
		{
			try
			{
				String CurrentEmployeeID = getActivity().getSharedPreferences( "MySettings", Context.MODE_PRIVATE ).getString( "MobileUserEmployeeID", "" );
				
				TeamChatItemListTemp = new ArrayList<TeamChatItem>(); 
				
				SQLConnection sql = new SQLConnection( getActivity() );
				
				ResultSet results = sql.Fill( String.format( getActivity().getString( R.string.sql_select_team_chat ), ChattingWithUserID, CurrentEmployeeID ) );
				
				while ( results.next( ) )
				{
					TeamChatItem item = new TeamChatItem();
					
					item.MessageText = results.getString( "MessageText" );
					item.DateTimeText = results.getString( "DateTimeText" );
					item.SentFromUserID = results.getString( "SentFromUserID" );
					item.SentFromUserName = results.getString( "SentFromUserName" );
					
					TeamChatItemListTemp.add( item );
				}
			}
			catch ( Exception e )
			{
				// A null list is the failure signal that onPostExecute checks.
				TeamChatItemListTemp = null;
			}
	    	
			return "";
	    }
	    
	    @Override
	    protected void onPostExecute( String result )
	    {
	        if ( TeamChatItemListTemp != null )
	        {
	        	TeamChatItemList = TeamChatItemListTemp;

	    		// The fragment may have been detached while the query ran, so UI work is skipped
	    		// when getActivity returns null.
	    		if ( getActivity() != null )
	    		{		    	
			    	TeamChatItemAdapter adapter = new TeamChatItemAdapter( getActivity(),
			    		    R.layout.listview_item_teamchat, 
			    		    TeamChatItemList.toArray( new TeamChatItem[ TeamChatItemList.size() ] ) 
			    		);
			    	
			    	if ( TeamChatListView != null )
			    	{
						TeamChatListView.setAdapter( adapter );
						
						TeamChatListView.setItemsCanFocus( false );
						
						TeamChatListView.setClickable( true );
					       
						TeamChatListView.setOnItemClickListener( new AdapterView.OnItemClickListener() 
						{
							@Override
							public void onItemClick( AdapterView<?> parent, View view, int position, long id )
							{
								// Checks the tapped index against the list in use, then copies
								// that message's text to the clipboard.
								if ( TeamChatItemList.size( ) - 1 >= position )
								{
									ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService( Context.CLIPBOARD_SERVICE );
	
							        ClipData clip = ClipData.newPlainText( "TeamChat", TeamChatItemList.get( position ).MessageText );
									
							        clipboard.setPrimaryClip( clip );

									Toast.makeText( getActivity(), "Message copied to clipboard", Toast.LENGTH_SHORT ).show( );
								}
							}
						});		
		
						ScrollListToBottom( );					
					
						// Hidden here so that a send's progress bar clears once the refreshed list
						// is shown.
						SendProgressBar.setVisibility( View.GONE );	
			    	}
	    		}
	        }
	        else if ( getActivity() != null )
	        {
	        	SendProgressBar.setVisibility( View.GONE );
	        	Toast.makeText( getActivity(), "There was a problem getting the Team Chat.", Toast.LENGTH_LONG ).show( );
	        }
	    }
	}
    
    private class SendMessageTask extends AsyncTask<String, Void, String>
	{
		@Override
	    protected String doInBackground( String... params ) 
		{
			try
			{
				SQLConnection sql = new SQLConnection( getActivity() );
				
				sql.Execute( String.format( getActivity().getString( R.string.sql_insert_team_chat ), params[ 0 ], ChattingWithUserID, params[ 1 ] ) );
			}
			catch ( Exception e )
			{
				// null marks a failed insert, and success returns the empty string.
				return null;
			}
	    	
			return "";
	    }
	    
	    @Override
	    protected void onPostExecute( String result )
	    {
	    	if ( result == null && getActivity() != null )
	    	{
	    		Toast.makeText( getActivity(), "There was a problem sending the Team Chat.", Toast.LENGTH_LONG ).show( );
	    	}
	    	// Reloads even after a failed insert, which also hides the progress bar shown by
	    	// SendMessage.
	    	FillTeamChat( );
	    }
	}
}
