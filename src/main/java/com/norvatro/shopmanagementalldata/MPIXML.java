/*
 * Builds an XML document for one inspection from two database queries, uploads it, and then shares
 * the resulting link in the way the caller chose. UploadMPI stores the share type, shows a
 * non-cancelable progress dialog and starts UploadTask on the thread pool. UploadTask's background
 * step calls ConvertMPIToXML, posts the XML, turns the server reply into a shortened link, saves
 * that link as a note and, for email, looks up the customer's address. onPostExecute then
 * dismisses the dialog and branches on ShareType. ShareType and CustomerEmailAddress are instance
 * fields written during the background step and read afterwards, so the two steps share state
 * through the object.
 */
package com.norvatro.shopmanagementalldata;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URL;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

public class MPIXML {
	
	/**
	 * onPostExecute compares these values against ShareType with equals. NOTE_ONLY matches none of
	 * its branches, so the link is only stored as a note and nothing is opened.
	 */
	public static final String MPI_SHARETYPE_CHOOSER = "0";
	public static final String MPI_SHARETYPE_MESSAGE_MANAGER = "1";
	public static final String MPI_SHARETYPE_EMAIL = "2";
	public static final String MPI_SHARETYPE_BROWSER = "3";
	public static final String MPI_SHARETYPE_TEAMCHAT = "4";
	public static final String MPI_SHARETYPE_NOTE_ONLY = "5";

	private Dialog UploadDialog;
	private String MPIID;
	private Context context;
	/**
	 * This is filled only for the email share type. If no address row is found it stays empty, and
	 * the mailto intent is built with an empty recipient.
	 */
	private String CustomerEmailAddress = "";
	private String ShareType = MPIXML.MPI_SHARETYPE_CHOOSER;
	 
	public MPIXML (Context c, String mpiid){
		context = c;
		MPIID = mpiid;
	}
	
	/**
	 * Returns an empty string if any step throws, and UploadTask treats that as failure. Each
	 * non-null, non-empty column becomes an element named after the column, holding the value
	 * passed through Utilities.FormatXML. For example, a header row with A="x" and B=null yields
	 * <header><A>x</A></header>.
	 */
	public String ConvertMPIToXML(){
		String xmlResults = "";
		String FieldName = "";
		
		try {
			
			StringBuilder sb = new StringBuilder();
			sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?><root>");
			sb.append("<header>");
			int columnCount = 0;
			SQLConnection sql = new SQLConnection(context);
			ResultSet results = sql.Fill(String.format(context.getResources().getString(R.string.sql_select_mpi_xml_header), MPIID)) ;
						
			// Only the first header row is used. If there is no row, the result is an empty
			// <header></header>.
			if (results.next()) {
				ResultSetMetaData meta = results.getMetaData();
		        columnCount = meta.getColumnCount();
		        
		        // JDBC column indexes are 1-based, so i runs from 1 to columnCount inclusive.
		        for (int i = 1; i < columnCount+1; i++ ) { 
			        FieldName = meta.getColumnName(i);
			        if (results.getString(FieldName) != null && !results.getString(FieldName).equals(""))
			        {
			        	sb.append("<" + FieldName + ">") ;
				        sb.append(Utilities.FormatXML(results.getString(FieldName)));
				        sb.append("</" + FieldName + ">") ;
			        }
		        }
			}
			
			sb.append("</header>");
			sb.append("<details>");
			
			// Every detail row becomes one detailitem. A query that returns no rows still produces
			// <details></details>.
			results = sql.Fill(String.format(context.getResources().getString(R.string.sql_select_mpi_xml_details), MPIID)) ;
			ResultSetMetaData meta = results.getMetaData();
	        columnCount = meta.getColumnCount();
	        
	        while (results.next()) {
	        	sb.append("<detailitem>");
	        	for (int i = 1; i < columnCount+1; i++ ) { 
			        FieldName = meta.getColumnName(i);
			        if (results.getString(FieldName) != null && !results.getString(FieldName).equals(""))
			        {
			        	sb.append("<" + FieldName + ">") ;
				        sb.append(Utilities.FormatXML(results.getString(FieldName)));
				        sb.append("</" + FieldName + ">") ;
			        }
	        	}
	        	sb.append("</detailitem>");
	        }
			
			sb.append("</details>");
			sb.append("</root>");
			xmlResults = sb.toString();
			
		} catch (Exception e) {
		}
		
		return xmlResults;
	}
	
