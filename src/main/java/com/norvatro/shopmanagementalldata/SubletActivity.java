/*
 * Shows and edits the sublet description, the work performed and the vendor for one line item,
 * along with a grid of that line item's images. onCreate reads LineItemID and IsEditable from the
 * intent extras, wires the grid handlers and starts FillSubletDetails to load the three fields in
 * the background. onResume calls FillImages to rebuild the grid. Leaving through back or the home
 * button writes the fields back with an update query, but only when the load succeeded and editing
 * is allowed. When editable, grid position 0 starts a camera capture. A long press on any later
 * position deletes that image through DeleteImageTask, which then refreshes the grid.
 */
package com.norvatro.shopmanagementalldata;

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
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import java.sql.ResultSet;

public class SubletActivity extends Activity 
{			
	/**
	 * Kept so the anonymous listeners and the background tasks below can reach this activity as a
	 * Context.
	 */
	Activity activity;
	/**
	 * Shared by FillSubletDetails, which fills them off the UI thread, and SaveSublet, which
	 * overwrites them with quote-escaped text before saving.
	 */
	String SubletDescription = "";
	String SubletPerformed = "";
	String SubletVendor = "";
	
	Boolean IsEditable;
	
	/**
	 * Set only when FillSubletDetails finishes without an exception, and it gates saving on back,
	 * so a failed or unfinished load never triggers SaveSublet.
	 */
	boolean ThreadComplete = false;

	String LineItemID;
	/**
	 * Rebuilt on every FillImages call; the grid handlers index its ImageIDs and ImageUniques
	 * lists by grid position.
	 */
	LineItemImages imgs;

	EditText SubletDescriptionEditText;
	EditText SubletPerformedEditText;
	EditText SubletVendorEditText;
	GridView ImageGridView;
	
	CaptureImage ImageCapture;
	
