/*
 * Shows a login form as a full-width window, pre-filled from the "MySettings" preferences with a
 * saved user, password and brand choice. Clicking a brand radio button only swaps the logo image.
 * OK writes the three values back under the same keys and finishes with RESULT_OK; Cancel finishes
 * with RESULT_CANCELED and writes nothing. One listener class serves all four clickable views and
 * tells them apart by comparing the clicked view with the fields assigned in onCreate.
 */
package com.norvatro.shopmanagementalldata;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class ProDemandLoginActivity extends Activity {

	private Button CancelButton;
	private Button OKButton;
	private EditText UserEditText;
	private EditText PasswordEditText;
	private RadioGroup BrandRadioGroup;
	private RadioButton ProDemandRadioButton;
	private RadioButton ShopKeyProRadioButton;
	private ImageView BrandImageView;
	private Activity activity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Hide/remove the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
		// Content is set only after the no-title feature request, because the framework rejects
		// that request once content exists.
		setContentView(R.layout.activity_pro_demand_login);

        // SET SIZE
	    getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        // Apply font
        Typeface font =  Typeface.createFromAsset(getAssets(),"fonts/roboto-light.ttf");
        // Passing the root content view hands the whole inflated layout to Utilities.applyFonts in
        // one call.
        Utilities.applyFonts(findViewById(android.R.id.content), font);
       
        activity = this;
		
	    CancelButton = (Button) findViewById(R.id.CancelButton);	
	    OKButton = (Button) findViewById(R.id.OKButton);
	    UserEditText = (EditText) findViewById(R.id.UserEditText);
	    PasswordEditText = (EditText) findViewById(R.id.PasswordEditText);
	    BrandRadioGroup = (RadioGroup) findViewById(R.id.BrandRadioGroup);
	    ProDemandRadioButton = (RadioButton) findViewById(R.id.ProDemandRadioButton);
	    ShopKeyProRadioButton = (RadioButton) findViewById(R.id.ShopKeyProRadioButton);
	    BrandImageView = (ImageView) findViewById(R.id.BrandImageView);
	    
	    // Set the click callbacks for the buttons and radio buttons
	    CancelButton.setOnClickListener(new ObjectClick());	
	    // Each view gets its own ObjectClick instance, but all share one onClick that branches on
	    // view identity.
	    OKButton.setOnClickListener(new ObjectClick());
	    ProDemandRadioButton.setOnClickListener(new ObjectClick());
	    ShopKeyProRadioButton.setOnClickListener(new ObjectClick());

        // Uses the same file name and keys that the OK handler writes, so the form shows the last
        // saved values; missing keys give empty strings and the default brand.
        SharedPreferences settings = getSharedPreferences("MySettings", Context.MODE_PRIVATE);
        UserEditText.setText(settings.getString("ProDemandUser", ""));
        PasswordEditText.setText(settings.getString("ProDemandPassword", ""));
       	int Brand = settings.getInt("ProDemandBrand",ProDemandHelper.BRAND_PRODEMAND);
       	// A stored value that matches neither case leaves both radio buttons unchecked and keeps
       	// the layout's logo.
       	switch (Brand)
       	{
	       	case ProDemandHelper.BRAND_PRODEMAND:
       			ProDemandRadioButton.setChecked(true);
       			BrandImageView.setImageDrawable(getResources().getDrawable(R.drawable.prodemand));
	       		break;
	       	case ProDemandHelper.BRAND_SHOPKEYPRO:
	       		ShopKeyProRadioButton.setChecked(true);
	       		BrandImageView.setImageDrawable(getResources().getDrawable(R.drawable.shopkeypro));
	       		break;
       	}
	}

	//=============================================
    // Class 
    // Handle object click events
    //=============================================
	
    class ObjectClick implements View.OnClickListener {
        public void onClick(View v) {
            if (v == CancelButton)
            {       
            	Intent returnIntent = new Intent();
            	setResult(RESULT_CANCELED,returnIntent);     	        
            	finish();
            }
            else if (v == OKButton)
            {
            	// Starts at the default, so if neither radio button is checked the default brand
            	// is saved.
            	int Brand = ProDemandHelper.BRAND_PRODEMAND;

                // Determine which brand is selected
            	if (ShopKeyProRadioButton.isChecked())
            		Brand = ProDemandHelper.BRAND_SHOPKEYPRO;
            	else if (ProDemandRadioButton.isChecked())
            		Brand = ProDemandHelper.BRAND_PRODEMAND;
            	
                // Save data in settings
            	SharedPreferences settings = getSharedPreferences("MySettings", Context.MODE_PRIVATE);
                // commit writes synchronously, so the values are stored before finish returns
                // control to the caller.
                SharedPreferences.Editor prefEditor = settings.edit();
                prefEditor.putString("ProDemandUser", UserEditText.getText().toString());
                prefEditor.putString("ProDemandPassword", PasswordEditText.getText().toString());
                prefEditor.putInt("ProDemandBrand", Brand);
                prefEditor.commit();
                
            	Intent returnIntent = new Intent();
            	// The intent carries no extras; the entered values reach other code only through
            	// the preferences saved above.
            	setResult(RESULT_OK,returnIntent);     	        
            	finish();
            }
            else if (v == ProDemandRadioButton)
            {
    			// Only the logo changes here; the selected brand is read and stored when OK is
    			// clicked.
    			BrandImageView.setImageDrawable(getResources().getDrawable(R.drawable.prodemand));
            }
            else if (v == ShopKeyProRadioButton)
            {
       			BrandImageView.setImageDrawable(getResources().getDrawable(R.drawable.shopkeypro));
            }
        }
    }
    
	//=============================================
    // AsyncTask class 
    //=============================================
	private class LoginTask extends AsyncTask<String, Void, String> {

		/**
		 * Runs off the UI thread and returns an empty string for any arguments; the framework
		 * passes that result to onPostExecute on the UI thread.
		 */
		@Override
		protected String doInBackground(String... url) {
            return "";
		}


	    @Override
	    protected void onPostExecute(String result) {
		}
	}	

}
