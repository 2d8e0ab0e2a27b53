/*
 * Binds an array of HistoryItem to list rows using a view holder. A row is inflated, given the
 * light font, and its child views cached in an ItemHolder stored as the row's tag only when no
 * recycled row is passed in. Each call then fills the holder's views from data[position]. Items
 * with a title show the parent layout and items without one show the child layout.
 */
package com.norvatro.shopmanagementalldata;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class HistoryItemAdapter extends ArrayAdapter<HistoryItem>{

	Context			context; 
	int				layoutResourceId;
	/**
	 * The same array passed to the superclass; getView reads items directly from it by position.
	 */
	HistoryItem[]	data = null;

	public HistoryItemAdapter(Context context, int layoutResourceId, HistoryItem[] data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ItemHolder holder = null;

		// A null convertView means no recycled row is available, so inflation and the view lookups
		// happen only here.
		if(row == null)
		{
			// The cast requires the context passed in to be an Activity.
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
            Typeface font = Typeface.createFromAsset(context. getAssets(), "fonts/roboto-light.ttf");
            Utilities.applyFonts(row, font);

            holder = new ItemHolder();

            // Set up Reference we do not need to keep finding these views
			holder.ParentLayout = (RelativeLayout)row.findViewById(R.id.ParentLayout);
			holder.ChildLayout = (RelativeLayout)row.findViewById(R.id.ChildLayout);
			holder.HeaderTitleCheckBox = (CheckBox)row.findViewById(R.id.HeaderTitleCheckBox);
			holder.HeaderTitleTextView = (TextView)row.findViewById(R.id.HeaderTitleTextView);
			holder.HeaderDescriptionTextView = (TextView)row.findViewById(R.id.HeaderDescriptionTextView);			
			holder.DescriptionCheckBox = (CheckBox)row.findViewById(R.id.DescriptionCheckBox);
			holder.CategoryTextView = (TextView)row.findViewById(R.id.CategoryTextView);
			holder.TypeTextView = (TextView)row.findViewById(R.id.LineTypeTextView);
			holder.TechnicianTextView = (TextView)row.findViewById(R.id.TechnicianTextView);
			holder.ImageCountImageView = (ImageView)row.findViewById(R.id.ImageCountImageView);
			holder.DateTextView = (TextView)row.findViewById(R.id.DateTextView);

			row.setTag(holder);
		}
		else
		{
			// A recycled row already carries its holder from when it was first inflated.
			holder = (ItemHolder)row.getTag();
		}

		// Get the current record
		HistoryItem item = data[position];		

		// Fill in the fields
		
		// Show one layout or the other base on if we have a title
		if (item.Title.equals("")) {
			holder.ParentLayout.setVisibility(View.GONE);
			holder.ChildLayout.setVisibility(View.VISIBLE);
		} else if (!item.Title.equals(""))  {
			holder.ChildLayout.setVisibility(View.GONE);
			holder.ParentLayout.setVisibility(View.VISIBLE);
		}
		
		// Both layouts get their text and check state whether or not they are visible, and both
		// checkboxes show IsIncluded.
		holder.HeaderTitleCheckBox.setText(item.Title.toUpperCase());
		holder.HeaderTitleCheckBox.setChecked(item.IsIncluded);
		holder.DescriptionCheckBox.setText(item.Description.toUpperCase());
		holder.DescriptionCheckBox.setChecked(item.IsIncluded);
		holder.HeaderDescriptionTextView.setText(item.Description.toUpperCase());                                      
		holder.CategoryTextView.setText(item.Category);
		holder.TypeTextView.setText(item.Type);
		holder.TechnicianTextView.setText("Technician: " + item.Technician);
		// Each visibility is set on both branches because a recycled row keeps the state left by
		// the item it showed before.
		if (item.Technician.equals("")) {
			holder.TechnicianTextView.setVisibility(View.GONE);
		} else {
			holder.TechnicianTextView.setVisibility(View.VISIBLE);
		}
		holder.DateTextView.setText(item.PostedDate);
		
		// The image count only toggles an indicator; for example, ImageCount 3 and ImageCount 1
		// look the same.
		if (item.ImageCount == 0) {
			holder.ImageCountImageView.setVisibility(View.GONE );
		} else {
			holder.ImageCountImageView.setVisibility(View.VISIBLE );
		}
		
		return row;
	}

	/**
	 * Caches the row's child views so a recycled row skips the findViewById lookups.
	 */
	static class ItemHolder {
		RelativeLayout ParentLayout;
		RelativeLayout ChildLayout;
		CheckBox HeaderTitleCheckBox;
		TextView HeaderTitleTextView;
		TextView HeaderDescriptionTextView;
		CheckBox DescriptionCheckBox;
		TextView CategoryTextView;
		TextView TypeTextView;
		TextView TechnicianTextView;
		ImageView ImageCountImageView;
		TextView DateTextView;
	}
}
