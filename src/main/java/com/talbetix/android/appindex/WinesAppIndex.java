/*
 * Handles view intents whose data URI carries a wine search term, and turns the last path segment
 * into a search string. If the path contains "notes", a background task posts the term to a
 * server, and a "brand" in the JSON reply opens the wine detail screen. Otherwise the term opens
 * the scan search screen at once. onCreate passes the launching intent through onNewIntent before
 * the first onStart, so searchTerm is already set when onStart reports a view action to the App
 * Indexing API. onStop ends that action before it disconnects the client.
 */
package com.talbetix.android.appindex;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.squareup.okhttp.FormEncodingBuilder;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.talbetix.android.BaseActivity;
import com.talbetix.android.TalbeTixApplication;
import com.talbetix.android.TalbeTixViewManager;
import com.talbetix.android.ScanSearch;
import com.talbetix.android.WineDetail;
import com.talbetix.android.utils.ApiUrls;
import com.talbetix.android.utils.HttpUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class WinesAppIndex extends BaseActivity {
    // An instance of the Google API client
    private GoogleApiClient client;

    // A base URL for each indexable page
    private static final Uri baseUri = Uri.parse("http://com.talbetix.android/wines/");

    // The Schema.org "action" for an app deep link is the app-specific
    // part of the URL

    private TalbeTixApplication app;
    /**
     * Holds the cleaned term. It stays null until a view intent with data arrives, and while it is
     * null onStart and onStop skip the API client entirely.
     */
    private String searchTerm;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        app = (TalbeTixApplication) getApplication();
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {

        // Get the action that triggered the intent filter for this Activity
        String action = intent.getAction();

        // Get the data attached to the Intent
        Uri rawUri = intent.getData();

        // Any other action, or a view intent without data, leaves searchTerm as it was and
        // launches nothing.
        if (Intent.ACTION_VIEW.equals(action) && rawUri != null) {
            String path = rawUri.getPath();
            this.searchTerm = rawUri.getLastPathSegment();
            // Removes each non-overlapping pair of digits from left to right, so "cabernet2014"
            // becomes "cabernet" and "merlot123" becomes "merlot3".
            searchTerm = searchTerm.replaceAll("[0-9][0-9]", ""); //strip out two-digit numbers
            // Plus signs in the path segment become spaces, so "pinot+noir" is searched and
            // indexed as "pinot noir".
            searchTerm = searchTerm.replaceAll("[+]"," "); //replace + with spaces
                if (searchTerm != null && searchTerm.length() > 0) {
                    // The test runs on the whole path in lower case, so "/Wines/Notes/x" also
                    // takes the brand lookup branch, but the term itself keeps its case.
                    if (path.toLowerCase().contains("notes")) {
                        BrandLookupTask brandRequest = new BrandLookupTask();
                        // The three arguments reach requestBrand in this order: the scan URL, the
                        // token posted as "ud" and the location text posted as "geo".
                        brandRequest.execute(ApiUrls.getScanUrl(app, searchTerm), app.getBridgeToken(), app.getLocationText());
                    }else {
                        ScanSearch.launch(WinesAppIndex.this, searchTerm);
                    }
                }
            }
        }

    @Override
    public void onStart() {

        super.onStart();

        // Connect to the Google Api service
        if (searchTerm != null) {

            client.connect();

            // Notify the Google App Indexing Api that the user has started the task
            Action appIndexAction = Action.newAction(
                    "http://schema.org/ViewAction",
                    searchTerm,
                    baseUri.buildUpon().appendPath(searchTerm).build());

            // The title is the term, and the URI is the base with the term appended as one encoded
            // segment, so "pinot noir" is appended as "pinot%20noir".
            AppIndex.AppIndexApi.start(client, appIndexAction)
                    .setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            if (status.isSuccess()) {
                            }
                        }
                    });
        }
    }

    @Override
    public void onStop() {
        if (searchTerm != null) {

            Action viewAction = Action.newAction(
                    "http://schema.org/ViewAction",
                    searchTerm,
                    baseUri.buildUpon().appendPath(searchTerm).build());

            // Notify the Google App Indexing Api that the user has stopped the task
            AppIndex.AppIndexApi.end(client, viewAction)
                    .setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            if (status.isSuccess()) {
                            }
                        }
                    });
            // The client is disconnected only after the end call has been issued on it.
            client.disconnect();
        }
        super.onStop();
    }

    /***
     * Async task to look up a brand name for the search term
     *
     */
    private class BrandLookupTask extends AsyncTask<String,Integer,String> {
        /**
         * Runs on the background thread through doInBackground. It posts "ud" and "geo" as form
         * fields and returns what HttpUtils.postRequest gives back, or null if the request throws
         * IOException. A null location is sent as an empty "geo".
         */
        protected String requestBrand(String... urls) {
            String url = urls[0];
            String ud = urls[1];
            String geo = urls[2];
            String objectResult = null;
            try {
                FormEncodingBuilder requestBody = new FormEncodingBuilder();
                requestBody.add("ud", ud);
                requestBody.add("geo", geo != null ? geo : "");
                objectResult = new HttpUtils().postRequest(url, requestBody);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return objectResult;
        }
        /**
         * Runs on the main thread through onPostExecute. A JSON object with "brand" opens the
         * detail screen for that brand, and a valid object without it does nothing. A null or
         * empty reply, or text that is not a JSON object, opens TalbeTixViewManager, but only if
         * that activity is not already running.
         */
        protected void handleResult(String result) {
            if (result != null && result.length() != 0) {
                try {
                    JSONObject returnBrand = new JSONObject(result);
                    if (returnBrand.has("brand") ) {
                        String scanSearchTerm = returnBrand.getString("brand");
                        WineDetail.start(WinesAppIndex.this, true, 21, null, null, scanSearchTerm);
                    }
                }catch (JSONException e) {
                    if (!app.isActivityRunning(TalbeTixViewManager.class)) {
                        Intent intent = new Intent(WinesAppIndex.this, TalbeTixViewManager.class);
                        startActivity(intent);
                    }
                }
            } else if (!app.isActivityRunning(TalbeTixViewManager.class)) {
                Intent intent = new Intent(WinesAppIndex.this, TalbeTixViewManager.class);
                startActivity(intent);
            }
        }
        @Override
        protected String doInBackground(String... urls) {
            return requestBrand(urls);
        }
        @Override
        protected void onPostExecute(String objectResult) {
            handleResult(objectResult);
        }
    }
}
