/*
 * Binds an array of ChatListItem values to list rows. Each row is inflated once, given the Roboto
 * Light font and tagged with an ItemHolder that caches its child views. Every call then fills the
 * three text lines and the icon from data[position]. Team items show a blue circle, a visible star
 * and a users picture. Other items show a plain circle with the name's first letter and no star.
 */
package com.norvatro.shopmanagementalldata;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ChatListItemAdapter extends ArrayAdapter<ChatListItem> {
	Context context;
	int layoutResourceId;

	/**
	 * This is the same array given to super, and getView indexes it directly by position, so it
	 * needs an entry for every position the list asks for.
	 */
	ChatListItem [] data=null;

	public ChatListItemAdapter(Context context, int layoutResourceId, ChatListItem [] data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId=layoutResourceId;
		this.context=context;
		this.data=data;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ItemHolder holder;
		
		if(row==null) {
			LayoutInflater inflater=((Activity) context).getLayoutInflater();
			row=inflater.inflate(layoutResourceId, parent, false);
			
			// The font is loaded from assets only when a new row is inflated; recycled rows keep
			// the fonts applied at that time.
			Typeface font=Typeface.createFromAsset(context.getAssets(), "fonts/roboto-light.ttf");
			
			Utilities.applyFonts(row, font);
						
			holder = new ItemHolder();
			holder.Line1TextView=(TextView) row.findViewById(R.id.Line1TextView);
			holder.Line2TextView=(TextView) row.findViewById(R.id.Line2TextView);
			holder.Line3TextView=(TextView) row.findViewById(R.id.Line3TextView);			
			holder.IconTextView=(TextView) row.findViewById(R.id.IconTextView);
			holder.IconRelativeLayout=(RelativeLayout) row.findViewById(R.id.IconRelativeLayout);
			holder.StarImageView=(ImageView) row.findViewById(R.id.StarImageView);
			
			row.setTag(holder);
		}
		else {
			// A recycled row already carries its ItemHolder as its tag, so no view lookups are
			// repeated.
			holder = (ItemHolder) row.getTag();
		}
	
		ChatListItem item=data[position];
		holder.Line1TextView.setText(item.EmployeeName);
		holder.Line2TextView.setText(item.MessageText);
		holder.Line3TextView.setText(item.DateTimeStamp);
		
		// The first character becomes the icon letter, e.g. a name starting with M shows "M". The
		// length check keeps substring(0,1) from throwing on an empty name.
		if(item.EmployeeName.length()>0)
			holder.IconTextView.setText(item.EmployeeName.substring(0,1));
		
		// The team branch runs after the letter was set, so it deliberately blanks that letter and
		// shows the users picture instead.
		if(item.isTeam) {
			holder.IconRelativeLayout.setBackgroundResource(R.drawable.circle_blue);
			holder.StarImageView.setVisibility(View.VISIBLE);
			holder.IconTextView.setText("");
			holder.IconTextView.setBackgroundResource(R.drawable.users);
		}
		else {
			holder.IconRelativeLayout.setBackgroundResource(R.drawable.circle);
			holder.StarImageView.setVisibility(View.GONE);
			// Resource id 0 removes any background a recycled team row left on the icon.
			holder.IconTextView.setBackgroundResource(0);
		}
		
		return row;
	}
	
	/**
	 * Caches a row's child views so getView calls findViewById only when it inflates a new row.
	 */
	static class ItemHolder {
		TextView Line1TextView;
		TextView Line2TextView;
		TextView Line3TextView;
		TextView IconTextView;
		RelativeLayout IconRelativeLayout;
		ImageView StarImageView;
	}
}
