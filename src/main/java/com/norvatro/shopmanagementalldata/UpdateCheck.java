/*
 * Checks a remote text file for the latest version number and compares it with
 * Constants.CURRENT_VERSION. A timer started by the constructor runs CheckUpdateVersionAndNotify
 * every three hours, and that task posts a notification which opens MainActivity. PerformCheck
 * runs CheckUpdateVersion instead, which goes straight to DownloadUpdate when a newer version
 * exists. DownloadUpdate shows a progress dialog and streams the APK into the app file update.apk.
 * It then lets the installer open the file only if isSignedLikeThisApp confirms the package name
 * and signer set; otherwise it deletes the file. The activity passed to the constructor and the
 * shared DownloadDialog field tie these tasks together.
 */
package com.norvatro.shopmanagementalldata;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.KeyEvent;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

public class UpdateCheck extends Activity {
	
	private Activity activity;
	/**
	 * 1000 * 60 * 60 * 3 = 10,800,000 ms, which is three hours and fits easily in an int.
	 */
	private static final int UPDATE_INTERVAL = (1000 * 60 * 60 * 3);
	
	private ProgressDialog DownloadDialog;
	
	private Handler handler;
	  private Runnable runnable = new Runnable() {
	   @Override
	   public void run() {
		   // The check is asynchronous, so the next run is scheduled right away and is not delayed
		   // by slow network responses.
		   PerformCheckAndNotify();
	       //Schedule the next check
	       handler.postDelayed(this, UPDATE_INTERVAL);
	   }
	};
	
	
	public UpdateCheck (Activity a) {
		/* first initialisation */ 
		activity = a;
		// The no-argument Handler binds to the constructing thread's Looper, so the object must be
		// created on a thread that has one, such as the main thread.
		handler = new Handler();
		// The first timed check runs three hours after construction, not immediately. PerformCheck
		// or PerformCheckAndNotify must be called to check sooner.
		handler.postDelayed(runnable, UPDATE_INTERVAL);
	 }
	
