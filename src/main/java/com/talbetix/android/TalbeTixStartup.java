/*
 * Splash activity that prepares the local SQLite database and then hands control to the next
 * screen. On first run it copies a bundled database from assets and opens a loader screen. With a
 * network it runs background tasks in a chain: an upgrade-flag fetch that may show an upgrade
 * dialog, then a last-update fetch that compares the server timestamp with the stored one. When
 * they differ a download starts, and after 750 ms the next screen opens: the purchase-restore
 * screen on first launch, otherwise the main view manager. Without a network an error dialog's OK
 * button leads to the same hand-off, and the download never delays it.
 */
package com.talbetix.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.view.ContextThemeWrapper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.talbetix.android.database.DatabaseAdapter;
import com.talbetix.android.utils.ApiUrls;
import com.talbetix.payments.inapppurchase.google.RestorePurchaseInventory;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class provides the initialization object for the TalbeTix application.
 * It performs upgrade and database update checks against the server.
 * It also manages flipping from the talbetix_splash screen to the main user interface screens.
 *
 */
public class TalbeTixStartup extends BaseActivity {

    /**
     * Path of talbetix.sqlite, written on first run and replaced whole by DatabaseDownloadTask.
     */
    private File databaseFile;
    private TalbeTixApplication application;
    /**
     * Created in the hand-off runnable; its first-launch flag picks the next screen and is cleared
     * on the first pass.
     */
    private WelcomePrefs welcomePrefs;

    /**
     * Starts the activity that loads the default database
     *
     */
    private void openLoadDefaultDb() {
        // Starts the loader on top of this activity, while this activity carries on with its own
        // startup checks.
        Intent i = new Intent(getApplicationContext(), MyWinesLoadDefaultDB.class);
        startActivity(i);
    }

    /**
     * Shows the splash screen of the TalbeTix Application.
     * Handles first time start up of application by copying the bundled Sqlite Database
     * Checks for upgrades and database updates when a network is available
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.application = (TalbeTixApplication)getApplication();

        LinearLayout splashView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.talbetix_splash, null, false);
        ViewGroup.LayoutParams splashLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addContentView(splashView, splashLayoutParams);

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Reset to 0 each time this activity is created.
        editor.putInt("takeoverCheck", 0);
        editor.apply();

        String packageName = (String) this.getText(R.string.package_name);
        this.databaseFile = getDatabasePath("talbetix.sqlite");

        // Only on first run; an existing database file is left as is here.
        if(!this.databaseFile.exists()) {

            try {

                // The adapter is opened and closed before the copy, and whatever it leaves at this
                // path is then overwritten by the asset bytes.
                DatabaseAdapter adapter = new DatabaseAdapter(this);
                adapter.open();
                adapter.close();

                InputStream is = getAssets().open("talbetix.sqlite");
                BufferedInputStream bis = new BufferedInputStream(is);
                // The whole asset is read byte by byte into memory, with the buffer growing from
                // 50 bytes, before anything is written.
                ByteArrayOutputStream baos = new ByteArrayOutputStream(50);
                try {
                    int current = bis.read();

                    while (current != -1) {
                        baos.write((byte) current);
                        current = bis.read();
                    }
                } finally {
                    bis.close();
                }

                // Opening the stream truncates any existing file, so the copy replaces it
                // entirely.
                FileOutputStream fos = new FileOutputStream(this.databaseFile);
                try {
                    fos.write(baos.toByteArray());
                } finally {
                    fos.close();
                }

            } catch (IOException ioe) {
                // A copy failure is only logged, and startup carries on with the next steps.
                Log.d(this.appName, this.localName + "Error: " + ioe);
            }

            final SharedPreferences sharedPref2 = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor2 = sharedPref2.edit();
            // Stores the same default value the update check uses, so any real timestamp from the
            // server differs from it and starts a download.
            editor2.putString("lastUpdate", "0000000000000");
            editor2.apply();

            this.openLoadDefaultDb();

        }

        if(application.isNetworkAvailable()) {
            new UpgradeCheckTask().execute();
        }
        else {

            new AlertDialog.Builder(new ContextThemeWrapper(TalbeTixStartup.this, R.style.AlertDialogButton))
                    .setTitle(R.string.connection_error)
                    .setIcon(R.drawable.ic_hello_vino)
                    .setMessage(R.string.connection_error_text)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                            // After OK, the hand-off runs on the main thread after a 750 ms delay.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {

                                public void run() {

                                    welcomePrefs = new WelcomePrefs(TalbeTixStartup.this);
                                    // The flag is cleared before the restore screen opens, so the
                                    // next start goes to the view manager.
                                    if (welcomePrefs.isFirstTimeLaunch()) {
                                        welcomePrefs.setFirstTimeLaunch(false);
                                        TalbeTixStartup.this.startActivity(new Intent(TalbeTixStartup.this, RestorePurchaseInventory.class));
                                    } else {
                                        Intent intent = new Intent(TalbeTixStartup.this, TalbeTixViewManager.class);
                                        startActivityForResult(intent, 0);
                                    }

                                }
                            }, 750);

                        }
                    }).create().show();

        }
    }

    /**
     * Fetches the upgrade flag from the server to decide
     * whether to show the upgrade dialog
     *
     */
    private class UpgradeCheckTask extends AsyncTask<String, Integer, String> {

