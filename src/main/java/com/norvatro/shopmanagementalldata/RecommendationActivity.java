/*
 * Creates or edits one vehicle recommendation. onCreate reads VehicleID and RecommendationID from
 * the intent extras and, when editing, fills the category, text and date from them. Touching the
 * category field runs SetCategoryTask, whose dialog stores the chosen CategoryID in rec. The save
 * menu item checks the fields and builds an insert or update statement from string resources. It
 * hands that statement to SQLConnection to run in the background, then closes the screen.
 */
package com.norvatro.shopmanagementalldata;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;

public class RecommendationActivity extends Activity {

	DatePicker RecommendationDatePicker;
	EditText RecommendationTextEditText;
	EditText RecommendationCategoryEditText;
	
	/**
	 * Filled by SetCategoryTask on a worker thread and read in its onPostExecute. Entry i of the
	 * description list is the Description of entry i of CategoryList, which lets a dialog index
	 * pick the matching CategoryID.
	 */
	private ArrayList<String> CategoryDescList;
	private ArrayList<Category> CategoryList;
	
	/**
	 * Built the same way by SetStandardNoteTask, keeping descriptions and notes at matching
	 * indexes.
	 */
	private ArrayList<String> StandardNoteDescList;
	private ArrayList<StandardNote> StandardNoteList;
	