	/**
	 * Unlike the timed check, this path posts no notification and starts the download as soon as a
	 * newer version is found.
	 */
	public void PerformCheck () { 
		CheckUpdateVersion t = new CheckUpdateVersion();
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"",""});
	}
	
	public void PerformCheckAndNotify () { 
		CheckUpdateVersionAndNotify t = new CheckUpdateVersionAndNotify();
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"",""});
	}
	
	private void StartDownload() {
		DownloadUpdate DownloadAsync = new DownloadUpdate();
		// An empty params array is passed because DownloadUpdate ignores its arguments.
		DownloadAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
	}
	
	/**
	 * Returns true only when the APK parses, declares this app's package name, and carries exactly
	 * the same set of signatures as the installed app. A missing or empty signature list on either
	 * side gives false. Only NameNotFoundException is caught here, so other exceptions reach the
	 * catch in DownloadUpdate.doInBackground.
	 */
	private boolean isSignedLikeThisApp(String apkPath) {
		try {
			PackageManager pm = activity.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| !activity.getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
			if (installed.signatures == null || installed.signatures.length == 0) {
				return false;
			}
			// Comparing sets ignores order and duplicates. An archive signed by A matches an
			// install signed by A, but an archive signed by A and B does not.
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	
	public class CheckUpdateVersionAndNotify extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			
			// Defaulting to the current version means a network failure produces "no update"
			// rather than an error.
			String LatestVersion = String.valueOf(Constants.CURRENT_VERSION);
			
			try {
				URL url = new URL("https://downloads.example/updates/mobilemanager-alldata.txt");
				BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
				// An empty response makes readLine return null. Integer.parseInt(null) then throws
				// NumberFormatException, which onPostExecute catches, so the version stays
				// current.
				LatestVersion = in.readLine(); 
				in.close();
			} catch ( MalformedURLException mue) {
			} catch (IOException ioe) {
			}
			
			return LatestVersion;
		}	
		
		@Override
        protected void onPostExecute(String result) {
			int LatestVersion = Constants.CURRENT_VERSION;
			try {
				// A file containing "42" with CURRENT_VERSION 41 leads to a notification. Text
				// that is not a plain integer, such as "42 ", fails to parse and is treated as no
				// update.
				LatestVersion = Integer.parseInt(result);
			} catch (NumberFormatException nfe) {
			}
			
			// Only a strictly greater number counts, so an equal or older remote version does
			// nothing.
			if (LatestVersion > Constants.CURRENT_VERSION) {
				//Update is available
				NotificationCompat.Builder builder = new NotificationCompat.Builder(activity)
		        .setSmallIcon(R.drawable.ic_launcher)
		        .setContentTitle("Mobile Manager Pro")
		        .setContentText("Press to download a new update.");
		
				builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
				
				Intent notificationIntent = new Intent(activity, MainActivity.class);
				
				// Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent each time
				// rather than creating new ones.
				PendingIntent contentIntent = PendingIntent.getActivity(activity, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				
				builder.setContentIntent(contentIntent);
				// The notification is posted with the fixed ID 0 below, so each check that still
				// finds an update replaces the existing notification instead of adding another.
				NotificationManager nm = (NotificationManager) activity.getSystemService(activity.NOTIFICATION_SERVICE);

				//Build a notification object that you can actually send as a notification
				Notification n = builder.build();
				
				//The first argument is the ID if you want a second notification....
				nm.notify(0, n);
			}
		}	
	}
	
	
	/**
	 * Performs the same fetch and parse as CheckUpdateVersionAndNotify, but acts on a newer
	 * version by downloading at once.
	 */
	public class CheckUpdateVersion extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			
			String LatestVersion = String.valueOf(Constants.CURRENT_VERSION);
			
			try {
				URL url = new URL("https://downloads.example/updates/mobilemanager-alldata.txt");
				BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
				LatestVersion = in.readLine(); 
				in.close();
			} catch ( MalformedURLException mue) {
			} catch (IOException ioe) {
			}
			
			return LatestVersion;
		}	
		
		@Override
        protected void onPostExecute(String result) {
			int LatestVersion = Constants.CURRENT_VERSION;
			try {
				LatestVersion = Integer.parseInt(result);
			} catch (NumberFormatException nfe) {
			}
			
			if (LatestVersion > Constants.CURRENT_VERSION) {
				// This runs in onPostExecute on the UI thread, which the new task's onPreExecute
				// needs in order to build and show its dialog.
				StartDownload();
			}
		}	
	}
	
	public class DownloadUpdate extends AsyncTask<String, Integer, String> {
		
		/**
		 * The count belongs to one download task, so every new download starts again from zero
		 * presses.
		 */
		private int backPressCount = 0;
		
		@Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        //display progress dialog.
	        DownloadDialog = new ProgressDialog(activity);
	        // The bar stays indeterminate until onProgressUpdate fires, which only happens when
	        // the server reports a content length.
	        DownloadDialog.setIndeterminate(true);
	        DownloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        DownloadDialog.setTitle("Mobile Manager Pro");
	        DownloadDialog.setMessage("Downloading Update...");
	        // A null format hides the "current/max" numbers, leaving only the percentage bar.
	        DownloadDialog.setProgressNumberFormat(null);
	        // Making the dialog non-cancelable turns off normal back dismissal, which leaves the
	        // key listener below as the only way to close it.
	        DownloadDialog.setCancelable(false);
	        
	        //Only allow the dialog to be dismissed after repeated back presses
	        DownloadDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                  if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                	  backPressCount++;
                	  // The tenth back press dismisses the dialog. The task is not cancelled, so
                	  // the download and install step carry on in the background.
                	  if (backPressCount >= 10) {
                		  DownloadDialog.dismiss();
                	  }
                  } 
                  // Returning false leaves the key event unhandled, but the non-cancelable dialog
                  // still ignores it.
                  return false;
                }
            });
	        
	        DownloadDialog.show();
		}

		@Override
		protected String doInBackground(String... Ignore) {
	        try {
	        	//Local path to store the APK: the app's own files, which only the app can write and the installer can read
	            String DownloadLocation = activity.getFileStreamPath("update.apk").getAbsolutePath();

	        	URL url = new URL("https://downloads.example/updates/mobilemanager-alldata.apk");
	            
	        	HttpURLConnection connection = HttpHelper.getConnection(url);
	            
	        	connection.connect();
	            // This returns -1 when the server sends no length. In that case the loop publishes
	            // no progress and the dialog stays indeterminate.
	            int fileLength = connection.getContentLength();
	            
	            // download the file
	            InputStream input = new BufferedInputStream(url.openStream());
	            // openFileOutput writes to the same file that getFileStreamPath resolved into
	            // DownloadLocation, replacing any earlier update.apk.
	            OutputStream output = activity.openFileOutput("update.apk", Activity.MODE_WORLD_READABLE);
	            
	            byte data[] = new byte[1024];
	            long total = 0;
	            int count;
	            while ((count = input.read(data)) != -1) {
	                total += count;

	                if (fileLength > 0) {
	                	// total is a long, so total * 100 cannot overflow on large files. For
	                	// example, 5,242,880 bytes of 10,485,760 gives 50.
	                	int Percentage = (int) ((total * 100) / fileLength);
	                	publishProgress(Percentage);
	                }
	                
	                output.write(data, 0, count);
	            }

	            output.flush();
	            output.close();
	            input.close();
	            
	            //Start the update.apk after we have completed retrieving it and confirmed its signer
	            if (isSignedLikeThisApp(DownloadLocation)) {
			        Intent intent = new Intent(Intent.ACTION_VIEW);
			        // The install intent points at the finished file, and it is reached only after
			        // both streams are closed and the signer check has passed.
			        intent.setDataAndType(Uri.fromFile(new File(DownloadLocation)), "application/vnd.android.package-archive");
			        activity.startActivity(intent);
	            } else {
	            	// An APK that fails the signer check is removed instead of being left in the
	            	// app's files.
	            	new File(DownloadLocation).delete();
	            }
			
	        } catch (Exception e) {
	            // Any failure in download, write or verification ends up here. String.valueOf
	            // copes with a null message, and the user sees only the dialog closing.
	            Log.w("", String.valueOf(e.getMessage()));	
	        }
			// The result is always null, and onPostExecute does not read it.
			return null;
		}
	
	    @Override
	    protected void onProgressUpdate(Integer... progress) {
	        super.onProgressUpdate(progress);
	        //if we get here, length is known, now set indeterminate to false
	        if (DownloadDialog != null) {
		        // The first report switches the dialog to a determinate bar with a 0–100 range,
		        // matching the percentages computed in doInBackground.
		        DownloadDialog.setIndeterminate(false);
		        DownloadDialog.setMax(100);
		        DownloadDialog.setProgress(progress[0]);
	        }
	    }
	
	    @Override
	    protected void onPostExecute(String result) {
	        if (DownloadDialog != null) {
	        	// This dismisses the dialog whether the download succeeded or failed, including
	        	// after the user has already dismissed it with ten back presses.
	        	DownloadDialog.dismiss();
	        }
	    }
	}
}
