package com.talbetix.android.appindex;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.talbetix.android.BaseActivity;
import com.talbetix.android.TalbeTixApplication;
import com.talbetix.android.TalbeTixViewManager;
import com.talbetix.android.VinoChildren;
import com.talbetix.android.database.DatabaseAdapter;

/**
 * Handles deep links into our app for a wine pairing time from Google search results.
 *
 * RECEIVE AN INTENT FROM DEEP VIEW
 *
 */

public class WinePairingAppIndex extends BaseActivity {

    // An instance of the Google API client
    private GoogleApiClient client;

    // A base URL for each indexable page
    private static final Uri baseUri = Uri.parse("http://com.talbetix.android/wine/pairing/");

    // The Schema.org "action" for an app deep link is the app-specific
    // part of the URL

    private String pairingId;
    /**
     * itemId is the raw last path segment and is used for indexing. pairingId is the hvAnswers ID
     * that segment maps to, and it is null when no answer row has that urlFragment.
     */
    private String itemId;

    private TalbeTixApplication app;

    @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        app = (TalbeTixApplication) getApplication();

        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

        // This must run before pairingId is checked below. A first launch and a later delivered
        // intent are parsed the same way.
        onNewIntent(getIntent());
        if (pairingId != null && pairingId.length() != 0) {
            // Integer.parseInt throws NumberFormatException if the stored ID is not a decimal
            // integer. The null and empty checks only cover a missing ID.
            VinoChildren.launch(this, Integer.parseInt(pairingId), null, 0);
        }else {
            // Fallback when the link maps to no answer row. The main view is started only if it is
            // not already running.
            if (!app.isActivityRunning(TalbeTixViewManager.class)) {
                Intent intent = new Intent(WinePairingAppIndex.this, TalbeTixViewManager.class);
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {

        // Get the action that triggered the intent filter for this Activity
        String action = intent.getAction();

        // Get the data attached to the Intent
        Uri intentUri = intent.getData();

        if (Intent.ACTION_VIEW.equals(action) && intentUri != null) {

            DatabaseAdapter dbAdapter = new DatabaseAdapter(this);

            this.itemId = intentUri.getLastPathSegment();

            // findIdByUrl opens and closes the database itself, so nothing needs to be released
            // here.
            this.pairingId = dbAdapter.findIdByUrl(itemId);

        }
    }

    @Override
    public void onStart() {

        super.onStart();

        // Connect to the Google Api service

        if (itemId != null) {

            // This is paired with the identical itemId test in onStop, so each start call has a
            // matching stop call.
            client.connect();

            // Notify the Google App Indexing Api that the user has started the task
            Action appIndexAction = Action.newAction(
                    "http://schema.org/ViewAction",
                    itemId,
                    baseUri.buildUpon().appendPath(itemId).build());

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
        if (itemId != null) {
            Action viewAction = Action.newAction(
                    "http://schema.org/ViewAction",
                    itemId,
                    baseUri.buildUpon().appendPath(itemId).build());
            // Notify the Google App Indexing Api that the user has stopped the task
            AppIndex.AppIndexApi.end(client, viewAction)
                    .setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            if (status.isSuccess()) {
                            }
                        }
                    });
            client.disconnect();
        }
        super.onStop();
    }
}