    @Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_sublet );
		
		activity = this;
		
		Typeface font = Typeface.createFromAsset( getAssets(), "fonts/roboto-light.ttf" );
		Utilities.applyFonts( findViewById( android.R.id.content ), font );

		SpannableString title = new SpannableString(getTitle());
        title.setSpan(new TypeFaceSpan(font), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        getActionBar().setTitle(title);
		
		getActionBar().setDisplayHomeAsUpEnabled( true );
		
		// Expects the starting intent to carry extras; getExtras returns null otherwise and the
		// reads below would throw.
		Bundle bundle = getIntent().getExtras();
		
		LineItemID = bundle.getString( "LineItemID" );
		IsEditable = bundle.getBoolean( "IsEditable" );

		SubletDescriptionEditText = (EditText)findViewById( R.id.SubletDescriptionEditText );
		SubletPerformedEditText = (EditText)findViewById( R.id.SubletPerformedEditText );
		SubletVendorEditText = (EditText)findViewById( R.id.SubletVendorEditText );
		ImageGridView = (GridView)findViewById( R.id.SubletImageGridView );
		
		// In read-only mode the fields stay visible but are neither focusable nor clickable, so
		// their text cannot be changed.
		if ( !IsEditable )
		{
			SubletDescriptionEditText.setFocusable( false );
			SubletDescriptionEditText.setClickable( false );
			SubletPerformedEditText.setFocusable( false );
			SubletPerformedEditText.setClickable( false );
			SubletVendorEditText.setFocusable( false );
			SubletVendorEditText.setClickable( false );
		}
		
		ImageGridView.setOnItemClickListener( new AdapterView.OnItemClickListener()
		{
		    @Override
		    public void onItemClick( AdapterView<?> parent, View v, int position, long id )
		    {
				// Position 0 starts a capture only when editable, and the CaptureImage is kept in
				// a field so onActivityResult can save the picture it produced; in read-only mode
				// position 0 falls through to the viewer branch.
				if ( position == 0 && IsEditable )
				{
					ImageCapture = new CaptureImage( activity, LineItemID, CaptureImage.IMAGE_TYPE_LINEITEM );
					startActivityForResult( ImageCapture.CreatePictureIntent(), CaptureImage.TAKE_PICTURE );
				}
				else if ( imgs.ImageIDs != null && imgs.ImageUniques != null && imgs.ImageIDs.size() == imgs.ImageUniques.size() && !imgs.ImageIDs.get( position ).equals( "-1" ) )
				{
					// Reached only when both image lists exist, have equal size and the entry's ID
					// is not "-1"; the unique value at this position and the line item ID let
					// ImageExpandActivity open that image.
					Bundle bundle = new Bundle();
					
					bundle.putString( "ImageUnique", imgs.ImageUniques.get( position ) );
					bundle.putSerializable( "ImageType", ImageExpandActivity.ImageType.LineItem );
					bundle.putString( "ID", LineItemID );
					
					Intent nextActivity = new Intent( activity, ImageExpandActivity.class );
					nextActivity.putExtras( bundle );
					
					activity.startActivity( nextActivity );
				}
		    }
		});	
		
		ImageGridView.setOnItemLongClickListener( new AdapterView.OnItemLongClickListener( ) 
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) 
			{
				final int SelectedItemPosition = pos;
				
				// Position 0 is excluded, matching the capture slot in the click handler;
				// returning true below consumes the long press so the plain click handler does not
				// also fire.
				if ( SelectedItemPosition > 0 && IsEditable )
				{
					AlertDialog.Builder builder = new AlertDialog.Builder( activity );

					builder.setTitle("Delete Image");
					builder.setMessage("Are you sure you want to delete this image?");
					
					builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() 
					{
						public void onClick( DialogInterface dialog, int which ) 
						{
							DeleteImageTask task = new DeleteImageTask(); 
							// The image ID at the held position is the first parameter; the task
							// never reads the second.
							task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, new String[] { imgs.ImageIDs.get( SelectedItemPosition ), "" } );
							dialog.dismiss();
						}

					});

					builder.setNegativeButton("No", new DialogInterface.OnClickListener() 
					{
						public void onClick( DialogInterface dialog, int which ) 
						{
							dialog.dismiss();
						}
					});
				
					AlertDialog alert = builder.create();
				
					alert.show();
				}
				
				return true;
			}
		});

		// Loads only the three text fields; images are filled separately from onResume.
		FillSubletDetails fill = new FillSubletDetails(); 
		fill.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "", "" } );
	}

	@Override
	public void onResume()
	{
		// FillImages ends by calling super.onResume, so the superclass call happens there rather
		// than here.
		FillImages( );
	}
	
	@Override
	public void onBackPressed( )
	{
		super.onBackPressed( );
		
		// Saves only after the details loaded without error and only in editable mode; otherwise
		// leaving writes nothing back.
		if ( ThreadComplete && IsEditable )
			SaveSublet( );
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) 
	{
		switch ( item.getItemId( ) )
		{
			case android.R.id.home:
				onBackPressed( );
				break;
		}
		
		return true;
	}
	
	private void SaveSublet( )
	{
		// Each single quote is doubled, the SQL way of escaping it inside a quoted string, before
		// the text is formatted into the update template.
		SubletDescription = SubletDescriptionEditText.getText().toString().replace( "'", "''" ); 
		SubletPerformed = SubletPerformedEditText.getText().toString().replace( "'", "''" ); 
		SubletVendor = SubletVendorEditText.getText().toString().replace( "'", "''" ); 
		
		String insSQL = getResources().getString( R.string.sql_update_sublet_details );
		
		// The template's placeholders must take the line item ID, description, performed text and
		// vendor in this order.
		insSQL = String.format( insSQL, LineItemID, SubletDescription, SubletPerformed, SubletVendor );
		
		SQLConnection sql = new SQLConnection( activity );
		
		sql.ExecuteAsync( insSQL );
	}
	
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent ImageIntent  ) 
	{
		super.onActivityResult( requestCode, resultCode, ImageIntent );
		
        // Android delivers this before onResume, whose FillImages call reloads the grid; the
        // capture is saved only when the camera returned RESULT_OK.
        switch ( requestCode )  
		{
            case CaptureImage.TAKE_PICTURE:
                if ( resultCode == Activity.RESULT_OK ) 
        		{
                	ImageCapture.Save( );
        		}
                break;
		}
	}
	
	private class FillSubletDetails extends AsyncTask<String, Void, String>
	{     
	    @Override
	    protected String doInBackground( String... params ) 
		{	    	
			try 
			{
				SQLConnection sql = new SQLConnection( activity );

				String selSQL = getResources().getString( R.string.sql_select_sublet_details );
				selSQL = String.format( selSQL, LineItemID );

				ResultSet results = sql.Fill( selSQL );

				// Only the first row is read; with no row the fields keep their values (empty on a
				// first load) and the load still counts as complete.
				if ( results.next( ) ) 
				{				
					SubletDescription = results.getString( "SubletDescription" );
					SubletPerformed = results.getString( "SubletPerformed" );
					SubletVendor = results.getString( "SubletVendor" );
				}
			} 
			catch ( Exception e )
			{
				// On any failure the fields keep their prior values and ThreadComplete stays
				// false, so back navigation will not save.
				return "Error";
			}
			
			// params[1] is the empty string passed from onCreate, so a successful load returns ""
			// and never matches "Error".
			String ReturnVal = params[ 1 ];
			
	    	return ReturnVal;
	    }
	    
	    @Override
	    protected void onPostExecute( String result )
	    {
			// Runs on the UI thread, so the background values are shown here even when the load
			// failed.
			SubletDescriptionEditText.setText( SubletDescription );
			
			SubletPerformedEditText.setText( SubletPerformed );

			SubletVendorEditText.setText( SubletVendor );
			
			if ( result.equals( "Error" ) )
				Toast.makeText( activity, "There was a problem getting the sublet details.", Toast.LENGTH_LONG ).show();
			else
				ThreadComplete = true;
	    }
	}
	
	private void FillImages( )
	{
		String selSQL = getResources().getString( R.string.sql_select_lineitem_images );
		selSQL = String.format( selSQL, LineItemID );

		// A new LineItemImages replaces the previous one on every call, so the grid handlers
		// always see the lists from the latest load.
		imgs = new LineItemImages( this, ImageGridView, selSQL, IsEditable );
		imgs.fill( );
		
		super.onResume();
	}
	
	private class DeleteImageTask extends AsyncTask<String, Void, String>
	{     
	    @Override
	    protected String doInBackground( String... params ) 
		{  	
	    	try
	    	{
		    	SQLConnection sql = new SQLConnection( activity );
	    		
	    		// The stored GUID for this image ID is looked up before the row is deleted,
	    		// because the remote delete request needs it.
	    		ResultSet results = sql.Fill( String.format( getResources( ).getString( R.string.sql_select_lineitem_image_guid ), params[ 0 ] ) );
	    		
	    		if ( results.next( ) ) 
	    		{			
	    			String ImageUnique = results.getString( "GUID" );
	    			
	    			// An empty GUID skips the remote request; the local row below is deleted
	    			// whether or not a GUID row was found.
	    			if ( !ImageUnique.equals( "" ) )
	    			{
				    	URLExecute urlex = new URLExecute( activity );
				    	urlex.Execute( "https://service.example/api/api.aspx?request=imagedelete&guid=" + ImageUnique );
	    			}
	    		}
	    		
	    		sql.Execute( String.format( getResources( ).getString( R.string.sql_delete_lineitem_image ), params[ 0 ] ) );
	    	}
	    	catch ( Exception e )
	    	{
	    		return "Error";
	    	}

	    	return "";
	    }
	    
	    @Override
	    protected void onPostExecute( String result )
	    {
	    	if ( result.equals( "Error" ) )
	    		Toast.makeText( activity, "There was a problem deleting the image.", Toast.LENGTH_LONG ).show();
	    	// Reloads the grid after both success and failure so it matches what remains in the
	    	// database.
	    	FillImages( );
	    }
	}
}
