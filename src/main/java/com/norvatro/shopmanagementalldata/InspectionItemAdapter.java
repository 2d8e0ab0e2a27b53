/*
 * Binds an array of InspectionItem to list rows and keeps each row's views in an ItemHolder stored
 * as the row's tag, so recycled rows skip the view lookups. Each row shows the date, technician,
 * title, an optional status and an optional customer-vehicle line. Four count views are sized by
 * layout weight from the item's totals.
 */
package com.norvatro.shopmanagementalldata;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

public class InspectionItemAdapter extends ArrayAdapter<InspectionItem> {

    Context context;
    int layoutResourceId;
    InspectionItem data[] = null;

    /**
     * Rows read from data by position; the context must be an Activity, because getView casts it
     * to get a layout inflater.
     */
    public InspectionItemAdapter(Context context, int layoutResourceId,
                                 InspectionItem[] data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ItemHolder holder = null;

        // Only a row with no recycled view is inflated, given the font and a new holder; a
        // recycled row reuses the holder from its tag.
        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/roboto-light.ttf");
            Utilities.applyFonts(row, font);

            holder = new ItemHolder();

            holder.GreenTextView = (TextView) row.findViewById(R.id.GreenTextView);
            holder.YellowTextView = (TextView) row.findViewById(R.id.YellowTextView);
            holder.RedTextView = (TextView) row.findViewById(R.id.RedTextView);
            holder.NoneTextView = (TextView) row.findViewById(R.id.NoneTextView);
            holder.TechnicianTextView = (TextView) row.findViewById(R.id.TechnicianTextView);
            holder.ReportTitleTextView = (TextView) row.findViewById(R.id.ReportTitleTextView);
            holder.InspectionStatusTextView = (TextView) row.findViewById(R.id.InspectionStatusTextView);
            holder.CustomerVehicleTextView = (TextView) row.findViewById(R.id.CustomerVehicleTextView);
            holder.DateTimeStampTextView = (TextView) row.findViewById(R.id.InspectionDateTextView);

            row.setTag(holder);
        } else {
            holder = (ItemHolder) row.getTag();
        }

        InspectionItem item = data[position];

        holder.DateTimeStampTextView.setText(item.InspectionDate);

        holder.TechnicianTextView.setText(item.Technician);
        // Each count is used as a layout weight, so spare width is split in proportion, e.g. Green
        // 6, Yellow 3, Red 1, None 0 gives the first three 60%, 30% and 10% of it and None only
        // its content width.
        holder.GreenTextView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, item.GreenTotal));
        holder.YellowTextView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, item.YellowTotal));
        holder.RedTextView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, item.RedTotal));
        holder.NoneTextView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, item.NoneTotal));

        // An empty title is replaced on the item itself, so the default stays on later rebinds.
        if (item.ReportTitle.equals("")) {
            item.ReportTitle = "Multipoint Inspection";
        }

        holder.ReportTitleTextView.setText(item.ReportTitle);

        // Visibility is set both ways because a recycled row may have had the status hidden for an
        // earlier item.
        if (item.InspectionStatus.equals("")) {
            holder.InspectionStatusTextView.setVisibility(View.GONE);
        } else {
            holder.InspectionStatusTextView.setVisibility(View.VISIBLE);
            holder.InspectionStatusTextView.setText(item.InspectionStatus);
        }

        // The line shows when either part is set, e.g. customer text X with an empty vehicle shows
        // "X - ".
        if (item.Customer.equals("") && item.Vehicle.equals("")) {
            holder.CustomerVehicleTextView.setVisibility(View.GONE);
        } else {
            holder.CustomerVehicleTextView.setVisibility(View.VISIBLE);
            holder.CustomerVehicleTextView.setText(item.Customer + " - " + item.Vehicle);
        }

        return row;
    }

    /**
     * Caches the row's views so findViewById runs once per inflated row.
     */
    static class ItemHolder {

        TextView TechnicianTextView;
        TextView DateTimeStampTextView;
        TextView GreenTextView;
        TextView YellowTextView;
        TextView RedTextView;
        TextView NoneTextView;
        TextView ReportTitleTextView;
        TextView InspectionStatusTextView;
        TextView CustomerVehicleTextView;

    }
}
