/*
 * Binds the entries of a ScheduleItem array to rows of the schedule list view. Given a recycled
 * row, getView reads the ItemHolder cached in its tag. Otherwise it inflates the row layout,
 * applies the font and stores a new holder. Either way it then copies the item's time, category,
 * hours, customer, note and vehicle text into the views.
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

public class ScheduleItemAdapter extends ArrayAdapter<ScheduleItem> {
    Context context;
    int layoutResourceId;
    /**
     * The same array passed to ArrayAdapter; getView indexes it directly by position.
     */
    ScheduleItem data[] = null;
    
    public ScheduleItemAdapter(Context context, int layoutResourceId, ScheduleItem[] data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ItemHolder holder = null;
        
        if(row == null) {
            // context must be an Activity, or this cast throws.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            
            // The font is set only on newly inflated rows; recycled rows keep it.
            Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/roboto-light.ttf");
    		Utilities.applyFonts(row, font);
            
            holder = new ItemHolder();
            holder.ScheduleTimeTextView = (TextView)row.findViewById(R.id.ScheduleTimeTextView);
            holder.CategoryTextView = (TextView)row.findViewById(R.id.CategoryTextView);
            holder.ScheduleHoursTextView = (TextView)row.findViewById(R.id.ScheduleHoursTextView);
            holder.CustomerTextView = (TextView)row.findViewById(R.id.CustomerTextView);
            holder.NoteTextView = (TextView)row.findViewById(R.id.NoteTextView);
            holder.VehicleTextView = (TextView)row.findViewById(R.id.VehicleTextView);
            
            // Caches the view lookups on the row, so recycled rows skip findViewById.
            row.setTag(holder);
        }
        else {
            holder = (ItemHolder)row.getTag();
        }
        
        ScheduleItem item = data[position];
        holder.ScheduleTimeTextView.setText(item.ScheduleTime);
        holder.CategoryTextView.setText(item.Category);
        // A ScheduledHours of "2.5" shows as "2.5 Hrs".
        holder.ScheduleHoursTextView.setText(item.ScheduledHours+ " Hrs");
        holder.CustomerTextView.setText(item.CustomerName);
        holder.NoteTextView.setText(item.Note);
        holder.VehicleTextView.setText(item.YMM);
        
        return row;
    }
    
    /**
     * Holds one row's text views between reuses of that row.
     */
    static class ItemHolder {
        TextView ScheduleTimeTextView;
        TextView CategoryTextView;
        TextView ScheduleHoursTextView;
        TextView CustomerTextView;
        TextView NoteTextView;
        TextView VehicleTextView;
    }
}
