/*
 * Shows and manages the photos attached to one MPI detail, identified by MPIDetailID in the intent
 * extras. The grid is rebuilt through LineItemImages on every resume and after each capture or
 * delete. Tapping the first tile takes a new photo, tapping another opens it full screen, and
 * long-pressing offers deletion. With ImageCaptureOnCreate set, the camera starts at once. On Back
 * the photo count and detail ID are returned to the caller as the activity result.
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
import android.widget.GridView;
import android.widget.Toast;

import java.sql.ResultSet;

public class MPIImageActivity extends Activity {
    Activity activity;

    GridView ImageGridView;
    CaptureImage ImageCapture;
    String MPIDetailID;
    /**
     * Never changed here, so the add-image tile and deletion are always offered.
     */
    boolean IsEditable = true;
    /**
     * When the caller sets this, the camera is launched at the end of onCreate without waiting for
     * a tap.
     */
    boolean ImageCaptureOnCreate = false;
    /**
     * Must be loaded before any setTitle call, because the overridden setTitle applies it.
     */
    private Typeface font;

    LineItemImages imgs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mpi_image);

        activity = this;

        font = Typeface.createFromAsset(getAssets(), "fonts/roboto-light.ttf");
        Utilities.applyFonts(findViewById(android.R.id.content), font);

        // Goes through the overridden setTitle so the activity's own title gets the font; the
        // bundle's Title replaces it just below.
        setTitle(getTitle());

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        ImageGridView = (GridView) findViewById(R.id.MPIImageGridView);

        Bundle bundle = getIntent().getExtras();
        MPIDetailID = bundle.getString("MPIDetailID");
        ImageCaptureOnCreate = bundle.getBoolean("ImageCaptureOnCreate");

        setTitle(bundle.getString("Title"));

        ImageGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Position 0 is the add tile because IsEditable is passed to LineItemImages as its
                // add-icon flag.
                if (position==0 && IsEditable) {
                    ImageCapture = new CaptureImage(activity, MPIDetailID, CaptureImage.IMAGE_TYPE_MPIITEM);
                    startActivityForResult(ImageCapture.CreatePictureIntent(), CaptureImage.TAKE_PICTURE);
                }
                else {
                    // Opens the full-screen view by image unique plus this detail ID. The
                    // equal-size check keeps the position valid in both lists.
                    if (imgs.ImageIDs != null && imgs.ImageUniques != null && imgs.ImageIDs.size() == imgs.ImageUniques.size()    ) {
                        if (!imgs.ImageIDs.get(position).equals("-1")) {
                            Bundle bundle = new Bundle();
                            bundle.putString("ImageUnique", imgs.ImageUniques.get(position));
                            bundle.putString("ID",MPIDetailID);
                            bundle.putSerializable("ImageType", ImageExpandActivity.ImageType.MPI);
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
                // Every tile after the add tile can be deleted. Returning true stops the long
                // press from also firing a click.
                if (SelectedItemPosition>0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("Delete Image");
                    builder.setMessage("Are you sure you want to delete this image?");
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            DeleteImageTask task = new DeleteImageTask();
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

        // The CaptureImage is stored before launching so onActivityResult can save the result.
        if (ImageCaptureOnCreate) {
            ImageCapture = new CaptureImage(activity, MPIDetailID, CaptureImage.IMAGE_TYPE_MPIITEM);
            startActivityForResult(ImageCapture.CreatePictureIntent(), CaptureImage.TAKE_PICTURE);

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }

    @Override
    public void onResume() {
        // Reloading here covers the first display as well as every return from the camera or the
        // full-screen view.
        FillImages();
        super.onResume();
    }

    private void FillImages() {
        String selSQL = getResources().getString(R.string.sql_select_mpi_images);
        selSQL = String.format(selSQL,MPIDetailID);
        // A new LineItemImages replaces the old one each time. Until its load finishes its lists
        // are null, so taps on tiles other than the first do nothing.
        imgs = new LineItemImages(this,ImageGridView, selSQL, IsEditable);
        imgs.fill();
    }


    @Override
    public void onBackPressed() {
        // "?" is sent when the images haven't loaded. Otherwise the add tile is subtracted, e.g.
        // the tile plus 3 photos gives a list of 4 and a count of "3".
        String ImageCount = "?";
        if (imgs != null && imgs.ImageIDs != null && imgs.ImageIDs.size() == imgs.ImageUniques.size()) {
            ImageCount = String.valueOf(imgs.ImageIDs.size()-1);
        }

        Intent returnIntent = new Intent();
        returnIntent.putExtra("ImageCount",ImageCount);
        returnIntent.putExtra("MPIDetailID",MPIDetailID);
        // The result is set before super.onBackPressed() finishes the activity, so the caller
        // receives it.
        setResult(RESULT_OK, returnIntent);
        super.onBackPressed();
    }

    /**
     * Every title set on this activity is shown in the action bar in the loaded font.
     */
    @Override
    public void setTitle(CharSequence title) {
        SpannableString s = new SpannableString(title);
        s.setSpan(new TypeFaceSpan(font), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        getActionBar().setTitle(s);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case CaptureImage.TAKE_PICTURE:
                if (resultCode == RESULT_OK) {
                    // A screen made again while the camera was in front has no capture helper yet; the
                    // camera wrote to the same file, which CreatePictureIntent names again
                    if (ImageCapture == null) {
                        ImageCapture = new CaptureImage(activity, MPIDetailID, CaptureImage.IMAGE_TYPE_MPIITEM);
                        ImageCapture.CreatePictureIntent();
                    }
                    // Save runs, then the listener is attached; when the new image's unique is
                    // reported, the grid reloads.
                    ImageCapture.Save();
                    ImageCapture.setOnGuidGeneratedListener(new GuidGenerated());
                }
        }
    }

    class GuidGenerated implements CaptureImage.OnGuidGeneratedListener {
        @Override
        public void onGuidGenerated(String ImageUnique) {
            FillImages();
        }
    }

    /**
     * Same steps as the line item delete, using the MPI image queries: look up the GUID, ask the
     * remote API to delete it when non-empty, then delete the row. Here null, not "Error", signals
     * failure.
     */
    private class DeleteImageTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                SQLConnection sql = new SQLConnection(activity);
                ResultSet results = sql.Fill(String.format(getResources().getString(R.string.sql_select_mpi_image_guid), params[0]));
                if (results.next()) {
                    String ImageUnique = results.getString("GUID");

                    if (!ImageUnique.equals("")) {
                        URLExecute url = new URLExecute(activity);
                        url.Execute("https://shop-api.example/api/api.aspx?request=imagedelete&guid=" + ImageUnique);
                    }
                }

                sql.Execute(String.format(getResources().getString(R.string.sql_delete_mpi_image), params[0]));

            } catch (Exception ex) {
                return null;
            }
            return "";
        }

        @Override
        protected void onPostExecute(final String result) {
            if (result == null)
                Toast.makeText(activity, "There was a problem deleting the image.", Toast.LENGTH_LONG).show();
            // The grid reloads after every delete attempt, whether or not it succeeded.
            FillImages();
        }

    }

}