	Activity activity;
    /**
     * Used only to split a stored millisecond time into the year, month and day the date picker
     * takes.
     */
    final Calendar c = Calendar.getInstance();
	/**
	 * Starts with empty strings so the equals("") check on CategoryID in SaveRecommendation works
	 * before a category is chosen.
	 */
	RecommendationEditItem rec = new RecommendationEditItem();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recommendation);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/roboto-light.ttf");
		Utilities.applyFonts(findViewById(android.R.id.content), font);

	    SpannableString s = new SpannableString(getTitle());
	    s.setSpan(new TypeFaceSpan(font), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    getActionBar().setTitle(s);

		RecommendationDatePicker = (DatePicker) findViewById(R.id.datePicker);
		RecommendationTextEditText = (EditText) findViewById(R.id.RecommendationTextEditText);
		RecommendationCategoryEditText = (EditText) findViewById(R.id.RecommendationCategoryEditText);
		
		// Touching the category field opens a picker instead of the keyboard. Returning true
		// consumes every touch, so the field itself never handles it, and only the press-down
		// starts a query.
		RecommendationCategoryEditText.setOnTouchListener(new View.OnTouchListener() {
			@Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                	SetCategory();
                }
                return true;
            }
		});
		
		Bundle bundle;
	    bundle = getIntent().getExtras( );
	    rec.VehicleID = bundle.getString("VehicleID");
	    rec.RecommendationID = bundle.getString("RecommendationID");
	    
	    // An empty RecommendationID means a new recommendation. Any other value means editing: the
	    // category, text and date come from the extras, and SaveRecommendation later issues an
	    // update.
	    if (! rec.RecommendationID.equals("")) {
	    	rec.CategoryID = bundle.getString("CategoryID");
	    	RecommendationCategoryEditText.setText(bundle.getString("CategoryDesc"));
	        RecommendationTextEditText.setText(bundle.getString("RecommendText"));
	        c.setTimeInMillis(bundle.getLong("RecommendDate"));
	        RecommendationDatePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	    }
		
		activity = this;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.recommendation, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId())
        {
        case android.R.id.home:
            onBackPressed();
            break;

        case R.id.action_recommendation_add:
        	SaveRecommendation();
        	break;
        }
        return super.onOptionsItemSelected(item);
	}
	
	private void SetCategory(){
		SetCategoryTask task = new SetCategoryTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");
    }
	
	private void SetStandardNote(){
		SetStandardNoteTask task = new SetStandardNoteTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");
    }
	
	private void SaveRecommendation(){
		// Each single quote is doubled because the text is placed inside a quoted string when the
		// statement is built with String.format; "it's" becomes "it''s".
		rec.RecommendText = RecommendationTextEditText.getText().toString().replace("'", "''");
		
		// CategoryID is filled only by the category dialog or, when editing, by the extras, so a
		// new recommendation cannot be saved until a category is picked.
		if ( (rec.CategoryID.equals("")) || (rec.RecommendText.equals("")) ) {
			Toast.makeText(activity, "You must complete all of the fields before saving a recommendation", Toast.LENGTH_SHORT).show();
		} else {
			// DatePicker months start at 0, hence the added 1: a picker month of 0 with day 9
			// gives text starting "1/9/".
			rec.RecommendDate = String.valueOf(RecommendationDatePicker.getMonth() + 1) + "/" + String.valueOf(RecommendationDatePicker.getDayOfMonth()) + "/" + String.valueOf(RecommendationDatePicker.getYear());
			SQLConnection sql = new SQLConnection(activity);
			String SQL = new String();
			// Insert takes VehicleID in the first slot and update takes RecommendationID there;
			// the argument order must match the placeholders in the two string resources.
			if (rec.RecommendationID.equals("")) {
				SQL = getResources().getString(R.string.sql_insert_vehicle_recommendation);
				SQL = String.format(SQL, rec.VehicleID, rec.RecommendDate, rec.RecommendText, rec.CategoryID);
			} else {
				SQL = getResources().getString(R.string.sql_update_vehicle_recommendation);
				SQL = String.format(SQL, rec.RecommendationID, rec.RecommendDate, rec.RecommendText, rec.CategoryID);
			}
			// The statement runs on a background task and the screen closes at once, so a failed
			// write is only logged by SQLConnection and never reported here.
			sql.ExecuteAsync(SQL);
			finish();
		}
	}
	
	private class SetStandardNoteTask extends AsyncTask<String,Void,String>  {
    	@Override
        protected String doInBackground(String... params) {
			try {
				// The lists are replaced before the query, so a failure leaves them empty or
				// holding the rows read so far. When Fill returns null, results.next() throws and
				// the catch ends the task.
				StandardNoteList = new ArrayList<StandardNote>();
	        	StandardNoteDescList = new ArrayList<String>();
	        	
	        	SQLConnection sql = new SQLConnection(getBaseContext());
		    	ResultSet results = sql.Fill("select  [Description], [Text] AS NoteText from SM.StandardNotes order by description");
		    	while (results.next()){
		    		StandardNote item = new StandardNote();
		    		item.Description = results.getString("Description");
		    		item.NoteText = results.getString("NoteText");
		    		StandardNoteList.add(item);
		    		StandardNoteDescList.add(results.getString("Description"));
		        }
			} catch (Exception a) {
			}
			return "";
        }
    	
        @Override
        protected void onPostExecute(String result) {
            // No dialog appears when nothing was read. The first entry is pre-selected, and
            // choosing one replaces the whole recommendation text with that note's text.
            if ( (StandardNoteList != null) && (StandardNoteDescList != null) && (StandardNoteList.size() > 0) ) {
        		AlertDialog.Builder adb=new AlertDialog.Builder(activity);
        		adb.setSingleChoiceItems(StandardNoteDescList.toArray(new String[StandardNoteDescList.size()]), 0, new DialogInterface.OnClickListener() {

		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		            	RecommendationTextEditText.setText(StandardNoteList.get(which).NoteText);
		                dialog.dismiss();
		            }
		        });
        		adb.setNegativeButton("Cancel", null);
        		adb.setTitle("StandardNote");
        		adb.show();
        	}
        }
    }	
	
	private class SetCategoryTask extends AsyncTask<String,Void,String>  {
    	@Override
        protected String doInBackground(String... params) {
			try {
				CategoryList = new ArrayList<Category>();
	        	CategoryDescList = new ArrayList<String>();
	        	SQLConnection sql = new SQLConnection(getBaseContext());
		    	// Any exception, including the one that follows when Fill returns null, makes the
		    	// task return "Error".
		    	ResultSet results = sql.Fill(getResources().getString(R.string.sql_select_categories));
		    	while (results.next()){
		    		Category item = new Category();
		    		item.Description = results.getString("Description");
		    		item.CategoryID = results.getString("CategoryID");
	        		CategoryList.add(item);
	        		CategoryDescList.add(results.getString("Description"));
		        }
			} catch (Exception a) {
				return "Error";
			}
			return "";
        }
    	
        @Override
        protected void onPostExecute(String result) {
        	// With no braces, the else-if belongs to the error check. So nothing is shown when
        	// activity is null, a toast appears on error, and the dialog appears only when
        	// categories were read.
        	if (activity != null)
        	if (result.equals("Error"))
        		Toast.makeText(activity, "There was a problem getting the categories.", Toast.LENGTH_LONG).show();
            else if ( (CategoryList != null) && (CategoryDescList != null) && (CategoryList.size() > 0) ) {
        		AlertDialog.Builder adb=new AlertDialog.Builder(activity);
        		adb.setSingleChoiceItems(CategoryDescList.toArray(new String[CategoryDescList.size()]), 0, new DialogInterface.OnClickListener() {

		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		            	rec.CategoryID = CategoryList.get(which).CategoryID;
		            	RecommendationCategoryEditText.setText(CategoryList.get(which).Description);
		                dialog.dismiss();
		            }
		        });
        		adb.setNegativeButton("Cancel", null);
        		adb.setTitle("Category");
        		adb.show();
        	}
        }
    }	
	
	private class Category  {
		String CategoryID = "";
		String Description = "";
	}
	
	private class StandardNote {
		String Description;
		String NoteText;
	}
	
	private class RecommendationEditItem {
		String RecommendationID = "";
		String VehicleID = "";
		String CategoryText = "";
		String CategoryID = "";
		String RecommendDate = "";
		String RecommendText = "";
	}
}
