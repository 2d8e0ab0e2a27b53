/*
 * Checks whether this device's shop is licensed. A background task reads the shop phone from the
 * database, keeps only its digits, and sends it with the device ID to a remote license check over
 * HTTP GET. Only a reply of exactly "False" marks the license invalid. In that case a dialog that
 * can't be cancelled is shown, and its OK button ends the process.
 */
package com.norvatro.shopmanagementalldata;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import java.sql.ResultSet;

public class LicenseCheck extends Application {
    Context context = null;
    String ShopPhone = "";
    /**
     * Starts as valid, so a failed lookup or network error leaves the app usable.
     */
    Boolean IsLicenseValid = true;

    public LicenseCheck(Context c) {
        context = c;
    }


    public void PerformCheck()
    {
        PerformCheckTask t = new PerformCheckTask();
        t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {"", ""});
    }


    private class PerformCheckTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            try {
                SQLConnection sql = new SQLConnection(context);

                ResultSet results = sql.Fill(context.getResources().getString(R.string.sql_select_shop_phone));
                if (results.next()) {
                    ShopPhone = results.getString("Phone");
                }
                // Strips every non-digit, e.g. "(555) 123-4567" becomes "5551234567". With no
                // phone row the value stays empty.
                ShopPhone = ShopPhone.replaceAll("\\D+","");

                String PostData = "";
                PostData = HttpHelper.HttpGet(String.format("https://license-check.example/bot/web/app/mobilecheck.asp?shopphone=%1$s&id=%2$s&version=%3$s" , ShopPhone, Utilities.getDeviceID(context, true), String.valueOf(37) ), "");
                if (PostData.equals("False"))
                    IsLicenseValid = false;


            } catch (Exception ex) {
                // Errors are swallowed, and IsLicenseValid keeps its current value.
                Log.d("","");
            }
            return IsLicenseValid;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            if (!IsLicenseValid) {
                // An AlertDialog needs a context that can show windows, such as an activity, at
                // the time this runs.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("License not found.. please call support to reactivate.")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Kills this process, with System.exit following as a second stop.
                                android.os.Process.killProcess(android.os.Process.myPid());
                                System.exit(1);
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }





}
