/*
 * Shows the phone dialog layout and adds no behaviour of its own.
 */
package com.norvatro.shopmanagementalldata;

import android.app.Activity;
import android.os.Bundle;

public class PhoneActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_phone);
	}
	
}