	/**
	 * Must be called on the UI thread, because it shows a dialog and starts an AsyncTask.
	 */
	public void UploadMPI(String ShareType) {		
 		this.ShareType = ShareType;
		UploadDialog = new Dialog(context, R.style.AppDialogTheme);
		UploadDialog.setTitle(context.getResources().getString(R.string.app_name));
		UploadDialog.setContentView(R.layout.dialog_download);

		TextView DownloadMessage = (TextView) UploadDialog.findViewById(R.id.DescriptionTextView);
		DownloadMessage.setText("Generating Report...");
		UploadDialog.setCancelable(false);
		UploadDialog.show();
		
		UploadTask uploadTask = new UploadTask();
		// doInBackground reads neither argument; it uses the ShareType field set above.
		uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ShareType,"");
	}
	
	private class UploadTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			
			String ServerResponse = "";
			
			try
			{
				String xml = ConvertMPIToXML();
				// Empty when reading the inspection failed: nothing is uploaded and the failure is told
				if (xml.equals(""))
					return "";
				XMLUpload xUpload = new XMLUpload();
				
				// The upload reply is used as the inspection id in the share link. An empty reply
				// skips every later step and returns empty, so the failure toast is shown.
				ServerResponse = xUpload.PerformUpload(new URL("https://service.example/api/api.aspx?request=inspectionupload"), xml);
									
				if (!ServerResponse.equals("")){
					
					String ShareURL = "https://service.example/inspection.aspx?inspectionid=" + ServerResponse;
					
					UrlShortener shorturl = new UrlShortener(UrlShortener.ShortenType.BOLTON);
					// The shortened link replaces ServerResponse. If shortening returns empty, no
					// note is saved and onPostExecute reports failure.
					ServerResponse = shorturl.shorten(ShareURL);
							
					if (!ServerResponse.equals("")){
						SQLConnection sql = new SQLConnection(context);
						sql.Execute(String.format(context.getResources().getString(R.string.sql_insert_note_for_mpi), MPIID, ServerResponse)) ;
					}
					
					// The address is taken from the first matching row only.
					if (ShareType.equals(MPI_SHARETYPE_EMAIL)){
						SQLConnection sql = new SQLConnection(context) ;
						ResultSet results = sql.Fill(String.format(context.getString(R.string.sql_select_mpi_emailaddress), MPIID)) ;
						if(results.next()){
							CustomerEmailAddress = results.getString("EmailAddress") ;
						}
					}
				}
			}
			catch (Exception e){
				e.getCause();
			}
			
 			return ServerResponse;
		}

		@Override
		protected void onPostExecute(String result) {			
			UploadDialog.dismiss();
			// An empty result means the upload, the shortening or the XML build failed.
			if (!result.equals("")){
				String shareBody = result;
				
				if (ShareType.equals(MPI_SHARETYPE_CHOOSER)){
					Intent sharingIntent = new Intent(Intent.ACTION_SEND);
					sharingIntent.setType("text/plain");
					sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Your MultiPoint Inspection");
					sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
					context.startActivity(Intent.createChooser(sharingIntent, "Share via"));
				}else if (ShareType.equals(MPIXML.MPI_SHARETYPE_MESSAGE_MANAGER)){
					Bundle bundle = new Bundle();			
					bundle.putString("MPIID", MPIID);
					bundle.putString("MessageText", shareBody);
					Intent intent = new Intent(context, TextMessageActivity.class);			
					intent.putExtras(bundle);
					context.startActivity(intent);					
				}else if (ShareType.equals(MPIXML.MPI_SHARETYPE_EMAIL)){
					
					Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", CustomerEmailAddress, null));
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Your MultiPoint Inspection");
					emailIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
					context.startActivity(Intent.createChooser(emailIntent, "Send email..."));
					
				}else if (ShareType.equals(MPIXML.MPI_SHARETYPE_BROWSER)){
					
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(shareBody));
					context.startActivity(i);
					
				}else if (ShareType.equals(MPIXML.MPI_SHARETYPE_TEAMCHAT)){
					// The employee id comes from the same MySettings key that MobileUserActivity
					// writes. Single quotes in the link are doubled so it fits in a SQL string
					// literal.
					String CurrentEmployeeID = context.getSharedPreferences("MySettings", Context.MODE_PRIVATE).getString("MobileUserEmployeeID", "");
					if (!CurrentEmployeeID.equals("")){
						SQLConnection sql = new SQLConnection(context);
						sql.ExecuteAsync(String.format(context.getString(R.string.sql_insert_team_chat), CurrentEmployeeID, "NULL", shareBody.replace("'", "''")));
					}else{
						Toast.makeText(context, "You must assign a user to this device before sending a Team Chat...", Toast.LENGTH_LONG).show();
					}
				} 
			} else {
				Toast.makeText(context, "Report generation failed, please try again..", Toast.LENGTH_LONG).show();
			}		
		}
	}
	
	

}
