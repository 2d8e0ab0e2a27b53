/*
 * Shows one web page passed in by the starting intent. It reads a URL and a cookie string from the
 * extras, registers the cookie with the shared CookieManager for that URL, and loads the page in a
 * zoomable WebView. The window has no title bar, spans the screen width and wraps its content
 * height, and the cancel button behaves like Back.
 */
package com.norvatro.shopmanagementalldata;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;

public class WebViewActivity extends Activity {

    private Activity activity;
    private Typeface font;
    private String urlString = "";
    private String cookie = "";

    private Button CancelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_webview);

        // Applied after the content is set, so the window fills the width but only wraps its
        // content height.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        font = Typeface.createFromAsset(getAssets(), "fonts/roboto-light.ttf");
        Utilities.applyFonts(findViewById(android.R.id.content), font);

        activity = this;

        CookieManager cm = CookieManager.getInstance();

        // Button events

        CancelButton = (Button) this.findViewById(R.id.CancelButton);
        CancelButton.setOnClickListener(new ButtonClick());

        // Get Data passed into Activity

        Bundle bundle = getIntent().getExtras();
        // Callers must supply both the "URL" and "Cookie" extras.
        urlString = bundle.getString("URL");
        cookie = bundle.getString("Cookie");

        // Set before loadUrl so the first request to that URL carries the cookie.
        cm.setCookie(urlString, cookie);

        // Load Web Page

        WebView web = (WebView) findViewById(R.id.MainWebView);
        web.getSettings().setBuiltInZoomControls(true);
        // Opens at 120 percent scale; the built-in zoom controls let the user change it.
        web.setInitialScale(120);
        web.loadUrl(urlString);

    }

    @Override
    public void setTitle(CharSequence title) {
        SpannableString s = new SpannableString(title);
        // Applies the Roboto Light face loaded in onCreate to the whole action bar title.
        s.setSpan(new TypeFaceSpan(font), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        getActionBar().setTitle(s);
    }

    class ButtonClick implements View.OnClickListener {

        public void onClick(View v) {
            if (v == CancelButton) {
                onBackPressed();
            }
        }
    }
}
