/*
 * Shows and edits the note text and images of one line item, identified by the LineItemID and
 * IsEditable extras. onCreate loads the text in FillNoteDetails, which sets ThreadComplete only on
 * success; onResume rebuilds the image grid through FillImages. Pressing back saves the text only
 * when the note is editable and loading succeeded, so text that never loaded does not replace the
 * stored note. When editable, grid position 0 opens the camera, and a long press on any later
 * image asks for confirmation and runs DeleteImageTask, which refreshes the grid afterwards.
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
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import java.sql.ResultSet;

public class NoteActivity extends Activity {
		
	String NoteText;
	EditText NoteTextEditText;
	GridView ImageGridView;
	Activity activity;
	CaptureImage ImageCapture;
	/**
	 * getBoolean returns false when the extra is missing, which makes the screen read-only.
	 */
	Boolean IsEditable;
	String LineItemID;
	LineItemImages imgs;
	/**
	 * Set only after the note text loads without error; SaveNote depends on it.
	 */
	boolean ThreadComplete = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_note);
		activity=this;
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/roboto-light.ttf");
		Utilities.applyFonts(findViewById(android.R.id.content),font);
		SpannableString s = new SpannableString(getTitle());
		s.setSpan(new TypeFaceSpan(font), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		getActionBar().setTitle(s);
		ActionBar actionBar;
		actionBar = getActionBar();
    	actionBar.setDisplayHomeAsUpEnabled(true);
		
		
		Bundle bundle = this.getIntent().getExtras();
		LineItemID = bundle.getString("LineItemID");								 
	    IsEditable = bundle.getBoolean("IsEditable");
    	    	
		NoteTextEditText = (EditText) findViewById(R.id.NoteTextEditText);
    	ImageGridView = (GridView) findViewById(R.id.NoteImageGridView);
	    
	    // When read-only, the text field takes neither focus nor clicks, so it cannot be edited.
	    if (IsEditable == false){
			 NoteTextEditText.setFocusable(false);
			 NoteTextEditText.setClickable(false);
		} 	    
	    
	    
	    ImageGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// ImageCapture is kept in a field so that onActivityResult can save the photo once
				// the camera returns.
				if (position == 0 && IsEditable == true){									
					ImageCapture = new CaptureImage(activity, LineItemID, CaptureImage.IMAGE_TYPE_LINEITEM);								
					NoteActivity.this.startActivityForResult(ImageCapture.CreatePictureIntent(), CaptureImage.TAKE_PICTURE);
				}else{
					// Images open only when the id and unique lists are the same size. Entries
					// whose id is "-1" open nothing, and this path also handles position 0 when
					// the note is read-only.
					if (imgs.ImageIDs != null && imgs.ImageUniques != null && (imgs.ImageIDs.size() == imgs.ImageUniques.size())){					    							
						if (!imgs.ImageIDs.get(position).equals("-1")){						    							
							Bundle bundle = new Bundle();
							bundle.putString("ImageUnique", imgs.ImageUniques.get(position));							
							bundle.putSerializable("ImageType",ImageExpandActivity.ImageType.LineItem);
							bundle.putString("ID",LineItemID);							    		
				    		Intent intent = new Intent(activity, ImageExpandActivity.class);			
					    	intent.putExtras(bundle);
					    	activity.startActivity(intent);
						}						    						
					}
				}
			}
	    });	
	    
	    ImageGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	        @Override
	        public boolean onItemLongClick(AdapterView<?> arg0, View arg1,final int SelectedItemPosition, long id) {
	        	// Position 0 is excluded. The handler returns true in every case, so the long
	        	// press is always consumed.
	        	if (SelectedItemPosition > 0 && IsEditable == true){		        		
			            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			            builder.setTitle("Delete Image");			            
			            builder.setMessage("Are you sure you want to delete this image?");
			            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {				                	
			                	DeleteImageTask task = new DeleteImageTask();
			                	// The selected image's id becomes params[0] of DeleteImageTask.
			                	task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imgs.ImageIDs.get(SelectedItemPosition), "");			                	
			                	dialog.dismiss();
			                }
			            });
			            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {
			                   dialog.dismiss();
			                }
			            });
			            AlertDialog alert = builder.create();
			            alert.show();
	        		
	        	}	        
	            return true;
	        }
	    });
	    
	    FillNoteDetails fill = new FillNoteDetails();
	    fill.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"","");
	}
       
    @Override
    public void onResume() {
    	// FillImages itself calls super.onResume, which this override relies on.
    	FillImages();  
    }
    
    @Override
    public void onBackPressed() {
    	// The activity starts finishing first, and the save is then queued using the text still
    	// held in the field.
    	super.onBackPressed();
    	if (ThreadComplete == true && IsEditable == true){
    		SaveNote();
    	}
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
          case android.R.id.home:
              this.onBackPressed();
              break;              
	      }
    	return true;
    }  
    
	private void SaveNote() {
		// Single quotes are doubled for the SQL string literal; for example, "Bob's" becomes
		// "Bob''s".
		NoteText = NoteTextEditText.getText().toString().replace("'", "''");		 
		String insSQL = getResources().getString(R.string.sql_update_note_details);
		insSQL = String.format(insSQL, LineItemID, NoteText);
				
		SQLConnection sql = new SQLConnection(activity) ;
		sql.ExecuteAsync(insSQL);	
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            // On RESULT_OK the pending capture is saved. onResume then runs and reloads the grid
            // so the new image appears.
            case CaptureImage.TAKE_PICTURE:
                if (resultCode == RESULT_OK){                    	                     	
                	ImageCapture.Save();                	
                }
                break;                
        }
    }   
	
	private void FillImages() {
		String selSQL = getResources().getString(R.string.sql_select_lineitem_images);
		selSQL = String.format(selSQL, LineItemID);
		// A new LineItemImages replaces imgs each time, and the click handlers read the latest
		// one.
		imgs= new LineItemImages(this, ImageGridView, selSQL, IsEditable);		
		imgs.fill();
		
		super.onResume();
	}
	
	private class DeleteImageTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			try {
				SQLConnection sql = new SQLConnection(activity);
				// The server copy is deleted only when a non-empty GUID is found. The local row is
				// deleted either way, and the grid is refreshed even after an error.
				ResultSet results = sql.Fill(String.format(getResources().getString(R.string.sql_select_lineitem_image_guid), params[0]));
				if (results.next()) {
					String ImageUnique = results.getString("GUID");					
					if (!ImageUnique.equals("")){
						URLExecute url = new URLExecute(activity);
						url.Execute("https://service.example/api/api.aspx?request=imagedelete&guid=" + ImageUnique);
					}										
				}				
				sql.Execute(String.format(getResources().getString(R.string.sql_delete_lineitem_image), params[0]));								
			} catch (Exception e) {
				return "Error";
			}

			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			if (result.equals("Error"))
				Toast.makeText(activity, "There was a problem deleting the image.", Toast.LENGTH_LONG).show();
			FillImages();
		}				
	}
	
	private class FillNoteDetails extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			
			try {
				SQLConnection sql = new SQLConnection(activity);
				String selSQL;
				
				// An editable note reads the current note query; a read-only note reads the
				// history query.
				if (IsEditable == true){
					selSQL = getResources().getString(R.string.sql_select_note_details);
				}else {
					selSQL = getResources().getString(R.string.sql_select_note_details_history);
				}
				
				selSQL = String.format(selSQL, LineItemID);
				ResultSet results = sql.Fill(selSQL);
				
				if (results.next()) {						
					NoteText = results.getString("NoteText");					
				}
				
			} catch (Exception e) {
				return "Error";
			}
				
			// Returns params[1], which is the empty string passed from onCreate, so success is any
			// value other than "Error".
			return params[1];
		}

		@Override
		protected void onPostExecute(String result) {
			// The text is shown even on error, but ThreadComplete stays false, so back press does
			// not save.
			NoteTextEditText.setText(NoteText);			 
			if (result.equals("Error"))
				Toast.makeText(activity, "There was a problem getting the note details.", Toast.LENGTH_LONG).show();
			else
				ThreadComplete = true;
		}
	}

}
