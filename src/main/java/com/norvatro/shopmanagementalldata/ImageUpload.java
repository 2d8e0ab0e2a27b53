package com.norvatro.shopmanagementalldata;

import android.content.Context;
import android.os.AsyncTask;

import java.net.URL;
import java.sql.ResultSet;

// Helper class for image uploading
public class ImageUpload {

	// field of context which will be used for SQL execution
	private Context context;
	// unique indentification of the record which is being linked with
	// uploaded image
	private int ItemID;
	// image type
	private int ImageType;
	// string containing encode image data
	private String ImageData;

	// On Upload Complete Listener for other activities if they need
	// information when the image has successfully been uploaded
	public void setOnUploadCompleteListener(
			OnUploadCompleteListener listener) {
		// May be set after ExecuteUpload, because it is read only in onPostExecute.
		this.listener = listener;
	}

	// image upload listener
	private OnUploadCompleteListener listener;

	public interface OnUploadCompleteListener {
		/**
		 * The guid is empty when nothing was uploaded.
		 */
		void onUploadComplete(String guid);
	}

	// private string that can be used for storing local identification number
	private String LocalID;

	// declaration of constructor which takes the context for SQL execution,
	// item (record id) which the image is being linked to, the image type and image data
	public ImageUpload(Context c, int linkingID, int Type, String Data) {
		context = c;
		ItemID = linkingID;
		ImageType = Type;
		ImageData = Data;
	}

	// initiates the upload execution
	public void ExecuteUpload() {
		// initialize upload task
		ExecuteUploadTask e = new ExecuteUploadTask();
		// execute task with empty parameters
		e.execute("", "");

	}

	// Upload execution for image
	private class ExecuteUploadTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {

			// Stays empty on any exception or when no shop phone is stored, and that empty value
			// is passed to the listener.
			String NewGuid = "";
			try {

				String ShopPhone = "";

				// DB Manager to handling the reading and writing to database
				SQLConnection sql = new SQLConnection(context);

				// Get Cursor For Shop Phone
				ResultSet results = sql.Fill(context.getResources().getString(
						R.string.sql_select_shop_phone));

				// if the cursor has a row to move to
				if (results.next())
					ShopPhone = results.getString("Phone");

				// Clean out any characters that are not valid digits
				ShopPhone = ShopPhone.replaceAll("\\D+", "");

				// If the user has already set their shop phone number in
				// settings
				if (!ShopPhone.equals("")) {

					// create xml shop phone data
					final String shopphone = "<shopphone>" + ShopPhone
							+ "</shopphone>";
					// create xml item id data
					final String itemid = "<itemid>" + String.valueOf(ItemID)
							+ "</itemid>";
					// create xml type data
					final String type = "<type>" + String.valueOf(ImageType)
							+ "</type>";
					// create xml image data
					final String image = "<image>" + ImageData + "</image>";

					// Putting it all together
					final String xmlString = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
							+ "<root>"
							+ shopphone
							+ itemid
							+ type
							+ image
							+ "</root>";

					// XMLUpload class which we can call in order to execute the
					// upload to server
					XMLUpload xupload = new XMLUpload();
					
					// Begin the upload and return the GUID
					NewGuid = xupload.PerformUpload(
							new URL("https://shopapi.example/api/api.aspx?request=imageupload"),
							xmlString);

					// if server did not throw an exception
					if (!NewGuid.equals("")) {

						// based on the image type, we will use this SQL text for 
						// updating the locally stored image data with the new guid
						String SQLText = "";

						// The case values must match UploadImageType in ImageExpandActivity.
						switch (ImageType) {

						case CaptureImage.IMAGE_TYPE_VEHICLE:
							// As for the other types, only rows still without a guid are filled: the row
							// inserted, or cleared, just before the upload.
							SQLText = "UPDATE BOT_Mobile_VehicleImage SET ImageUnique = '%1$s' WHERE ImageUnique is null AND VehicleID = %2$s";
							break;
						case CaptureImage.IMAGE_TYPE_LINEITEM:
							// Only rows still without a guid are filled, which is the row inserted
							// just before the upload.
							SQLText = "UPDATE BOT_Mobile_LineItemImage SET ImageUnique = '%1$s' WHERE ImageUnique is null AND LineItemID = %2$s";
							break;
						case CaptureImage.IMAGE_TYPE_MPIITEM:
							SQLText = "UPDATE BOT_Mobile_MPIImage SET ImageUnique = '%1$s' WHERE ImageUnique is null AND MPIDetailID = %2$s";
							break;
						default:
							break;
						}

						// if sql has text
						if (!SQLText.equals("")) {
							// format it, escaping quotes in the server's guid
							SQLText = String.format(SQLText, NewGuid.replace("'", "''"),
									String.valueOf(ItemID));
							// execute the sql on local database
							sql.Execute(SQLText);
						}

					}

				}

			} catch (Exception e) {
				// Exception is thrown if image upload was not successful
			}

			// return guid as a string
			return NewGuid;
		}

		/**
		 * Runs on the main thread, so the listener can touch views.
		 */
		@Override
		protected void onPostExecute(String result) {
			// if a listener has been attached
			if (listener != null)
				// execute its method
				listener.onUploadComplete(result);
		}

	}

}