    	/**
    	 * Opens a URL to check the upgrade flag for the current release
        * @return Upgrade flag read from the server, "1" (no upgrade) on error
    	 */
        protected String fetchUpgradeFlag(String... params) {

            // Stays "1" when the fetch fails, which shows no upgrade dialog.
            String upgrade = "1";

            try {

                URL sourceUrl = new URL(ApiUrls.getVersionUrl(application));
                // getContent is cast to an InputStream; lines are joined without separators, so a
                // body of "0\n" becomes "0".
                InputStream sourceStream = (InputStream) sourceUrl.getContent();

                try {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(sourceStream));
                    StringBuilder stringBuilder = new StringBuilder();
                    String currentLine;

                    while ((currentLine = bufferedReader.readLine()) != null) {
                        stringBuilder.append(currentLine);
                    }

                    upgrade = stringBuilder.toString();
                } finally {
                    sourceStream.close();
                }

            } catch (Exception iox) {
                Log.e(appName, localName + " - IOException: " + iox);
            }

            return upgrade;

        }

        /**
        * Shows the upgrade dialog when the flag is "0"
        * Negative option does nothing
        * Then starts the last update check
        * @param result upgrade flag
        */
        protected void handleUpgradeFlag(String result) {

            try {

                // Only the exact text "0" shows the dialog; any other text, or extra spaces, skips
                // it.
                if(result.equals("0")) {

                    new AlertDialog.Builder(new ContextThemeWrapper(TalbeTixStartup.this, R.style.AlertDialogButton))
                        .setTitle(R.string.upgrade_title)
                        .setIcon(R.drawable.ic_hello_vino)
                        .setMessage(R.string.upgrade_text)
                        .setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // Opens the app's store page for this package id.
                            intent.setData(Uri.parse("market://details?id=com.talbetix.android"));
                            TalbeTixStartup.this.startActivity(intent);
                        }
                    })
                        .setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).create().show();

                }

                // Starts right away whether or not the dialog is shown, so the 750 ms hand-off
                // timer can fire while the dialog is still open.
                new LastUpdateTask().execute();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            return fetchUpgradeFlag(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handleUpgradeFlag(result);
        }
    }

    /**
     * Get the last time the database had been updated.
     *
     *
     */
    private class LastUpdateTask extends AsyncTask<String, Integer, String> {

        /**
         * Opens a URL to check the last update time of the database
         *
         * @return Server response, "0000000000000" on error
         */
        protected String fetchLastUpdate(String... params) {

            // On failure the default is returned, and applyLastUpdate then skips the comparison
            // entirely.
            String update = "0000000000000";

            try {

                URL sourceUrl = new URL(ApiUrls.getHvUpdateUrl(application));
              InputStream sourceStream = (InputStream) sourceUrl.getContent();

                try {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(sourceStream));
                    StringBuilder stringBuilder = new StringBuilder();
                    String currentLine;

                    while ((currentLine = bufferedReader.readLine()) != null) {
                        stringBuilder.append(currentLine);
                    }

                    update = stringBuilder.toString();
                } finally {
                    sourceStream.close();
                }

            } catch (Exception iox) {
                Log.e(appName, localName + " - IOException: " + iox);
            }

            return update;

        }

        /**
         * Compares last update time on server to last update time locally
         * if these times are not equal, download the database
         * Then opens the next screen after a short delay
         *
         * @param result server response
         */
        protected void applyLastUpdate(String result) {

            try {

                String lastUpdate = "0000000000000";

                // Expects a JSON array whose first object has a "lastUpdate" string, for example
                // [{"lastUpdate":"12345"}], which gives "12345".
                if((result != null) && (!result.equals("0000000000000"))) {
                    try {

                        // Parse String to JSONObject
                        JSONArray updateArray = new JSONArray(result);
                        JSONObject updateObj = updateArray.getJSONObject(0);
                        if(updateObj != null){
                            lastUpdate = updateObj.getString("lastUpdate");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(TalbeTixStartup.this);

                    // Equal values mean the local copy is current. A new install stores the
                    // default value, so it downloads as soon as the server returns a real value.
                    if (!lastUpdate.equals(sharedPref.getString("lastUpdate", "0000000000000"))) {

                        // The download runs in the background, and the hand-off below does not
                        // wait for it.
                        new DatabaseDownloadTask().execute(lastUpdate);

                    }
                }

                Handler handler = new Handler();
                // Runs after 750 ms whether or not a download was started.
                handler.postDelayed(new Runnable() {

                    public void run() {

                        welcomePrefs = new WelcomePrefs(TalbeTixStartup.this);
                        if (welcomePrefs.isFirstTimeLaunch()) {
                                welcomePrefs.setFirstTimeLaunch(false);
                                TalbeTixStartup.this.startActivity(new Intent(TalbeTixStartup.this, RestorePurchaseInventory.class));
                        } else {
                            Intent intent = new Intent(TalbeTixStartup.this, TalbeTixViewManager.class);
                            startActivityForResult(intent, 0);
                        }
                    }
                }, 750);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            return fetchLastUpdate(params);
        }

        @Override
        protected void onPostExecute(String result) {
            applyLastUpdate(result);
        }
    }


    /**
     * Downloads the database file and replaces the local copy,
     * then stores the given last update time
     *
     */
    private class DatabaseDownloadTask extends AsyncTask<String, Integer, Void> {

        private final ProgressDialog progressDialog = new ProgressDialog(TalbeTixStartup.this);

        @Override
        protected void onPreExecute() {

        }

        /**
         * Opens a URL to download the database and writes it to the database file
         */
        protected Void downloadDatabase(String... params) {

            try {

                // The whole database is buffered in memory and then written over databaseFile.
                URL url = new URL(ApiUrls.getSqliteUrl(application));
                URLConnection urlc = url.openConnection();

                InputStream inputStream = urlc.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(inputStream);
                ByteArrayOutputStream baos = new ByteArrayOutputStream(50);
                try {
                    int current = bis.read();

                    while (current != -1) {
                        baos.write((byte) current);
                        current = bis.read();
                    }
                } finally {
                    bis.close();
                }

                // Opening the stream truncates the existing database before the new bytes are
                // written.
                FileOutputStream fos = new FileOutputStream(TalbeTixStartup.this.databaseFile);
                try {
                    fos.write(baos.toByteArray());
                } finally {
                    fos.close();
                }

                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(TalbeTixStartup.this).edit();
                // The new timestamp is saved only after the write completes, so a failed download
                // keeps the old value and the next launch tries again.
                editor.putString("lastUpdate", params[0]);
                editor.apply();

            } catch (IOException iox) {
                // A network or write failure is only logged; the preference is not changed.
                Log.e(appName, localName + " - IOException: " + iox);
            }

            return null;

        }

        /**
         * Nothing to do after the download
         */
        protected void onDownloadDone(Void result) {

        }

        @Override
        protected Void doInBackground(String... params) {
            // Runs on the worker thread, with the timestamp passed from applyLastUpdate as
            // params[0].
            return downloadDatabase(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onDownloadDone(result);
        }
    }
}
