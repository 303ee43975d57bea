/*
 * Shows the order page for the orderID passed in the intent extras in a full-screen WebView with
 * JavaScript on. A JsBridge holding this activity is registered as a JavaScript object named by
 * the app version string. Every link loads in the same WebView. Page load errors are ignored, and
 * four kinds of certificate error cancel the load. Back and any menu item close the screen with a
 * fade.
 */
package com.talbetix.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talbetix.android.utils.ApiUrls;

public class CartConfirmationWebView extends BaseActivity {

    private WebView webView;
    private TalbeTixApplication app;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed, which finishes the activity, so the fade replaces the
        // default exit animation.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @SuppressLint("JavascriptInterface")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
        this.getWindow().setBackgroundDrawable(null);

        app = (TalbeTixApplication) getApplication();

        Intent i = getIntent();
        Bundle b = i.getExtras();
        // The launching intent must carry extras with "orderID"; without extras, getExtras returns
        // null and this line throws.
        String orderID = b.getString("orderID");
        String orderUrl = ApiUrls.getOrderUrl(app, orderID);
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        
        // The theme may provide no action bar, so the up arrow is enabled only when one exists.
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        webView = (WebView) findViewById(R.id.webview);

        // Enable Javascript
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        // Give permission to JavaScript to access Java code here
        webView.addJavascriptInterface(new JsBridge(
                this), app.getAppVersion());

        //Load the url
        webView.loadUrl(orderUrl);

        /* Override webView client to open links inside app */
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // open links always inside app
                view.loadUrl(url);
                // Returning true after loading the URL ourselves stops the system from handing the
                // link to another app.
                return true;
            }

            // Left empty, so load errors are neither reported to the user nor retried.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }

            // override this method to handle SSLErrors
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                int primaryError = error.getPrimaryError();
                // Not-yet-valid, expired, mismatched-host and untrusted certificates each cancel
                // the load. There is no default case, so any other primary error code gets no call
                // to the handler here.
                switch (primaryError) {
                    // certificate not yet valid
                    case SslError.SSL_NOTYETVALID:
                        handler.cancel();
                        break;
                    // expired certificate
                    case SslError.SSL_EXPIRED:
                        handler.cancel();
                        break;
                    // hostname mismatched
                    case SslError.SSL_IDMISMATCH:
                        handler.cancel();
                        break;
                    // untrusted certificate
                    case SslError.SSL_UNTRUSTED:
                        handler.cancel();
                        break;
                }
            }

        });

        /* Suppress JavaScript alert dialogs */
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Returning true marks the alert as handled, so no dialog appears; confirming it
                // lets the page's script go on.
                result.confirm();
                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Runs for every menu item, including the home/up arrow, closing the screen with the same
        // fade as back.
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        return true;
    }

    /* An instance of this class will be registered as a JavaScript interface */
    public class JsBridge {

        /**
         * The activity passed in when the bridge is registered in onCreate.
         */
        final Context context;

        JsBridge(Context context) {
            this.context = context;
        }
    }
}
