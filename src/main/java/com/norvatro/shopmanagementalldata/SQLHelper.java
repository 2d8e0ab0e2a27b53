/*
 * Runs SQL statements off the UI thread through SQLConnection and reports back through one shared
 * listener. fill and execute each start a fresh AsyncTask on the thread pool. When the task
 * finishes, its onPostExecute calls whatever listener is set at that moment on the UI thread,
 * passing the loaded rows for fill or null for execute. Static helpers quote string values for SQL
 * text and turn a two-column ResultSet into KeyValue pairs.
 */
package com.norvatro.shopmanagementalldata;

import android.content.Context;
import android.os.AsyncTask;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;

import net.casper.data.model.CDataRowSet;

public class SQLHelper {

	Context context;
	
	public SQLHelper(Context context) {
		this.context = context;
	}
	
    public interface OnQueryCompleteListener {
        void onQueryComplete(CDataRowSet results);
    }

	/**
	 * Read when a task finishes, not when it starts, so set it before calling fill or execute.
	 */
	private OnQueryCompleteListener listener;
	
	public void fill(String SQL) {
		fillTask t = new fillTask();
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, SQL);
	}
	
	public void execute(String SQL) {
		executeTask t = new executeTask();
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, SQL);
	}
	
	private class fillTask extends AsyncTask<String, Void, Void> {

		CDataRowSet results;
		
		@Override
		protected Void doInBackground(String... params) {
			try {
				
                SQLConnection sql = new SQLConnection(context);
                // If this throws, results stays null and the listener receives null.
                results = sql.fill(params[0]);
                				
			} catch (Exception e) {
			}
			return null;
		}
		
        protected void onPostExecute(Void result) {
        	if (listener != null) {
        		listener.onQueryComplete(results);
        	}
        }
	}
	
	private class executeTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			try {
				SQLConnection sql = new SQLConnection(context);
                sql.Execute(params[0]);
				
			} catch (Exception e) {
			}
			return null;
		}
		
        protected void onPostExecute(Void result) {
        	if (listener != null) {
        		listener.onQueryComplete(null);
        	}
        }
	}
	
	public void setQueryCompleteListener(OnQueryCompleteListener lis) {
		listener = lis;
	}

	public static String param(String param) {
		// Doubles each single quote, so O'Neil becomes O''Neil for use inside a quoted SQL
		// literal.
		return param.replace("'", "''");
	}
	
	public static ArrayList<KeyValue> resultSetToKeyValueList(ResultSet results){

        ArrayList<KeyValue> keyValueList = new ArrayList<KeyValue>();
        
        try {
			ResultSetMetaData meta = results.getMetaData();

	        while(results.next()){
	
	            // Only the first two columns are read, as key and value; a row set with fewer
	            // columns throws, ends the loop and returns the pairs already added.
	            keyValueList.add(new KeyValue(results.getString(meta.getColumnName(1)),results.getString(meta.getColumnName(2))));
	        }
		} catch (Exception e) {
		}

        return keyValueList;

    }
	
}
