package com.norvatro.shopmanagementalldata;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.sql.ResultSet;
import java.util.Locale;

public class Utilities {

	// A VIN is 17 characters; I, O and Q are never used
	private static final String VIN_PATTERN = "[A-HJ-NPR-Z0-9]{17}";

	// Sets the font on every TextView (buttons, edit texts, check boxes) under the view
	public static void applyFonts(final View v, Typeface fontToSet) {
		try {
			if (v instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) v;
				for (int i = 0; i < vg.getChildCount(); i++) {
					applyFonts(vg.getChildAt(i), fontToSet);
				}
			} else if (v instanceof TextView) {
				((TextView) v).setTypeface(fontToSet);
			}
		} catch (Exception e) {
		}
	}

	// True for whole numbers only (odometers, ports, employee IDs)
	public static boolean isNumeric(String str) {
		return str != null && str.matches("\\d+");
	}

	// Returns the VIN a scanned barcode holds, or "" when it holds none.
	// VIN barcodes often carry one extra character in front of the VIN (an 'I' for imported vehicles).
	public static String ValidateVIN(String VIN) {
		if (VIN == null)
			return "";

		String vin = VIN.trim().toUpperCase(Locale.US);
		if (vin.length() == 18)
			vin = vin.substring(1);

		if (vin.matches(VIN_PATTERN))
			return vin;

		return "";
	}

	// Escapes a value for use as XML element text
	public static String FormatXML(String value) {
		if (value == null)
			return "";

		return value.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	// The device's Wi-Fi IPv4 address, e.g. "192.168.1.20"; with SubnetOnly its first three parts,
	// e.g. "192.168.1." ; "" when the device has no address
	public static String GetIPAddress(Context context, boolean SubnetOnly) {
		try {
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			int ip = wifi.getConnectionInfo().getIpAddress();
			if (ip == 0)
				return "";

			String subnet = (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + ".";
			if (SubnetOnly)
				return subnet;

			return subnet + ((ip >> 24) & 0xff);
		} catch (Exception e) {
			return "";
		}
	}

	// The device's Wi-Fi MAC address, e.g. "02:00:00:00:00:00" ("020000000000" with RemoveColons)
	public static String GetMacAddress(Context context, boolean RemoveColons) {
		try {
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			String mac = wifi.getConnectionInfo().getMacAddress();
			if (mac == null)
				return "";

			if (RemoveColons)
				mac = mac.replace(":", "");

			return mac;
		} catch (Exception e) {
			return "";
		}
	}

	// The shop phone number from the database, digits only; "" when none is stored
	public static String GetShopPhone(Context context) {
		String ShopPhone = "";
		try {
			SQLConnection sql = new SQLConnection(context);
			ResultSet results = sql.Fill(context.getResources().getString(R.string.sql_select_shop_phone));
			if (results.next())
				ShopPhone = results.getString("Phone");

			if (ShopPhone == null)
				ShopPhone = "";

			ShopPhone = ShopPhone.replaceAll("\\D+", "");
		} catch (Exception e) {
			ShopPhone = "";
		}
		return ShopPhone;
	}

	// The device's Android ID; with UseMacWhenMissing the Wi-Fi MAC address (without colons)
	// stands in when the device has no Android ID
	public static String getDeviceID(Context context, boolean UseMacWhenMissing) {
		String DeviceID = "";
		try {
			DeviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
		}

		if (DeviceID == null)
			DeviceID = "";

		if (DeviceID.equals("") && UseMacWhenMissing)
			DeviceID = GetMacAddress(context, true);

		return DeviceID;
	}

	// Shows the change log in a dialog
	public static void DisplayChangeLog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Change Log")
				.setMessage(context.getResources().getString(R.string.change_log))
				.setPositiveButton("OK", null);
		AlertDialog alert = builder.create();
		alert.show();
	}
}
