/*
 * Feeds a GridView from an array of image GUID strings, one square ImageView per entry. The
 * constructor configures the process-wide ImageLoader only if it is not yet set up, then builds
 * display options that every getView call reuses. getView recycles cells. For each cell it either
 * cancels any pending load and shows the placeholder, or passes the formatted upload URL to the
 * loader, which fills the cell asynchronously.
 */
package com.norvatro.shopmanagementalldata;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

/**
 * Grid of images, one cell per image GUID. The add-image GUID (Constants.GUID_ADD_NEW_IMAGE)
 * shows the photo placeholder.
 */
public class ImageAdapter extends BaseAdapter {

	/**
	 * getView scales this by screen density, so at density 2.0 a cell is 200 px square.
	 */
	private static final int CELL_SIZE_DP = 100;

	Context mContext;
	String[] mImageUniques;

	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;

	public ImageAdapter(Context c, String[] ImageUniques) {
		mContext = c;
		mImageUniques = ImageUniques;

		// The loader is a shared singleton; it is configured here only if nothing has configured
		// it yet, and WIPItemAdapter does the same with identical settings.
		if (!imageLoader.isInited()) {
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(c)
					.threadPriority(Thread.NORM_PRIORITY - 2)
					.denyCacheImageMultipleSizesInMemory()
					.discCacheFileNameGenerator(new Md5FileNameGenerator())
					.tasksProcessingOrder(QueueProcessingType.FIFO)
					.build();
			imageLoader.init(config);
		}
		// The photo drawable covers loading, an empty URI and a failed load; RGB_565 uses 2 bytes
		// per pixel instead of 4.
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

	public int getCount() {
		return mImageUniques.length;
	}

	public Object getItem(int position) {
		return mImageUniques[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		if (convertView == null) {
			int size = (int) (CELL_SIZE_DP * mContext.getResources().getDisplayMetrics().density);
			imageView = new ImageView(mContext);
			imageView.setLayoutParams(new GridView.LayoutParams(size, size));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setPadding(4, 4, 4, 4);
		} else {
			imageView = (ImageView) convertView;
		}

		String ImageUnique = mImageUniques[position];
		if (ImageUnique == null || ImageUnique.equals(Constants.GUID_ADD_NEW_IMAGE)) {
			// A recycled cell may still have a load running for its previous GUID; cancelling
			// stops that load from later replacing the placeholder.
			imageLoader.cancelDisplayTask(imageView);
			imageView.setImageResource(R.drawable.photo);
		} else {
			imageLoader.displayImage(String.format(Constants.URL_GET_IMAGE_UPLOAD, ImageUnique), imageView, options);
		}

		return imageView;
	}
}
