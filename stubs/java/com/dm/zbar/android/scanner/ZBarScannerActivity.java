// Stand-in for the ZBar barcode scanner activity com.dm.zbar.android.scanner.ZBarScannerActivity
// (a camera scanner, not on a package registry): the text a scan would read is typed in an
// EditText, and OK returns it as the extra SCAN_RESULT with RESULT_OK (back cancels).
package com.dm.zbar.android.scanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class ZBarScannerActivity extends Activity {

	private EditText ScanEditText;
	private Button OkButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		ScanEditText = new EditText(this);
		ScanEditText.setHint("Barcode text");
		layout.addView(ScanEditText, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		OkButton = new Button(this);
		OkButton.setText("OK");
		OkButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("SCAN_RESULT", ScanEditText.getText().toString());
				setResult(RESULT_OK, data);
				finish();
			}
		});
		layout.addView(OkButton, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		setContentView(layout);
	}
}
