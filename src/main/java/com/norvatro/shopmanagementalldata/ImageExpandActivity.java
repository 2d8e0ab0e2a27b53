package com.norvatro.shopmanagementalldata;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/**
 * Full-screen view of one stored image with a drawing overlay; the strokes can be merged into the
 * image and uploaded in place of it, or the image shared.
 */
public class ImageExpandActivity extends Activity {

	Activity activity;

	// This is the expanded image
	ImageView ImageExpand;

	// Image Displaying Options
	DisplayImageOptions options;

	// Image Loader Object Used for Images
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	private Bitmap EditedImage;

	PaintSurface ImageSurface;

	// Parent Layout which Surface is Attached To
	RelativeLayout ParentLayout;

	// Unique identifier for image
	String ImageUnique;

	// Local DB ID for image which we will use to attach image after uploading
	String ID = "";

	// Deletes the old image's local row, once the edited image is uploaded
	String SQLText = "";

	private ProgressDialog saveDialog;

	// variable for ActioniBar font
	private Typeface font;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_expand);

		activity = this;

		ParentLayout = (RelativeLayout) findViewById(R.id.ParentLayout);

		// ACTIONBAR: Get reference to actionbar
		ActionBar actionBar = getActionBar();
		// Enable back button
		actionBar.setDisplayHomeAsUpEnabled(true);
		// Get Font reference
		font = Typeface.createFromAsset(getAssets(), "fonts/roboto-light.ttf");
		// ACTIONBAR: Ensure any fonts are applied
		Utilities.applyFonts(findViewById(android.R.id.content),
				font);
		setTitle(getTitle());

		// Get reference to image view
		ImageExpand = (ImageView) findViewById(R.id.ImageExpandImageView);

		// Get bundle from previous activity
		Bundle bundle = getIntent().getExtras();

		// Assign image unique
		ImageUnique = bundle.getString("ImageUnique");

		// Assign image ID
		ID = bundle.getString("ID");

		// Selects which local table and numeric image type UpdateImageTask uses.
		type = (ImageType) bundle.getSerializable("ImageType");

		// Initialize configuration for ImageLoader
		if (!imageLoader.isInited()) {
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
					this)
					.threadPriority(Thread.NORM_PRIORITY - 2)
					.denyCacheImageMultipleSizesInMemory()
					.discCacheFileNameGenerator(new Md5FileNameGenerator())
					.tasksProcessingOrder(QueueProcessingType.FIFO).build();
			imageLoader.init(config);
		}

		// No memory or disc caching, so every open fetches the image again. RGB_565 uses 2 bytes
		// per pixel instead of 4, e.g. 1024x768 takes about 1.5 MB rather than 3 MB.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.photo)
				.showImageForEmptyUri(R.drawable.photo)
				.showImageOnFail(R.drawable.photo).cacheInMemory(false)
				.cacheOnDisc(false).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		// ImageSurface is created only in this callback, so it exists only after the image has
		// loaded.
		imageLoader
				.loadImage(
						String.format(
								"https://images.example/images/%1$s.png",
								ImageUnique), new SimpleImageLoadingListener() {
							@Override
							public void onLoadingComplete(String imageUri, View view,
									Bitmap loadedImage) {
								ImageExpand.setImageBitmap(loadedImage);
								ImageExpand = (ImageView) findViewById(R.id.ImageExpandImageView);
								
								// assign image surface which will help us 
								// with drawing on top of the existing image
								ImageSurface = new PaintSurface(activity);
								// Set the layout of the surface to be the exact size 
								// of the image drawn on screen
								ImageSurface.setLayoutParams(ImageExpand.getLayoutParams());
								
								// Set drawing cache of the surface to be by default enabled
								// we need this so that we can get a reference to the bitmap 
								// being drawn on the screen
								ImageSurface.setDrawingCacheEnabled(true);

								// set mode to paint by default
								ImageSurface
										.setMODE(PaintSurface.MODE_DRAW);

								// Start with a set stroke width of 8
								ImageSurface.setStroke(PaintSurface.STROKE_MEDIUM);
								
								// Start with red as the base color
								ImageSurface.setColor(Color.RED);
								
								// Since our image is set to fit center within
								// the image view, we need to the scale of the surface
								// to match the scale of the image view, otherwise
								// the drawing will be relative to the surface
								
								// Set surface x scaling factor to image views x scaling factor
								ImageSurface.setScaleX(ImageExpand.getScaleX());
								
								// Set surface y scaling factor to image views y scaling factor
								ImageSurface.setScaleY(ImageExpand.getScaleY());
								
								// Afterwards add the surface to our parent layout which will draw
								// the image first and add the surface afterwards
								ParentLayout.addView(ImageSurface);
								
							}

						});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.image_expand, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case android.R.id.home:
			onBackPressed();
			break;

		case R.id.action_save:
			// When user chooses to save the image
			ImageSave();
			break;

		case R.id.action_share:
			// When user chooses to share image
			ImageShare();
			break;

		default:
			break;

		}

		return super.onOptionsItemSelected(item);

	}

	// This will change the action bar to the specified font
	@Override
	public void setTitle(CharSequence title) {
		// The span covers the whole title, from 0 to its length.
		SpannableString s = new SpannableString(title);
		s.setSpan(new TypeFaceSpan(font), 0, s.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		getActionBar().setTitle(s);
	}

	// Method which executes when share option is selected
	private void ImageShare() {
		// check if there's a drawable
		if (ImageExpand.getDrawable() != null) {

			// get bitmap of the drawable
			Bitmap icon = ((BitmapDrawable) ImageExpand.getDrawable())
					.getBitmap();
			// create new intent
			final Intent share = new Intent(android.content.Intent.ACTION_SEND);
			// set type to image
			share.setType("image/jpeg");

			// Every share inserts a new MediaStore row, so each share adds another gallery entry.
			ContentValues values = new ContentValues();
			// store image name
			values.put(MediaStore.Images.Media.TITLE, "Image");
			// store mime type
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			// Insert image into gallery
			// We do this since some other applications require an uri instead of 
			// an actual file to share the image
			Uri uri = getContentResolver().insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

			// The gallery refused the row: there is nothing to share.
			if (uri == null) {
				Toast.makeText(activity, "There was a problem sharing the image.", Toast.LENGTH_LONG).show();
				return;
			}

			// A failed write is ignored and the chooser still starts with the same uri.
			try {
				// open output stream on given uri
				OutputStream outstream = getContentResolver()
						.openOutputStream(uri);
				// compress the bitmap image to JPEG format into the output 
				// stream
				icon.compress(Bitmap.CompressFormat.JPEG, 100, outstream);
				// close the output stream to prevent memory leaks
				outstream.close();
			} catch (Exception e) {

			}

			// put the image extra into our share intent
			share.putExtra(Intent.EXTRA_STREAM, uri);
			// start activity chooser intent to choose option to share
			// with
			startActivity(Intent.createChooser(share, "Share Image"));

		}
	}

	// When the user chooses to save the image
	private void ImageSave() {

		// Nothing to save until the image has loaded and the surface is laid over it
		if (ImageSurface == null)
			return;

		// Initialize new progress dialog
		saveDialog = new ProgressDialog(activity);
		// Set it to indeterminate so they don't know when it will end
		saveDialog.setIndeterminate(true);
		// Set the style as horizontal bar
		saveDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Set the message
		saveDialog.setMessage("Saving. . . ");
		// Ensure no number format is shown e.g. 0/100
		saveDialog.setProgressNumberFormat(null);
		// Ensure no percent format is shown e.g. 0%
		saveDialog.setProgressPercentFormat(null);
		// Show progress dialog
		saveDialog.show();

		// Initialize bitmap options object
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// Ensure its marked as mutable since we would like to draw on it
		opt.inMutable = true;

		// Get original bitmap from image view
		Bitmap OriginalImage = ((BitmapDrawable) ImageExpand.getDrawable())
				.getBitmap();

		// Copy original image to a mutable bitmap, in which we will later
		// assign the newly updated bitmap
		EditedImage = OriginalImage.copy(Bitmap.Config.RGB_565, true);

		// Get scaled bitmap from the surface and assign it to new bitmap, we
		// need to do this since the original image might be much smaller
		// than the original image created by the surface
		Bitmap drawing = Bitmap.createScaledBitmap(ImageSurface.getDrawingCache(),
				EditedImage.getWidth(), EditedImage.getHeight(), false);

		// create new canvas object and assign it to the new image object
		Canvas canvas = new Canvas(EditedImage);

		// put the edited bitmap on the canvas
		canvas.drawBitmap(drawing, 0, 0, new Paint());
		
		// assign the updated bitmap to the image view
		ImageExpand.setImageBitmap(EditedImage);

		// clear the surface
		ImageSurface.Clear();
		
		// begin task which will save the image
		UpdateImageTask t = new UpdateImageTask();
		// Runs on the thread pool rather than the default serial executor, so it is not queued
		// behind other AsyncTasks.
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// Log event that user edited an image
		URLExecute url = new URLExecute(activity);
		url.MobileAction(URLExecute.MOBILE_ACTION_NEW_IMAGE_DRAWING);
	}

	// Asynchronous method which will save the image
	private class UpdateImageTask extends AsyncTask<String, Void, String> {

		/**
		 * A null result means the save failed before the upload started; otherwise the dialog is
		 * closed by UploadComplete.
		 */
		@Override
		protected void onPostExecute(String result) {
			if (result == null) {
				saveDialog.dismiss();
				Toast.makeText(activity, "There was a problem saving the image.", Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected String doInBackground(String... params) {

			try {
				
				String InsertSQLText = "";
				
				// assign default int image type
				int UploadImageType = -1;
				
				// UploadImageType must match the case numbers in ImageUpload: Vehicle 0, LineItem 1,
				// MPI 2. They choose which table gets the new guid.
				switch (type) {
				case LineItem:
					// if user is currently editing line item
					
					// Assign sql to delete old unique in case its not already null
					SQLText = getString(R.string.sql_delete_lineitem_image_guid);
					// insert a new record to prepare for uploading our edited image
					InsertSQLText = getString(R.string.sql_insert_lineitem_image);
					// set image type to line item for insertion of data
					UploadImageType = CaptureImage.IMAGE_TYPE_LINEITEM;
					break;
				case Vehicle:
					// If user is currently editing vehicle image
					
					// Assign sql to delete old unique in case its not already null
					SQLText = getString(R.string.sql_delete_vehicle_image_guid);
					// insert a new record to prepare for uploading our edited image
					InsertSQLText = getString(R.string.sql_insert_vehicle_image);
					// set image type to vehicle for insertion of data
					UploadImageType = CaptureImage.IMAGE_TYPE_VEHICLE;
					break;
				case MPI:
					// If user is currently editing mpi image
					
					// Assign sql to delete old unique in case its not already null
					SQLText = getString(R.string.sql_delete_mpi_image_guid);
					// insert a new record to prepare for uploading our edited image
					InsertSQLText = getString(R.string.sql_insert_mpi_image);
					// set image type to mpi for insertion of data
					UploadImageType = CaptureImage.IMAGE_TYPE_MPIITEM;
					break;
				}

				// Stays empty only when type matched no case, and then no local rows are changed.
				if (!SQLText.equals("")) {
					// Initialize new SQL connection
					SQLConnection sql = new SQLConnection(activity);
					// The old image's row stays until the edited image is uploaded (UploadComplete)
					// Inseret new record, along with linking ID
					sql.Execute(String.format(InsertSQLText, String.valueOf(Integer.valueOf(ID)), ""));
				}
				
				// sample size option; it is not applied to the compression below
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 4;
				
				// The quality value has no effect for PNG, which is lossless.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Compress the final edited image as PNG
				EditedImage.compress(Bitmap.CompressFormat.PNG, 100, baos);
				
				// Convert bytearray to string
				String encodedImage = Base64.encodeToString(baos.toByteArray(),
						Base64.DEFAULT);
				// Initialize new image upload object
				ImageUpload UploadImage = new ImageUpload(activity,
						Integer.valueOf(ID), UploadImageType, encodedImage);
				// begin execution of image upload
				UploadImage.ExecuteUpload();
				// assign an on complete listener
				UploadImage.setOnUploadCompleteListener(new UploadComplete());
			} catch (Exception e) {
				return null;
			}
			return "";
		}

	}

	// when image upload completes
	class UploadComplete implements
			ImageUpload.OnUploadCompleteListener {

		/**
		 * Called with an empty guid when the upload did not happen: the old image is kept and the
		 * screen stays open.
		 */
		@Override
		public void onUploadComplete(String NewImageUnique) {
			// Get rid of progress dialog
			saveDialog.dismiss();
			if (NewImageUnique.equals("")) {
				Toast.makeText(activity, "There was a problem saving the image.", Toast.LENGTH_LONG).show();
				return;
			}
			// if previously saved image had a unique
			if (!ImageUnique.equals("")) {
				// Now that the edited image is uploaded, delete the old unique on the server and its
				// local row; both run on the serial executor, ahead of the calling screen's refill
				URLExecute url = new URLExecute(activity);
				url.Execute("https://shopapi.example/api/api.aspx?request=imagedelete&guid="
						+ ImageUnique);
				new SQLConnection(activity).ExecuteAsyncDelayed(String.format(SQLText, ImageUnique.replace("'", "''")));
			}
			// go back to previous activity
			onBackPressed();
		}
	}

	// Enumeration in order to specify where this activity has been called from
	// this is required so that we know where to delete the old unique we
	// created
	public enum ImageType {
		LineItem, Vehicle, MPI;

	}

	ImageType type;
}
