/*
 * Captures a customer's signature for the repair order whose ID comes in the launching intent's
 * "RepairOrderID" extra. The signature is drawn on a PaintSurfaceView set up in onCreate; the
 * close button clears it and the save button turns it into a Base64 PNG. That text is put into a
 * formatted SQL string resource and handed to SQLConnection, after which the screen closes. If
 * saving throws, an error toast is shown and the drawing stays on screen.
 */
package com.norvatro.shopmanagementalldata;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;

public class SignatureActivity extends Activity {
	 
		private Bitmap signatureBitmap = null;
		private Activity activity;
		String RepairOrderID;
		ImageButton SigCloseImageButton, SigSaveImageButton;
		Context context;
		private PaintSurfaceView SignaturePaintSurfaceView;

		@Override
		protected void onCreate(Bundle savedInstanceState){
		    super.onCreate(savedInstanceState);
		    setContentView(R.layout.activity_signature);
		    activity = this;

		    // enable ActionBar app icon to behave as action to go back
            ActionBar actionBar = getActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
		    
		    context = this;
		    
            /* Change the font based on the Utilities class */
            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/roboto-light.ttf");
            Utilities.applyFonts(findViewById(android.R.id.content), font);
            SpannableString s = new SpannableString(this.getTitle());
            s.setSpan(new TypeFaceSpan(font), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            getActionBar().setTitle(s);
            
		    
		    /* Get the Repair Order ID */
		    RepairOrderID = getIntent().getExtras().getString("RepairOrderID");
		    setTitle("Authorization Signature For Order #" + RepairOrderID);
		    
		    /* Controls */
		    SignaturePaintSurfaceView = (PaintSurfaceView)findViewById(R.id.SignaturePaintSurfaceView);
            SigCloseImageButton = (ImageButton)findViewById(R.id.SigCloseImageButton);
            SigSaveImageButton = (ImageButton)findViewById(R.id.SigSaveImageButton);
            
            /* Button Click Listener */
            SigCloseImageButton.setOnClickListener(new ButtonClick());
            SigSaveImageButton.setOnClickListener(new ButtonClick());
		    
		    // The drawing cache must be on for saveSignature to read the pad's pixels.
		    SignaturePaintSurfaceView.setDrawingCacheEnabled(true);
		    SignaturePaintSurfaceView.setMODE(PaintSurfaceView.MODE_DRAW);
		    SignaturePaintSurfaceView.setStroke(PaintSurfaceView.STROKE_MEDIUM);
		    SignaturePaintSurfaceView.setColor(Color.BLACK);
		    
		}

		/* Saves the Signature; false when it could not be saved */
	    private boolean saveSignature(String RepairOrderID){
	    	try{
	    		// createBitmap copies the cached image into a bitmap this activity holds, separate
	    		// from the view's own cache.
	    		signatureBitmap = Bitmap.createBitmap(SignaturePaintSurfaceView.getDrawingCache());
		        ByteArrayOutputStream out = new ByteArrayOutputStream();
		        // PNG is lossless, so the quality value 90 has no effect on the output.
		        signatureBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
		        out.close();
		        String encodedImage = Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);

		        SQLConnection sql = new SQLConnection(activity);
		        // The format string takes the order ID first and the Base64 image second.
		        String insSQL = String.format(getString(R.string.sql_insert_or_update_signature_image), RepairOrderID, encodedImage);
		        sql.ExecuteAsync(insSQL);
	    	}catch(Exception e){
	    		e.printStackTrace();
	    		return false;
	    	}
	    	// True only means no exception was thrown while encoding and submitting the statement.
	    	return true;
	    }
	    
	    @Override 
		 public boolean onOptionsItemSelected(MenuItem item) {
		     switch (item.getItemId()) {  
		     	case android.R.id.home:
		     		onBackPressed(); 
		     		break;
		     }
		    
		     return super.onOptionsItemSelected(item);
		 }

	    /* Button clicks */
	    class ButtonClick implements View.OnClickListener{
			@Override
			public void onClick(View v) {
				// The close button wipes the pad without leaving the screen.
				if(v == SigCloseImageButton){ 
					SignaturePaintSurfaceView.Clear();
				}else if(v == SigSaveImageButton){
                    // On failure the activity stays open so the signature can be saved again.
                    if (!saveSignature(RepairOrderID)) {
                        Toast.makeText(context, "There was a problem saving the signature.", Toast.LENGTH_LONG).show();
                        return;
                    }
                    Toast.makeText(context, "Signature Saved", Toast.LENGTH_SHORT).show();
                    onBackPressed();
				}
			}
	    	
	    }
	    
}
