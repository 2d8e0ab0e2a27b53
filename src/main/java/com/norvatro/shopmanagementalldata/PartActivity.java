/*
 * Shows one part line item's details and images, read from and written to a database through
 * SQLConnection. onCreate reads LineItemID and IsEditable from the intent extras, locks fields
 * when not editable, wires the image grid, and starts FillPartDetails in the background. onResume
 * reloads the images each time the screen returns. Tapping grid position 0 starts a camera capture
 * when editable, tapping other positions opens the image, and a long press offers deletion through
 * DeleteImageTask. Going back saves the fields only after the details loaded successfully.
 */
package com.norvatro.shopmanagementalldata;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import java.sql.ResultSet;

public class PartActivity extends Activity {
	
	EditText PartDescriptionEditText, PartQuantityEditText, PartVendorEditText, PartRefNoEditText, PartNoEditText;
	GridView ImageGridView;
	/**
	 * Start empty so the fields show blanks when no row is found.
	 */
	String PartNo = "", PartDescription = "", PartQuantity = "", PartVendor = "", PartRefNo = "";
	String LineItemID;
	Boolean IsEditable;
	CaptureImage ImageCapture;
	Activity activity;
	/**
	 * Set only after FillPartDetails succeeds. It gates the save on back, so blank fields from a
	 * failed load are not written.
	 */
	boolean ThreadComplete = false;
	/**
	 * Rebuilt by FillImages on every resume; the grid listeners read it, so they rely on onResume
	 * having run first.
	 */
	LineItemImages imgs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_part);
		activity = this;
		
		Typeface font = Typeface.createFromAsset( getAssets(), "fonts/roboto-light.ttf" );
		Utilities.applyFonts(findViewById(android.R.id.content), font);
    	
		SpannableString s = new SpannableString(getTitle());
		s.setSpan(new TypeFaceSpan(font), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    getActionBar().setTitle(s);
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		Bundle bundle = getIntent().getExtras();
		// getExtras returns null when the intent carries no extras, so this screen must be started
		// with a bundle holding LineItemID and IsEditable.
		LineItemID = bundle.getString("LineItemID");
		IsEditable = bundle.getBoolean("IsEditable");
		
		PartNoEditText = (EditText)findViewById(R.id.PartNoEditText);
		PartDescriptionEditText = (EditText)findViewById(R.id.PartDescriptionEditText);
		PartQuantityEditText = (EditText)findViewById(R.id.PartQuantityEditText);
		PartVendorEditText = (EditText)findViewById(R.id.PartVendorEditText);
		PartRefNoEditText = (EditText)findViewById(R.id.PartRefNoEditText);
		ImageGridView = (GridView)findViewById(R.id.PartImageGridView);
		
		if(!IsEditable) {
			PartNoEditText.setFocusable(false);
			PartNoEditText.setClickable(false);
			PartDescriptionEditText.setFocusable(false);
			PartDescriptionEditText.setClickable(false);
			PartQuantityEditText.setFocusable(false);
			PartQuantityEditText.setClickable(false);
			PartRefNoEditText.setFocusable(false);
			PartRefNoEditText.setClickable(false);
		}
		
		ImageGridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long id)
			{
				if (position == 0 && IsEditable) {
					ImageCapture = new CaptureImage(activity, LineItemID, CaptureImage.IMAGE_TYPE_LINEITEM);
					startActivityForResult(ImageCapture.CreatePictureIntent(), CaptureImage.TAKE_PICTURE);
				} else {
					// The image opens only when both lists exist, have equal sizes, and the id at
					// that position isn't "-1"; otherwise the tap does nothing.
					if(imgs.ImageIDs != null && imgs.ImageUniques != null) {
						if (imgs.ImageIDs.size() == imgs.ImageUniques.size()) {
							if(!(imgs.ImageIDs.get(position).equals("-1"))) {
								Bundle bundle = new Bundle();
								bundle.putString("ImageUnique", imgs.ImageUniques.get(position));
								bundle.putSerializable("ImageType", ImageExpandActivity.ImageType.LineItem);
								bundle.putString("ID", LineItemID);
								Intent intent = new Intent(activity, ImageExpandActivity.class);
								intent.putExtras(bundle);
								activity.startActivity(intent);
							}
						}
					}
				}
			}
		});
		
		ImageGridView.setOnItemLongClickListener(new OnItemLongClickListener() {
		    @Override
		    public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos, long id) {
		        final int SelectedItemPosition = pos;
		        // Position 0 and read-only screens return true without a dialog, so the long press
		        // is consumed and nothing is deleted.
		        if (SelectedItemPosition <= 0 || !IsEditable) return true;
		        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Delete Image");
                builder.setMessage("Are you sure you want to delete this image?");
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                         DeleteImageTask task = new DeleteImageTask();
     					 // The id is read from imgs when the user confirms, and position is
     					 // captured as a final local for the listener.
     					 task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { imgs.ImageIDs.get(SelectedItemPosition), "" });
                         dialog.dismiss();
                     }
                 });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener(){
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                         dialog.dismiss();
                     }
                 });
                AlertDialog alert = builder.create();
               	alert.show();
		        return true;
		    }
		});	
		
		FillPartDetails fill = new FillPartDetails();
		// The second parameter becomes the task's result on success, so "" comes back unless an
		// exception yields "Error".
		fill.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "", "" });
	}
	
	@Override
	 public void onResume() {
		// FillImages calls super.onResume itself, which the framework requires of every onResume
		// override.
		FillImages();
	 }
	
	@Override
	public void onBackPressed() {
		// Back navigation starts first; the save afterwards reads the field values still held by
		// the views.
		super.onBackPressed();
		if (ThreadComplete) {
			if (IsEditable) {
		    	SavePart();
		    }
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            onBackPressed();
	            break;
	    }
	    return true;
	}
	
	private void SavePart() {
		PartDescription = PartDescriptionEditText.getText().toString();
		PartNo = PartNoEditText.getText().toString();
		PartRefNo = PartRefNoEditText.getText().toString();
		PartQuantity = PartQuantityEditText.getText().toString();
		
		// Values are passed in the order the update template uses: description, number, reference,
		// quantity, then LineItemID.
		String insSQL = getResources().getString(R.string.sql_update_part_details);
        SQLConnection sql = new SQLConnection(activity);
        sql.ExecuteAsync(insSQL, PartDescription, PartNo, PartRefNo, PartQuantity, LineItemID);
	}
	
	 @Override
	 public void onActivityResult(int requestCode, int resultCode, Intent data) {
		 super.onActivityResult(requestCode, resultCode, data);
		 switch (requestCode) {
	     case CaptureImage.TAKE_PICTURE:
	         if (resultCode == RESULT_OK) {
	        	 ImageCapture.Save();
	        	 // Once CaptureImage reports a generated GUID, GuidGenerated reloads the grid so
	        	 // the new image appears.
	        	 ImageCapture.setOnGuidGeneratedListener(new GuidGenerated());
	         }
	     }
	 }
	 
	 private void FillImages() {
		 String selSQL = getResources().getString(R.string.sql_select_lineitem_images);
		 // The line item id fills the query template's placeholder.
		 selSQL = String.format(selSQL, LineItemID);
		 imgs = new LineItemImages(this, ImageGridView, selSQL, IsEditable);
		 imgs.fill();
		 super.onResume();
	 }
	 
	 class GuidGenerated implements CaptureImage.OnGuidGeneratedListener {
			@Override
			public void onGuidGenerated(String ImageUnique) {
				FillImages();
			}
		}
	 
	 private class DeleteImageTask extends AsyncTask<String, Void, String> {
			
			@Override 
			protected String doInBackground(String... params) {
				try {
					String ImageUnique = "";
					SQLConnection sql = new SQLConnection(activity);
					// The image's GUID is looked up first; a remote delete request is sent only
					// when a non-empty GUID is found, and the row delete below runs either way.
					ResultSet results = sql.Fill(String.format(getResources().getString(R.string.sql_select_lineitem_image_guid), params[0]));
					if (results.next()) {
						ImageUnique = results.getString("GUID");
						if (!ImageUnique.equals("")) {
							URLExecute url = new URLExecute(activity);
							url.Execute("https://shop.example/api/api.aspx?request=imagedelete&guid=" + ImageUnique);
						}
					}
					sql.Execute(String.format(getResources().getString(R.string.sql_delete_lineitem_image), params[0]));
				} catch (Exception e) { return "Error"; }
				return ""; 
			}    
			
			@Override 
			protected void onPostExecute(final String result)
			{    
				if (result.equals("Error"))
					Toast.makeText(activity, "There was a problem deleting the image.", Toast.LENGTH_LONG).show();
				// The grid is reloaded whether or not the delete failed.
				FillImages();
			}	
		}
	 
	 private class FillPartDetails extends AsyncTask<String, Void, String> {
			
			@Override 
			protected String doInBackground(String... params) {
				try {
					SQLConnection sql = new SQLConnection(activity);
					String selSQL;
					// Editable screens read the current details, and read-only screens use the
					// history query.
					if (IsEditable)
						selSQL = getResources().getString(R.string.sql_select_part_details);
					else
						selSQL = getResources().getString(R.string.sql_select_part_details_history);
					selSQL = String.format(selSQL, LineItemID);
					ResultSet results = sql.Fill(selSQL);
					if (results.next())
					{
						PartNo = results.getString("PartNo");
						PartDescription = results.getString("PartDescription");
						PartQuantity = results.getString("PartQuantity");
						PartVendor = results.getString("PartVendor");
						PartRefNo = results.getString("PartRefNo");
					}
				} catch (Exception e) { return "Error"; }
				String ReturnVal = params[1];
				return ReturnVal; 
			}    
			
			@Override 
			protected void onPostExecute(final String result)
			{    
				// The fields are filled even on error, with whatever values were read before the
				// failure or the empty defaults.
				PartNoEditText.setText(PartNo);
				PartDescriptionEditText.setText(PartDescription);
				PartQuantityEditText.setText(PartQuantity);
				PartVendorEditText.setText(PartVendor);
				PartRefNoEditText.setText(PartRefNo);
				// ThreadComplete stays false on error, so pressing back will not save over the
				// stored part.
				if (result.equals("Error"))
					Toast.makeText(activity, "There was a problem getting the part details.", Toast.LENGTH_LONG).show();
				else
					ThreadComplete = true;
			}	
		}
	 
}
