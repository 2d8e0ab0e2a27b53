/*
 * Runs SQL against a SQL Server database through the jTDS JDBC driver, opening a new connection on
 * each call from the host and port stored in the "MySettings" preferences. Read methods return a
 * ResultSet, a row set or a fallback value, and they log or ignore failures rather than throw.
 * ExecuteAsync and ExecuteAsyncDelayed run their statement on an AsyncTask, so the caller returns
 * at once. Each method that connects stores the connection in conn, replacing the previous one.
 */
package com.norvatro.shopmanagementalldata;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import net.casper.data.model.CDataCacheContainer;
import net.casper.data.model.CDataCacheDBAdapter;
import net.casper.data.model.CDataRowSet;

public class SQLConnection extends Application {
    final String Instance = "ALLDATASC";
    final String User = "sa";
    final String Password = "YOUR_DB_PASSWORD";
    final String Database = "ServiceCenter";
    Connection conn = null;
    Context context = null;
    
    public SQLConnection(Context c){
    	context = c;
    }
    
	private String ConnectionString() {
		SharedPreferences settings;
		// Host and port fall back to built-in defaults when the keys are unset, the port to 1433.
		settings = context.getSharedPreferences("MySettings", MODE_PRIVATE);
		String IP = settings.getString("IpAddress", "192.168.1.3");
		String Port = settings.getString("Port", "1433");
		return  "jdbc:jtds:sqlserver://" + IP + ":" + Port + "/ServiceCenter;encrypt=false;user=sa;password=YOUR_DB_PASSWORD;instance=ALLDATASC;";
    }
	
	/**
	 * Returns null on any failure, from loading the driver to running the query, after logging the
	 * SQL and the error, so callers must check for null. A call with only the SQL picks this
	 * overload, not the varargs one.
	 */
	public ResultSet Fill(String SQL){
		ResultSet results = null;
		try  
		{  
		    Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();  
		    conn = DriverManager.getConnection(ConnectionString(), User, Password);                                                                                                            
		    Statement stmt = conn.createStatement();
		    results = stmt.executeQuery(SQL);  
		} catch (Exception exceptionObject)  
		{                
			Log.v("TAG", "SQL FILL: " + SQL);
			Log.v("TAG","SQLException: " + exceptionObject.toString());
		}
	    return results;
	}
	
	// A query whose values go in as parameters (each ? in SQL); null when it fails, as Fill(SQL) answers
	public ResultSet Fill(String SQL, Object... Params){
		try {
		    return Prepare(SQL, Params).executeQuery();
		} catch (Exception exceptionObject) {
			Log.v("TAG", "SQL FILL: " + SQL);
			Log.v("TAG","SQLException: " + exceptionObject.toString());
		}
	    return null;
	}
	
	/**
	 * Binds each value to the placeholder in the same position, with JDBC counting from 1. For
	 * "where A = ? and B = ?" with values 7 and "x", 7 goes to index 1 and "x" to index 2.
	 */
	private PreparedStatement Prepare(String SQL, Object[] Params) throws Exception {
	    Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
	    conn = DriverManager.getConnection(ConnectionString(), User, Password);
	    PreparedStatement stmt = conn.prepareStatement(SQL);
	    for (int i = 0; i < Params.length; i++)
	    	stmt.setObject(i + 1, Params[i]);
	    return stmt;
	}
	
    /**
     * Runs on the calling thread and ignores every failure, so the caller cannot tell whether the
     * statement ran.
     */
    public void Execute(String SQL){
		try {
			Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
			conn = DriverManager.getConnection(ConnectionString(), User, Password);                                                                                                            
		    Statement stmt = conn.createStatement();
		    stmt.executeQuery(SQL);
		} catch (Exception e) {
		}
	}
    
    /**
     * With no Params the task runs the SQL as a plain statement; with any, it prepares the
     * statement and binds them. The thread-pool executor lets several run at once, so their order
     * is not fixed.
     */
    public void ExecuteAsync(String SQL, Object... Params){
    	ExecuteAsyncTask task = new ExecuteAsyncTask();
    	task.Params = Params;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, SQL, "");
	}
    
    public void ExecuteAsyncDelayed(String SQL){
    	ExecuteAsyncTask task = new ExecuteAsyncTask();
        // execute() queues the task on AsyncTask's serial executor, so these statements run one at
        // a time in the order they were submitted.
        task.execute(SQL, "");
	}
    
    /**
     * True only when the probe query succeeds, so a connection failure also reports false.
     */
    public boolean TableExists(String TableName){
    	boolean IsExists = false;
		try {
			Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
			conn = DriverManager.getConnection(ConnectionString(), User, Password);        
			Statement stmt = conn.createStatement();
			stmt.executeQuery("SELECT TOP 1 * FROM " + TableName);
			IsExists = true;
		} catch (Exception e) {
		}
		return IsExists;
    }
    
    /**
     * Probes the name under the dbo schema and returns defaultValue instead of false when the
     * query fails, letting the caller choose what an unreachable server means.
     */
    public boolean TableExists(String TableName, boolean defaultValue){
    	boolean IsExists = defaultValue;
		try {
			Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
			conn = DriverManager.getConnection(ConnectionString(), User, Password);        
			Statement stmt = conn.createStatement();
			stmt.executeQuery("SELECT TOP 1 * FROM dbo." + TableName);
			IsExists = true;
		} catch (Exception e) {
		}
		return IsExists;
    }
    
    public int GetVersion(){
    	// Stays 1 when the query fails or returns no row. A table with no rows still yields one
    	// row, whose NULL maximum reads as 0 through getInt.
    	int VersionNumber = 1;
		try {
			Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
			conn = DriverManager.getConnection(ConnectionString(), User, Password);
			Statement stmt = conn.createStatement();
			ResultSet results = stmt.executeQuery("SELECT TOP 1 MAX(VersionNumber) AS [VersionNumber] FROM BOT_Mobile_Version");
		    if (results.next()){
		    	VersionNumber = results.getInt("VersionNumber");
		    }
		} catch (Exception e) {
		}
		return VersionNumber;
    }
    
    /**
     * Reads the whole result into a casper cache container with autocommit on and returns all its
     * rows. On failure it prints the stack trace and returns null.
     */
    public CDataRowSet fill(String SQL) {
    	CDataRowSet results = null ;
    	try {
    		Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();  
    		conn = DriverManager.getConnection(ConnectionString(), User, Password);  
    		conn.setAutoCommit(true);      
    			
    		Statement stmt = conn.createStatement();                                                                                                           
    		ResultSet rs = stmt.executeQuery(SQL);
    		CDataCacheContainer container = CDataCacheDBAdapter.loadData(rs, null, (String[]) null, new HashMap());
    		results = container.getAll();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
		return results;
    }
    
    private class ExecuteAsyncTask extends AsyncTask<String,Void,String>  {
    	/**
    	 * Set by ExecuteAsync before the task starts; params[0] is the SQL, and the second
    	 * argument is never read.
    	 */
    	Object[] Params = new Object[0];
    	@Override
        protected String doInBackground(String... params) {
			try {
				if (Params.length > 0) {
					Prepare(params[0], Params).execute();
					return "";
				}
				Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
				conn = DriverManager.getConnection(ConnectionString(), User, Password);                                                                                                            
			    Statement stmt = conn.createStatement();
			    stmt.execute(params[0]);
			} catch (Exception e) {
				Log.v("TAG", "SQLAsync SQL: " + params[0]);
				Log.v("TAG","SQLAsync Exception: " + e.toString());
			}
			return "";
        }
    	
        @Override
        protected void onPostExecute(String result) {
        }
    }	
}
