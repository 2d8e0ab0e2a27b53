/*
 * Turns StartOrderSearchItem objects into list rows for the start-order search. Each row layout
 * holds both a customer block and a vehicle block, and getView shows only one, depending on
 * whether the item has a vehicle. Inflated rows keep their looked-up views in an ItemHolder tag,
 * so recycled rows skip the findViewById calls.
 */
package com.norvatro.shopmanagementalldata;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class StartOrderSearchItemAdapter extends ArrayAdapter<StartOrderSearchItem> {

	Context context;
	int layoutResourceId;
	/**
	 * The same array given to the superclass, so positions in getView line up with the adapter's
	 * count.
	 */
	StartOrderSearchItem data[] = null;

	public StartOrderSearchItemAdapter(Context context,
			int layoutResourceId, StartOrderSearchItem[] data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ItemHolder holder = null;

		// Only a freshly inflated row gets the font and a holder; a recycled convertView already
		// has both and gets its holder back from the tag. The context must be an Activity, since
		// the inflater comes from it.
		if (row == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			
			Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/roboto-light.ttf");
			Utilities.applyFonts(row, font);
			
			holder = new ItemHolder();

			holder.CustomerTextView = (TextView) row
					.findViewById(R.id.CustomerTextView);
			holder.CustomerSubTextView = (TextView) row
					.findViewById(R.id.CustomerSubTextView);
			holder.VehicleTextView = (TextView) row
					.findViewById(R.id.VehicleTextView);
			holder.VehicleSubTextView = (TextView) row
					.findViewById(R.id.VehicleSubTextView);
			holder.CustomerRelativeLayout = (RelativeLayout) row
					.findViewById(R.id.CustomerRelativeLayout);
			holder.VehicleRelativeLayout = (RelativeLayout) row
					.findViewById(R.id.VehicleRelativeLayout);
			holder.LineTextView = (TextView) row
					.findViewById(R.id.LineTextView);

			row.setTag(holder);
		} else {
			holder = (ItemHolder) row.getTag();
		}

		StartOrderSearchItem item = data[position];

		// VehicleID "0" marks a customer without a vehicle, which shows the name, address and
		// separator line; any other ID shows only the vehicle block with YMM, license and VIN.
		if (item.VehicleID.equals("0")) {
			holder.CustomerRelativeLayout.setVisibility(View.VISIBLE);
			holder.VehicleRelativeLayout.setVisibility(View.GONE);
			holder.LineTextView.setVisibility(View.VISIBLE);
		} else {
			holder.CustomerRelativeLayout.setVisibility(View.GONE);
			holder.VehicleRelativeLayout.setVisibility(View.VISIBLE);
			holder.LineTextView.setVisibility(View.GONE);
		}
		// All four texts are set on every call, hidden block included, so a recycled row never
		// keeps text from an earlier item.
		holder.CustomerTextView.setText(item.CustomerName.toUpperCase());
		holder.CustomerSubTextView.setText(item.Address);
		holder.VehicleTextView.setText(item.YMM);
		holder.VehicleSubTextView.setText("LICENSE: " + item.License + "  VIN: "
				+ item.Vin);

		return row;
	}

	/**
	 * Per-row cache of the seven views, stored as the row's tag.
	 */
	static class ItemHolder {
		TextView CustomerTextView;
		TextView CustomerSubTextView;
		TextView VehicleTextView;
		TextView VehicleSubTextView;
		RelativeLayout CustomerRelativeLayout;
		RelativeLayout VehicleRelativeLayout;
		TextView LineTextView;
	}
}
