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
import com.talbetix.android.VarietalStyle;
import com.talbetix.android.database.DatabaseAdapter;

/**
 * Handles deep links into our app for Varietal Detail Guide entries from Google search results
 */
public class WineGuideAppIndex extends BaseActivity {
    // An instance of the Google API client
    private GoogleApiClient client;

    // A base URL for each indexable page
    private static final Uri baseUri = Uri.parse("http://com.talbetix.android/wine-guide/");

    private String guideTitle;

    // The Schema.org "action" for an app deep link is the app-specific
    // part of the URL

    private String itemId;

    private TalbeTixApplication app;

    @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        app = (TalbeTixApplication) getApplication();

        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

        // The launch intent goes through the same parsing as a later delivered intent, and it must
        // run before guideTitle is checked below.
        onNewIntent(getIntent());
        if (guideTitle != null && guideTitle.length() != 0) {
            VarietalStyle.launch(this, guideTitle);
        }else {
            // If the link matched no guide entry, the main view is opened, but only when
            // app.isActivityRunning says it is not already running.
            if (!app.isActivityRunning(TalbeTixViewManager.class)) {
                Intent intent = new Intent(WineGuideAppIndex.this, TalbeTixViewManager.class);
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
            // The list holds one JSON string per matching row, so one match gives "[{...}]", which
            // becomes "{...}" here. No match gives "[]", which becomes "", and that sends onCreate
            // to the fallback branch.
            this.guideTitle = dbAdapter.listVarietalGuideByUrl(itemId).toString().replace("[","").replace("]","").trim();
        }
    }

    @Override
    public void onStart() {

        super.onStart();

        // Connect to the Google Api service

        if (itemId != null) {

            // This block and the one in onStop share the same itemId test, so the start and stop
            // calls always come in pairs.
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
