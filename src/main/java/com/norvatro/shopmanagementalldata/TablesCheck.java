/*
 * Brings the mobile database schema up to date in the background and then prompts for the device
 * user. PerformCheck starts CheckAsyncTask. Its doInBackground creates each of seven tables only
 * if that table is missing, then reads the stored version once and runs every numbered update
 * above it in ascending order. onPostExecute calls MobileUser.PromptForUser(true) only after all
 * of that work has finished.
 */
package com.norvatro.shopmanagementalldata;

import android.content.Context;
import android.os.AsyncTask;

public class TablesCheck 
{
	Context context;
	
	public TablesCheck( Context c )
	{
		context = c;
	}
	
	public void PerformCheck( )
	{	
		CheckAsyncTask at = 
				new CheckAsyncTask(  ); 
		
		// The task never reads the two empty-string parameters.
		at.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "", "" } );		
	}

	private class CheckAsyncTask extends AsyncTask<String, Void, String> 
	{     
	    @Override
	    protected String doInBackground( String... params ) 
		{	    	
			SQLConnection sql = new SQLConnection( context );
			
			if ( !sql.TableExists( "BOT_Mobile_MPI_Header" ) )
			{
				sql.Execute( context.getResources( ).getString( R.string.sql_create_mpi_header ) );
			}
			
			if ( !sql.TableExists( "BOT_Mobile_MPI_Detail" ) )
			{
				sql.Execute( context.getResources( ).getString( R.string.sql_create_mpi_detail ) );
			}
			
			if ( !sql.TableExists( "BOT_Mobile_MPIImage" ) )
			{
				sql.Execute( context.getResources( ).getString( R.string.sql_create_mpi_image ) );
			}
			
			if ( !sql.TableExists( "BOT_Mobile_Version" ) )
			{
				sql.Execute( context.getResources( ).getString( R.string.sql_create_mobile_version ) );
			}
			
			if ( !sql.TableExists( "BOT_Mobile_SignatureImage" ) )
			{
				sql.Execute( context.getResources( ).getString( R.string.sql_create_signature_image ) );
			}
			
			if ( !sql.TableExists( "BOT_Mobile_TeamChat" ) )
			{
				sql.Execute( context.getResources( ).getString( R.string.sql_create_team_chat ) );
			}
			
			if ( !sql.TableExists( "BOT_Mobile_TechWorksheet" ) )
			{
				sql.Execute( context.getResources( ).getString( R.string.sql_create_tech_worksheet ) );
			}

			
			//CheckVersion
			int CurrentVersion = sql.GetVersion( );
			
			// The version is read once, after the missing tables exist, so every update numbered
			// above it runs in this single pass; a stored version of 4 runs updates 5 and 6, and
			// version 6 or higher runs none.
			if ( CurrentVersion < 2 )
			{
				sql.Execute( context.getResources( ).getString( R.string.sql_update_version_2 ) );
			}
			
			if ( CurrentVersion < 3 )
			{
				sql.Execute( context.getResources( ).getString( R.string.sql_update_version_3 ) );
			}
			
			if ( CurrentVersion < 4 )
			{
				sql.Execute( context.getResources( ).getString( R.string.sql_update_version_4 ) );
			}
			
			if ( CurrentVersion < 5 )
			{
				sql.Execute( context.getResources( ).getString( R.string.sql_update_version_5 ) );
			}
			
			if ( CurrentVersion < 6 )
			{
				sql.Execute( context.getResources( ).getString( R.string.sql_update_version_6 ) );
			}
			
	    	return "";
	    }
	    
	    @Override
	    protected void onPostExecute( String result )
	    {
	    	// Runs on the UI thread after every table and update step, so the user prompt never
	    	// appears before the schema work is done.
	    	new MobileUser( context ).PromptForUser( true );
	    }
	}
}
