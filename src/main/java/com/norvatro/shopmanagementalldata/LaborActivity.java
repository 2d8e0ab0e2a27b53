/*
 * Shows one line item's labor description, work performed and hours charged, with a grid of its
 * photos. onCreate reads the line item ID and an editable flag from the intent extras, locks the
 * three text fields when not editable, and starts a background load of the labor row. onResume
 * rebuilds the photo grid through LineItemImages. Tapping the first tile of an editable grid
 * launches the camera, tapping another tile opens that photo full screen, and long-pressing a
 * photo offers deletion. Leaving by Back or Up writes the fields back, but only once the load has
 * finished without error and the screen is editable.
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
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import java.sql.ResultSet;

public class LaborActivity extends Activity {
    Activity activity;
    EditText LaborDescriptionEditText;
    EditText LaborPerformedEditText;
    EditText LaborHoursChargedEditText;
    String LineItemID;



    String LaborDescription = "";
    String LaborPerformed = "";
    String LaborHoursCharged = "";



    GridView ImageGridView;
    CaptureImage ImageCapture;
    Boolean IsEditable;
    /**
     * Set only by a successful FillLaborDetails. Until then the text fields may still be empty,
     * and saving them would overwrite the stored labor values with blanks.
     */
    boolean ThreadComplete = false;
    /**
     * Replaced on every FillImages call. Its lists are null until its first load completes, and
     * with IsEditable its entry 0 is the add-image tile, whose ID is "-1".
     */
    LineItemImages imgs;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_labor);
        activity = this;

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/roboto-light.ttf");
        Utilities.applyFonts(findViewById(android.R.id.content), font);

        SpannableString s = new SpannableString(this.getTitle());
        s.setSpan(new TypeFaceSpan(font), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        getActionBar().setTitle(s);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // getExtras() is used without a null check, so the starting intent must carry LineItemID
        // and IsEditable.
        Bundle bundle = getIntent().getExtras();
        LineItemID = bundle.getString("LineItemID");
        IsEditable = bundle.getBoolean("IsEditable");

        LaborDescriptionEditText = (EditText) findViewById(R.id.LaborDescriptionEditText);
        LaborPerformedEditText = (EditText) findViewById(R.id.LaborPerformedEditText);
        LaborHoursChargedEditText = (EditText) findViewById(R.id.LaborHoursChargedEditText);
        ImageGridView = (GridView) findViewById(R.id.LaborImageGridView);

        // Read-only mode blocks focus and clicks so the fields can't be edited; SaveLabor is also
        // skipped in this mode.
        if (!IsEditable) {
            LaborDescriptionEditText.setFocusable(false);
            LaborDescriptionEditText.setClickable(false);
            LaborPerformedEditText.setFocusable(false);
            LaborPerformedEditText.setClickable(false);
            LaborHoursChargedEditText.setFocusable(false);
            LaborHoursChargedEditText.setClickable(false);
        }

        ImageGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Position 0 is the add-image tile only when editable, because LineItemImages adds
                // that tile from the same flag. Read-only grids start with a real photo, so there
                // position 0 falls through and opens it.
                if (position==0 && IsEditable) {
                    ImageCapture = new CaptureImage(activity, LineItemID, CaptureImage.IMAGE_TYPE_LINEITEM);
                    // The CaptureImage is kept in a field so onActivityResult can save the photo
                    // the camera wrote.
                    startActivityForResult(ImageCapture.CreatePictureIntent(), CaptureImage.TAKE_PICTURE);
                }
                else {
                    // Opens the photo only when both lists are loaded and the same length, so one
                    // position indexes both the ID and the unique. The "-1" ID marks the add tile,
                    // which is never opened.
                    if (imgs.ImageIDs != null && imgs.ImageUniques != null && imgs.ImageIDs.size() == imgs.ImageUniques.size()    ) {
                        if (!imgs.ImageIDs.get(position).equals("-1")) {
                            Bundle bundle = new Bundle();
                            bundle.putString("ImageUnique", imgs.ImageUniques.get(position));
                            bundle.putSerializable("ImageType", ImageExpandActivity.ImageType.LineItem);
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
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int SelectedItemPosition, long rowId) {
                // Position 0 is excluded as the add tile, and in read-only mode nothing can be
                // deleted. Returning true consumes the long press so a normal click isn't also
                // fired.
                if (SelectedItemPosition>0 && IsEditable) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("Delete Image");
                    builder.setMessage("Are you sure you want to delete this image?");
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            DeleteImageTask task = new DeleteImageTask();
                            // The image ID is read when Yes is pressed, from whichever imgs is
                            // current at that moment.
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {imgs.ImageIDs.get(SelectedItemPosition), ""});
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

        // On success the task returns its second parameter as the result, so the empty string here
        // means no error.
        FillLaborDetails task = new FillLaborDetails();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"",""});
    }



    @Override
    public void onResume() {
        FillImages();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed() runs first, so the activity is already finishing when the save is
        // started.
        if (ThreadComplete && IsEditable) {
            SaveLabor();
        }
    }





    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled like Back so it also triggers the save; every item reports as handled.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }

    private void SaveLabor() {


        // Each single quote is doubled so the text stays inside its SQL string literal, e.g. can't
        // becomes can''t. The hours get the same treatment because they are formatted in as text
        // too.
        LaborDescription = LaborDescriptionEditText.getText().toString().replace("'", "''");
        LaborPerformed = LaborPerformedEditText.getText().toString().replace("'", "''");
        LaborHoursCharged = LaborHoursChargedEditText.getText().toString().replace("'", "''");

        // The resource string is a format pattern taking, in order, the line item ID, description,
        // work performed and hours.
        String insSQL = getResources().getString(R.string.sql_update_labor_details);
        insSQL = String.format(insSQL,
                LineItemID,
                LaborDescription,
                LaborPerformed,
                LaborHoursCharged);


        SQLConnection sql = new SQLConnection(activity);
        // The update is sent asynchronously; no result or error is reported back to this screen.
        sql.ExecuteAsync(insSQL);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case CaptureImage.TAKE_PICTURE:
                if (resultCode == RESULT_OK) {
                    // Save runs first and the listener is attached after it. When the helper
                    // reports the new image's unique, GuidGenerated reloads the grid. A cancelled
                    // capture saves nothing.
                    ImageCapture.Save();
                    ImageCapture.setOnGuidGeneratedListener(new GuidGenerated());
                }
        }
    }



    /**
     * Builds a new LineItemImages from this line item's image query and starts its load; the grid
     * adapter is swapped when that load finishes. Called from onResume, after a delete and after a
     * capture.
     */
    private void FillImages() {
        String selSQL = getResources().getString(R.string.sql_select_lineitem_images);
        selSQL = String.format(selSQL,LineItemID);
        imgs = new LineItemImages(this,ImageGridView, selSQL, IsEditable);
        imgs.fill();
        super.onResume();
    }



    /**
     * Deletes one line item image, given its ID as the first parameter. It looks up the image's
     * GUID, asks the remote API to delete the file when that GUID is non-empty, then deletes the
     * database row. Without a GUID row the database row is still deleted. Any exception returns
     * "Error".
     */
    private class DeleteImageTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                SQLConnection sql = new SQLConnection(activity);
                ResultSet results = sql.Fill(String.format(getResources().getString(R.string.sql_select_lineitem_image_guid), params[0]));
                if (results.next()) {
                    String ImageUnique = results.getString("GUID");

                    if (!ImageUnique.equals("")) {
                        URLExecute url = new URLExecute(activity);
                        url.Execute("https://shop-api.example/api/api.aspx?request=imagedelete&guid=" + ImageUnique);
                    }
                }

                sql.Execute(String.format(getResources().getString(R.string.sql_delete_lineitem_image), params[0]));

            } catch (Exception ex) {
                return "Error";
            }
            return "";
        }

        @Override
        protected void onPostExecute(final String result) {
            if (result.equals("Error"))
                Toast.makeText(activity, "There was a problem deleting the image.", Toast.LENGTH_LONG).show();
            // The grid is reloaded whether or not the delete succeeded.
            FillImages();
        }

    }

    class GuidGenerated implements CaptureImage.OnGuidGeneratedListener {
        @Override
        public void onGuidGenerated(String ImageUnique) {
            FillImages();
        }
    }

    /**
     * Loads the labor row into the three string fields in the background. Editable screens use the
     * current-details query and read-only screens the history query. Only the first row is used;
     * with no row the fields keep their previous values, which start empty.
     */
    private class FillLaborDetails extends AsyncTask<String, Void, String>  {
        @Override
        protected String doInBackground(String... params) {
            String ReturnVal = "";
            try {
                SQLConnection sql = new SQLConnection(activity);
                String selSQL = "";
                if (IsEditable)
                    selSQL = getResources().getString(R.string.sql_select_labor_details);
                else
                    selSQL = getResources().getString(R.string.sql_select_labor_details_history);

                selSQL = String.format(selSQL, LineItemID);
                ResultSet results = sql.Fill(selSQL);

                if (results.next()) {
                    LaborDescription = results.getString("LaborDescription");
                    LaborPerformed = results.getString("LaborPerformed");
                    LaborHoursCharged = results.getString("LaborHoursCharged");
                }



            } catch (Exception ex) { return "Error"; }

            ReturnVal = params[1];
            return ReturnVal;
        }

        @Override
        protected void onPostExecute(final String result) {
            // Runs on the UI thread, so the text views are filled here rather than in
            // doInBackground. They are set even after an error, with whatever values were loaded.
            LaborDescriptionEditText.setText(LaborDescription);
            LaborPerformedEditText.setText(LaborPerformed);
            LaborHoursChargedEditText.setText(LaborHoursCharged);


            if (result.equals("Error"))
                Toast.makeText(activity, "There was a problem getting the labor details.", Toast.LENGTH_LONG).show();
            else
                ThreadComplete = true;
        }
    }

}
