/*
 * Turns TeamChatItem entries into chat rows, drawing the current device user's messages in one
 * bubble style and everyone else's in another. getView inflates a row only when no recycled view
 * is supplied. It applies the font to the new row and caches the row's views in an ItemHolder tag,
 * then fills the holder from the item at that position. The sender check compares each item's
 * SentFromUserID with the employee ID read from preferences.
 */
package com.norvatro.shopmanagementalldata;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TeamChatItemAdapter extends ArrayAdapter<TeamChatItem>
{
	Context context;
    int layoutResourceId;    
    TeamChatItem data[] = null;
    String CurrentEmployeeID;
    
    /**
     * The context must be an Activity, because getView casts it to obtain a layout inflater.
     */
    public TeamChatItemAdapter( Context context, int layoutResourceId, TeamChatItem[] data )
    {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent ) 
    {
        View row = convertView;
        ItemHolder holder = null;
        
        if(row == null)
        {
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

	        Typeface font = Typeface.createFromAsset( context.getAssets(), "fonts/roboto-light.ttf" );
			Utilities.applyFonts( row, font );
            
			// Read only when a row is inflated; recycled rows rely on the value kept from an
			// earlier inflation.
			CurrentEmployeeID = context.getSharedPreferences( "MySettings", Context.MODE_PRIVATE ).getString( "MobileUserEmployeeID", "" );

            holder = new ItemHolder();
            
            holder.MessageTextView = (TextView)row.findViewById( R.id.MessageTextView );
            holder.DetailsTextView = (TextView)row.findViewById( R.id.DetailsTextView );
            holder.ParentRelativeLayout = (RelativeLayout)row.findViewById( R.id.ParentRelativeLayout );
            
            holder.LeftLinearLayout = (LinearLayout)row.findViewById( R.id.LeftLinearLayout );
            holder.RightLinearLayout = (LinearLayout)row.findViewById( R.id.RightLinearLayout );
            
            row.setTag(holder);
        }
        else
        {
            holder = (ItemHolder)row.getTag();
        }
        
        TeamChatItem item = data[position];
        
        String DetailsText = item.SentFromUserName;
        
        
        // Both branches set the background, both gravities and both side visibilities, so a
        // recycled row never keeps the look of a previous message.
        if ( CurrentEmployeeID.equals( item.SentFromUserID ) )
        {
        	//Right
            holder.ParentRelativeLayout.setBackgroundResource( R.drawable.chat_bubble_me );
            
            holder.DetailsTextView.setGravity( Gravity.RIGHT );
            
            holder.MessageTextView.setGravity( Gravity.RIGHT );
        	
        	holder.LeftLinearLayout.setVisibility( View.VISIBLE );
        	holder.RightLinearLayout.setVisibility( View.GONE );
        }
        else
        {
        	//Left
        	holder.ParentRelativeLayout.setBackgroundResource( R.drawable.chat_bubble );
        	
        	holder.DetailsTextView.setGravity( Gravity.LEFT );
            
            holder.MessageTextView.setGravity( Gravity.LEFT );
        	
        	holder.LeftLinearLayout.setVisibility( View.GONE );
        	holder.RightLinearLayout.setVisibility( View.VISIBLE );
        }
        
        holder.MessageTextView.setText( item.MessageText );

        // Shows the sender name, a bullet, then the date text.
        holder.DetailsTextView.setText( DetailsText + " \u2022 " + item.DateTimeText );
        
        
        return row;
    }
    
    static class ItemHolder
    {
    	TextView MessageTextView;
    	TextView DetailsTextView;
    	RelativeLayout	ParentRelativeLayout;
    	LinearLayout LeftLinearLayout;
    	LinearLayout RightLinearLayout;
    }
}
