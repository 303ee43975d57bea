/*
 * Shows one web page inside the app. start puts the URL under EXTRA_URL. onCreate sets up the
 * toolbar and the WebView and installs clients that keep navigation in the view and report each
 * page start to pageStarted. It then loads the URL. Subclasses such as CartWebView launch
 * themselves with the same extra and override pageStarted to react to the URLs reached.
 */
package com.talbetix.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * In-app web page for the url extra, with JavaScript on. Links stay inside, SSL errors cancel the
 * load and JavaScript alerts are suppressed. Home, close and back leave with a fade.
 */
public class TalbeTixWebView extends BaseActivity {

    /**
     * Intent extra holding the page to load; subclasses put their URL under the same key so
     * onCreate finds it.
     */
    static final String EXTRA_URL = "url";

    public static void start(Activity from, String url) {
        from.startActivity(new Intent(from, TalbeTixWebView.class).putExtra(EXTRA_URL, url));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The fade is applied after the activity finishes, replacing the default exit animation.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
        getWindow().setBackgroundDrawable(null);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        WebView webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps every link in this WebView instead
                // of handing it to a browser.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Runs for each page start, so a subclass sees every URL the view begins to load.
                pageStarted(url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling stops any load whose certificate fails; that page stays unloaded.
                handler.cancel();
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Returning true tells the WebView the alert is handled, so no dialog appears.
                return true;
            }
        });

        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    /** Called when the page starts loading url; subclasses may react to it. */
    protected void pageStarted(String url) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, in practice the home arrow, closes the page with the same fade as back.
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        return true;
    }
}
