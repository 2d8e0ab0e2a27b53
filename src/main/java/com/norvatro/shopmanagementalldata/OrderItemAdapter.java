/*
 * Binds an array of OrderItem records to list rows, one row per array index. getView inflates the
 * row layout only when no recycled view is passed in, applies the asset font to it, and caches the
 * child views in an ItemHolder stored as the row's tag. Recycled rows reuse that holder. Each item
 * then picks one of two layouts: an empty Title shows the child layout, and any other title shows
 * the parent layout.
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

public class OrderItemAdapter extends ArrayAdapter<OrderItem> {

    Context context;
    int layoutResourceId;
    /**
     * Same array handed to the superclass. getView indexes it directly by position, so it must
     * hold at least as many entries as the adapter reports.
     */
    OrderItem data[] = null;
    String RepairOrderId;

    public OrderItemAdapter(Context context, int layoutResourceId, OrderItem[] data, String RepairOrderID) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        this.RepairOrderId = RepairOrderID;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;

        ItemHolder holder;
        if (row == null) {

            // The cast needs the adapter's context to be an Activity; any other Context throws
            // ClassCastException here.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            // The font is loaded and applied only to newly inflated rows, since recycled rows
            // already carry it.
            Typeface font = Typeface.createFromAsset(this.context.getAssets(), "fonts/roboto-light.ttf");
            Utilities.applyFonts(row, font);

            holder = new ItemHolder();
            holder.ParentLayout = (RelativeLayout)row.findViewById(R.id.ParentLayout);
            holder.ChildLayout = (RelativeLayout)row.findViewById(R.id.ChildLayout);
            holder.HeaderTitleCheckBox = (CheckBox)row.findViewById(R.id.HeaderTitleCheckBox);
            holder.HeaderDescriptionTextView = (TextView)row.findViewById(R.id.HeaderDescriptionTextView);
            holder.DescriptionCheckBox = (CheckBox)row.findViewById(R.id.DescriptionCheckBox);
            holder.CategoryTextView = (TextView)row.findViewById(R.id.CategoryTextView);
            holder.TypeTextView = (TextView)row.findViewById(R.id.LineTypeTextView);
            holder.TechnicianTextView = (TextView)row.findViewById(R.id.TechnicianTextView);
            holder.ImageCountImageView = (ImageView)row.findViewById(R.id.ImageCountImageView);

            // Keeping the holder in the tag lets later calls for a recycled row skip every
            // findViewById lookup.
            row.setTag(holder);

        } else {
            holder = (ItemHolder)row.getTag();
        }

        // Title and Description must be non-null, because equals and toUpperCase are called on
        // them below.
        OrderItem item = data[position];
        // An empty title marks a child line. For example, Title "" shows ChildLayout with the
        // description checkbox, and Title "Brakes" shows ParentLayout with the header checkbox.
        // Both branches set both visibilities because a recycled row may still be in the other
        // state.
        if (item.Title.equals("")) {
            holder.ParentLayout.setVisibility(View.GONE);
            holder.ChildLayout.setVisibility(View.VISIBLE);
        }
        else if (!item.Title.equals("")) {
            holder.ChildLayout.setVisibility(View.GONE);
            holder.ParentLayout.setVisibility(View.VISIBLE);
        }

        // All checkboxes and texts are filled whichever layout is visible, and both checkboxes
        // mirror IsIncluded.
        holder.HeaderTitleCheckBox.setText(item.Title.toUpperCase());
        holder.HeaderTitleCheckBox.setChecked(item.IsIncluded);
        holder.DescriptionCheckBox.setText(item.Description.toUpperCase());
        holder.DescriptionCheckBox.setChecked(item.IsIncluded);
        holder.HeaderDescriptionTextView.setText(item.Description.toUpperCase());
        holder.CategoryTextView.setText(item.Category);
        holder.TypeTextView.setText(item.Type);
        holder.TechnicianTextView.setText(item.Technician);

        // Only a count of exactly zero hides the image indicator; any other value shows it.
        if (item.ImageCount == 0) { holder.ImageCountImageView.setVisibility(View.GONE); }
        else { holder.ImageCountImageView.setVisibility(View.VISIBLE); }

        return row;
    }

    static class ItemHolder {
        RelativeLayout ParentLayout;
        RelativeLayout ChildLayout;
        CheckBox HeaderTitleCheckBox;
        CheckBox DescriptionCheckBox;
        TextView HeaderDescriptionTextView;
        TextView CategoryTextView;
        TextView TypeTextView;
        TextView TechnicianTextView;
        ImageView ImageCountImageView;
    }

}
