/*
 * Fills each list row with a phone entry's number and description. Recycled rows are reused
 * through an ItemHolder kept in the row's tag, so the two TextViews are looked up only when a row
 * is first inflated. The constructor stores the same array it passes to ArrayAdapter, and getView
 * reads entries from that array by position.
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

public class PhoneItemAdapter extends ArrayAdapter<PhoneItem>{

    Context context; 
    int layoutResourceId;    
    PhoneItem data[] = null;
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ItemHolder holder = null;
        
        if(row == null)
        {
            // The cast requires the context given to the constructor to be an Activity; any other
            // Context throws ClassCastException here.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            // Passing parent with attach false lets the layout params apply, while the list itself
            // adds the returned row.
            row = inflater.inflate(layoutResourceId, parent, false);

        	// Apply font
            Typeface font=  Typeface.createFromAsset(context.getAssets(),"fonts/roboto-light.ttf");
    		Utilities.applyFonts(row, font);
    		
            holder = new ItemHolder();
            holder.PhoneNumTextView = (TextView)row.findViewById(R.id.PhoneNumTextView);
            holder.DescriptionTextView = (TextView)row.findViewById(R.id.DescriptionTextView);
            
            // Stored so that later calls with a recycled row skip the findViewById lookups.
            row.setTag(holder);
        }
        else
        {
            holder = (ItemHolder)row.getTag();
        }
        
        PhoneItem item = data[position];

        String FullPhoneNum = item.PhoneNum.toString();
        // A blank extension leaves only the number; e.g. number 555-0100 with extension 12 shows
        // "555-0100 Ext. 12".
        if (!item.Ext.equals(""))
        	FullPhoneNum += " Ext. " + item.Ext;
        
        holder.PhoneNumTextView.setText(FullPhoneNum);
        holder.DescriptionTextView.setText(item.Description);
        
        return row;
    }
    
    static class ItemHolder
    {
        TextView PhoneNumTextView;
        TextView DescriptionTextView;
    }
	
    public PhoneItemAdapter(Context context, int layoutResourceId, PhoneItem[] data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }
}
