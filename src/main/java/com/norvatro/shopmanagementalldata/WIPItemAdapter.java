/*
 * Renders WIPItem rows for a list. The first time a row is used, getView inflates the layout, sets
 * the roboto-light asset font on its texts and keeps its child views in an ItemHolder stored as
 * the row's tag; recycled rows reuse that holder. Each call then fills the texts from the item,
 * adding labels only where a value exists. It shows the vehicle photo through the shared
 * ImageLoader, or the item's own icon when there is no photo.
 */
package com.norvatro.shopmanagementalldata;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class WIPItemAdapter extends ArrayAdapter<WIPItem> {

	Context context;
	int layoutResourceId;
	/**
	 * getView reads rows from this array by position, so it must stay the array handed to the
	 * constructor.
	 */
	WIPItem data[] = null;

	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;

	public WIPItemAdapter(Context context, int layoutResourceId, WIPItem[] data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;

		// Shared singleton: it is configured here only if nothing has configured it yet, with the
		// same settings ImageAdapter uses.
		if (!imageLoader.isInited()) {
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
					.threadPriority(Thread.NORM_PRIORITY - 2)
					.denyCacheImageMultipleSizesInMemory()
					.discCacheFileNameGenerator(new Md5FileNameGenerator())
					.tasksProcessingOrder(QueueProcessingType.FIFO)
					.build();
			imageLoader.init(config);
		}
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.photo)
				.showImageForEmptyUri(R.drawable.photo)
				.showImageOnFail(R.drawable.photo)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ItemHolder holder = null;

		if (row == null) {
			// The context must be an Activity here, or the cast throws.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			// The font is loaded only for newly inflated rows; recycled rows keep the typeface
			// already set.
			Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/roboto-light.ttf");
			Utilities.applyFonts(row, font);

			holder = new ItemHolder();
			holder.VehicleImageView = (ImageView) row.findViewById(R.id.VehicleImageView);
			holder.WorkOrderTextView = (TextView) row.findViewById(R.id.WorkOrderTextView);
			holder.TypeTextView = (TextView) row.findViewById(R.id.TypeTextView);
			holder.CustomerTextView = (TextView) row.findViewById(R.id.CustomerTextView);
			holder.VehicleTextView = (TextView) row.findViewById(R.id.VehicleTextView);
			holder.LicenseTextView = (TextView) row.findViewById(R.id.LicenseTextView);
			holder.UnitNoTextView = (TextView) row.findViewById(R.id.UnitNoTextView);
			holder.StatusTextView = (TextView) row.findViewById(R.id.StatusTextView);
			holder.PromisedTextView = (TextView) row.findViewById(R.id.PromisedTextView);

			row.setTag(holder);
		} else {
			holder = (ItemHolder) row.getTag();
		}

		WIPItem item = data[position];

		// A work order 1042 shows as "#1042".
		holder.WorkOrderTextView.setText("#" + item.WorkOrder);
		holder.TypeTextView.setText(item.Type);
		holder.CustomerTextView.setText(item.Customer);
		holder.VehicleTextView.setText(item.Vehicle);
		// A null or empty license or unit number leaves the text blank instead of showing a bare
		// label.
		holder.LicenseTextView.setText(item.License == null || item.License.equals("") ? "" : "License: " + item.License);
		holder.UnitNoTextView.setText(item.UnitNo == null || item.UnitNo.equals("") ? "" : "Unit: " + item.UnitNo);
		holder.StatusTextView.setText(item.Status);
		// Month/day/year with 12-hour time and AM/PM; Locale.US keeps the AM/PM text in English on
		// any device.
		holder.PromisedTextView.setText(item.Promised == null ? ""
				: "Promised: " + new SimpleDateFormat("MM/dd/yyyy h:mm a", Locale.US).format(item.Promised));

		// The vehicle photo; the placeholder when the vehicle has none
		if (item.ImageUnique == null || item.ImageUnique.equals("")) {
			// Cancelling keeps a load still running for the row's earlier item from later covering
			// the icon.
			imageLoader.cancelDisplayTask(holder.VehicleImageView);
			holder.VehicleImageView.setImageResource(item.icon);
		} else {
			imageLoader.displayImage(String.format(Constants.URL_GET_IMAGE_UPLOAD, item.ImageUnique),
					holder.VehicleImageView, options);
		}

		return row;
	}

	/**
	 * Cached child views of one row, so getView skips findViewById on recycled rows.
	 */
	static class ItemHolder {
		ImageView VehicleImageView;
		TextView WorkOrderTextView;
		TextView TypeTextView;
		TextView CustomerTextView;
		TextView VehicleTextView;
		TextView LicenseTextView;
		TextView UnitNoTextView;
		TextView StatusTextView;
		TextView PromisedTextView;
	}
}
