package com.talbetix.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Cart and pending orders page. When the page moves to a URL with an orderID query parameter
 * (the order is placed), CartConfirmationWebView shows that order in its place.
 */
public class CartWebView extends TalbeTixWebView {

    public static void start(Activity from, String url) {
        from.startActivity(new Intent(from, CartWebView.class).putExtra(EXTRA_URL, url));
    }

    @Override
    protected void pageStarted(String url) {
        Uri uri = Uri.parse(url);
        String orderID = uri.isHierarchical() ? uri.getQueryParameter("orderID") : null;
        if (orderID != null && orderID.length() > 0) {
            startActivity(new Intent(this, CartConfirmationWebView.class).putExtra("orderID", orderID));
            finish();
        }
    }
}
