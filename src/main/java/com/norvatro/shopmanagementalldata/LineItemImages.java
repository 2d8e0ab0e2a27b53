/*
 * Loads image IDs and uniques for a photo grid from a caller-supplied SQL query and shows them
 * through an ImageAdapter. fill() starts a background task that reads the rows into temporary
 * lists. Only on the UI thread are those lists swapped into ImageIDs and ImageUniques and a new
 * adapter set, so the two lists stay aligned position by position with the grid. Activities read
 * these lists in their own click handlers once a load has finished.
 */
package com.norvatro.shopmanagementalldata;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class LineItemImages {
    Context mContext;
    GridView mGrid;
    String mSQLSelect;
    /**
     * Null until a load completes with at least one entry; index i here matches index i in
     * ImageIDs and in the grid.
     */
    List< String> ImageUniques;
    List< String> ImageIDs;

    List< String> ImageUniquesTemp;
    List< String> ImageIDsTemp;

    /**
     * When true, entry 0 becomes the add-image tile, whose ID is "-1".
     */
    boolean bAddImageIcon = false;

    public LineItemImages(Context c, GridView grid, String SQLSelect, boolean AddImageIcon) {
        mContext = c;
        mGrid = grid;
        mSQLSelect = SQLSelect;
        bAddImageIcon = AddImageIcon;
    }

    public void fill() {
        FillImage f = new FillImage();
        // Runs with AsyncTask.execute, not the thread-pool executor the activities use for their
        // own tasks.
        f.execute(new String[] {"", ""});
    }



    private class FillImage extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                SQLConnection sql = new SQLConnection(mContext);
                ResultSet results = sql.Fill(mSQLSelect);
                ImageUniquesTemp = new ArrayList<String>();
                ImageIDsTemp = new ArrayList<String>();


                // load the image grid with add image option
                if (bAddImageIcon) {
                    // Added before any rows so the tile always sits at position 0.
                    ImageIDsTemp.add("-1");
                    ImageUniquesTemp.add("9415A518-D2FB-4A1A-9BAD-F45EA011E719");
                }


                while (results.next()) {
                    ImageIDsTemp.add(results.getString("ImageID"));
                    ImageUniquesTemp.add(results.getString("ImageUnique"));
                }

            } catch (Exception ex) {
                return "Error";
            }

            String ReturnVal = params[1];
            return ReturnVal;
        }

        @Override
        protected void onPostExecute(final String result) {
            if (result.equals("Error"))
                Toast.makeText(mContext, "There was a problem getting the images.", Toast.LENGTH_LONG).show();
            // An empty result leaves the previous lists and adapter in place. With the add tile
            // enabled the size is at least 1, so an empty query still shows the tile. After an
            // error, any rows read before the failure are still shown.
            if (ImageUniquesTemp != null && ImageUniquesTemp.size() > 0) {
                ImageUniques = ImageUniquesTemp;
                ImageIDs = ImageIDsTemp;
                mGrid.setAdapter(new ImageAdapter(mContext, ImageUniques.toArray(new String[ImageUniques.size()])));
            }
        }

    }


    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            if (ImageIDs != null && ImageUniques != null && ImageIDs.size() == ImageUniques.size()  ) {
                if (!ImageIDs.get(position).equals("-1")) {

                    Bundle bundle = new Bundle();
                    bundle.putString("ImageID", ImageIDs.get(position));
                    bundle.putSerializable("ImageType", ImageExpandActivity.ImageType.LineItem);
                    Intent intent = new Intent(mContext, ImageExpandActivity.class);
                    intent.putExtras(bundle);
                    mContext.startActivity(intent);
                }
            }
        }
    };

}
