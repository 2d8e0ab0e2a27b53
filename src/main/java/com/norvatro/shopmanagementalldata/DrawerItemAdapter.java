/*
 * Binds the drawer's label strings to rows, inflating a row and applying the Roboto Light font
 * only when no recycled row is given. Each call sets the label, then picks an icon by comparing
 * the position with the DRAWER_MAIN_ codes. Position 0 shows the stored mobile user name instead
 * of its label, or "User" when none is stored, on a light gray background.
 */
package com.norvatro.shopmanagementalldata;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DrawerItemAdapter extends ArrayAdapter<String> {
	Context context;
	int layoutResourceId;
	String [] objects=null;

	public DrawerItemAdapter(Context context, int layoutResourceId, String[] objects) {
		super(context, layoutResourceId, objects);
		this.context=context;
		this.layoutResourceId=layoutResourceId;
		this.objects=objects;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;		
		if(row==null) {
			LayoutInflater inflater=((Activity) context).getLayoutInflater();
			row=inflater.inflate(layoutResourceId, parent, false);	
			
			Typeface font=Typeface.createFromAsset(context.getAssets(), "fonts/roboto-light.ttf");
			
			Utilities.applyFonts(row, font);
		}	

		// No holder is kept, so the three child views are looked up on every call.
		LinearLayout ParentLinearLayout=(LinearLayout) row.findViewById(R.id.ParentLinearLayout);
		TextView DrawerItemTextView=(TextView) row.findViewById(R.id.DrawerItemTextView);
		ImageView DrawerItemImageView=(ImageView) row.findViewById(R.id.DrawerImageView);
		
		DrawerItemTextView.setText(objects[position]);
			
		// Positions outside 0 to 4 keep their label but get no icon from this switch.
		switch(position) {
			case Constants.DRAWER_MAIN_USER:
				// This key text matches Constants.SETTING_MOBILEUSEREMPLOYEENAME. An empty stored
				// value is treated the same as no value.
				SharedPreferences sharedPref=context.getSharedPreferences("MySettings", Context.MODE_PRIVATE);
				String MobileUser=sharedPref.getString("MobileUserEmployeeName", "");
				if(MobileUser.equals(""))
					DrawerItemTextView.setText("User");
				else
					DrawerItemTextView.setText(MobileUser);
				
				// The light gray background is set here, in the user row's branch only.
				ParentLinearLayout.setBackgroundColor(Color.LTGRAY);
				
				// Each icon is fetched from resources on every call, not cached.
				DrawerItemImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.person));
				break;
			case Constants.DRAWER_MAIN_WIP:
				DrawerItemImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.wip));
				break;
			case Constants.DRAWER_MAIN_SCHEDULE:
				DrawerItemImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.schedule));
				break;
			case Constants.DRAWER_MAIN_TEAMCHAT:
				DrawerItemImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.chat));
				break;
			case Constants.DRAWER_MAIN_SETTINGS:
				DrawerItemImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.settings));
				break;
		}
		
		return row;
	}
}
