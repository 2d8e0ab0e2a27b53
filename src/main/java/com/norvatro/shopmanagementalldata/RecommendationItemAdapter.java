/*
 * Shows an array of RecommendationItem as list rows. It inflates layoutResourceId only when no
 * recycled row is passed and keeps the row's three text views in an ItemHolder tag, so reuse skips
 * both the lookups and the font setup.
 */
package com.norvatro.shopmanagementalldata;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class RecommendationItemAdapter extends ArrayAdapter<RecommendationItem> {

	Context context; 
	int layoutResourceId;    
	/**
	 * The same array passed to the superclass; getView indexes it by position.
	 */
	RecommendationItem data[] = null;
	
	public RecommendationItemAdapter(Context context, int layoutResourceId, RecommendationItem[] data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		View row = convertView;
		ItemHolder holder = null;
		
		if(row == null) {
			// The context must be an Activity, since this cast fails for any other Context.
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			
			Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/roboto-light.ttf");
			Utilities.applyFonts(row, font);
			
			holder = new ItemHolder();
			holder.DateNeededTextView = (TextView)row.findViewById(R.id.DateNeededTextView);
			holder.CategoryTextView = (TextView)row.findViewById(R.id.CategoryTextView);
			holder.DescriptionTextView = (TextView)row.findViewById(R.id.DescriptionTextView);
			row.setTag(holder);
		} else {
			holder = (ItemHolder)row.getTag();
		}
		
		RecommendationItem item = data[position];
		// The date is shown through Date.toString, so it uses that method's fixed format and the
		// device's time zone.
		holder.DateNeededTextView.setText(item.RecommendDate.toString());
		holder.CategoryTextView.setText(item.CategoryDesc);
		holder.DescriptionTextView.setText(item.RecommendText);
		return row;
	}
	
	static class ItemHolder {
		TextView DateNeededTextView;
		TextView CategoryTextView;
		TextView DescriptionTextView;
	}
}
