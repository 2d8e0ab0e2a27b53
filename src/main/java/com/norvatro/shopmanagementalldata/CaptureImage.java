/*
 * Builds a camera intent that writes the photo to a fixed external-storage file. Save then
 * downsamples that file, encodes it as Base64 PNG, runs the insert statement chosen by item type,
 * fires the new-image mobile action and starts an ImageUpload. CreatePictureIntent must be called
 * first, because it sets ImageUri. The upload's completion is passed on to the
 * OnGuidGeneratedListener the caller sets.
 */
package com.norvatro.shopmanagementalldata;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class CaptureImage {
	
	private String encodedImage;
	/**
	 * Request code for the camera activity.
	 */
	public static final int TAKE_PICTURE = 115;
	
	/**
	 * The item type selects which insert statement the constructor loads, and it is also passed to
	 * ImageUpload.
	 */
	public static final int IMAGE_TYPE_VEHICLE = 0;
	public static final int IMAGE_TYPE_LINEITEM = 1;
	public static final int IMAGE_TYPE_MPIITEM = 2;
	
	private int ItemType;
	
	Context context;
	
	private String ItemID;
	
	private String insSQL;

	private Uri ImageUri;
	
	private OnGuidGeneratedListener listener;
	
	public interface OnGuidGeneratedListener{
		public void onGuidGenerated(String GUID);
	}
	
	public CaptureImage(Context ctx, String ID, int itemType){
		ItemID = ID;
		context = ctx;
		
		ItemType = itemType;
		// An item type not listed here leaves insSQL null.
		switch (ItemType){
		case IMAGE_TYPE_VEHICLE:
			insSQL = context.getResources().getString(R.string.sql_insert_or_update_vehicle_image);
			break;
		case IMAGE_TYPE_LINEITEM:
			insSQL = context.getResources().getString(R.string.sql_insert_lineitem_image);
			break;
		case IMAGE_TYPE_MPIITEM:
			insSQL = context.getResources().getString(R.string.sql_insert_mpi_image);
			break;

		}
		
	}
	
	public Intent CreatePictureIntent(){
		Intent TakePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    // Every capture goes to the same "Photo.png", so each new photo overwrites the previous
	    // one.
	    File photoFile = new File(Environment.getExternalStorageDirectory(),  "Photo.png");
	    TakePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
	    ImageUri = Uri.fromFile(photoFile);
	    return TakePictureIntent;
	}
	
	/**
	 * Does nothing until CreatePictureIntent has set ImageUri.
	 */
	public void Save(){

		if(ImageUri != null){
			
		    BitmapFactory.Options options = new BitmapFactory.Options();
		    // inSampleSize 4 decodes at a quarter of each dimension. For example, 4000x3000
		    // becomes 1000x750, about one sixteenth of the pixels.
		    options.inSampleSize = 4;
		    Bitmap bitmap = BitmapFactory.decodeFile(ImageUri.getPath(), options);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			byte[] imageBytes = baos.toByteArray();
			encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);

			
			SQLConnection sql = new SQLConnection(context);
			// The template's two format arguments are the item ID and an empty string, and the
			// result replaces insSQL.
			insSQL = String.format(insSQL, ItemID, "");
			sql.ExecuteAsyncDelayed(insSQL);
			
			URLExecute action = new URLExecute(context);
			action.MobileAction(URLExecute.MOBILE_ACTION_NEW_IMAGE);
			
			// Integer.valueOf throws NumberFormatException when ItemID is not numeric.
			ImageUpload UploadImage = new ImageUpload(context, Integer.valueOf(ItemID), ItemType, encodedImage);
			UploadImage.ExecuteUpload();
			
			UploadImage.setOnUploadCompleteListener(new UploadComplete());
			
		}
		
	}
	
	/**
	 * Passes the upload's image identifier to the caller's listener, if one is set.
	 */
	class UploadComplete implements ImageUpload.OnUploadCompleteListener{
		@Override
		public void onUploadComplete(String ImageUnique) {
			if(listener!=null) listener.onGuidGenerated(ImageUnique);
			
		}
	}
	
	String ImageUnique;
	
	
	public void setOnGuidGeneratedListener(OnGuidGeneratedListener guidListener){
		listener = guidListener;
	}
	

}
