/*
 * Registers the device for push messages and stores incoming pushes. On creation the service opens
 * a shared preferences file, gets a GoogleCloudMessaging instance and, on a background thread,
 * fetches the device token, posting it to the backend only when it differs from the one stored in
 * default preferences. The static storeMissedMessage can be called without a service instance: it
 * writes each entry of a push bundle into the static preferences as a numbered line, bumps a
 * missed-message counter and then shows a notification built from the bundle's title and body.
 */
package com.talbetix.amazon.sns;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.squareup.okhttp.FormEncodingBuilder;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.talbetix.android.TalbeTixApplication;
import com.talbetix.android.TalbeTixViewManager;
import com.talbetix.android.R;
import com.talbetix.android.utils.ApiUrls;
import com.talbetix.android.utils.HttpUtils;

import java.util.Iterator;

public class MessageReceivingService extends Service {

    private TalbeTixApplication app;
    /**
     * Assigned in onCreate before registerDeviceToken runs, which reads it on the background
     * thread.
     */
    private GoogleCloudMessaging tokenProvider;
    /**
     * Static so storeMissedMessage can reach it. Assigned in onCreate, or by storeMissedMessage
     * itself when a push arrives before this service was created.
     */
    private static SharedPreferences preferences;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service runs only when started.
        return null;
    }

    /**
     * Sends this device's push token to the backend server if it changed, and stores it locally.
     */
    private void registerDeviceToken() {
        // GoogleCloudMessaging.register blocks on the network, so it and the post run in
        // doInBackground rather than on the main thread.
        new AsyncTask<Object, Void, Boolean>() {
            /**
             * This method is invoked asynchronously in a background thread.
             */
            @SuppressWarnings("deprecation")
            @Override
            protected Boolean doInBackground(Object... arg0) {
                try {
                    SharedPreferences prefs = PreferenceManager
                            .getDefaultSharedPreferences(MessageReceivingService.this);
                    // The default "" makes the first run differ from any real token. For example,
                    // stored "" against fetched "abc" sends a post with "abc".
                    String oldDeviceToken = prefs.getString("devicetoken", "");
                    String newDeviceToken = tokenProvider.register(getString(R.string.sns_project_number));
                    if (!oldDeviceToken.equals(newDeviceToken)) {
                        FormEncodingBuilder parameter = new FormEncodingBuilder();
                        // A null token is posted as an empty string but stored as null below.
                        parameter.add("devicetoken", newDeviceToken != null ? newDeviceToken : "");
                        HttpUtils httpUtils = new HttpUtils();
                        httpUtils.postRequest(ApiUrls.getAwsSnsTokenUrl(app), parameter);
                    }
                    // Reached only if register and the post did not throw, so after a failure the
                    // old token stays stored and the next run compares against it again.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("devicetoken", newDeviceToken);
                    editor.commit();
                } catch (Exception e) {
                }
                // Every path that reaches here returns true, even after a swallowed exception, and
                // no onPostExecute reads the result.
                return true;
            }
        }.execute(null, null, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //Setup store
        this.app = (TalbeTixApplication) getApplication();
        preferences = getSharedPreferences(
                "PreferencesFile", Context.MODE_PRIVATE);
        // Above Gingerbread the file is reopened with MODE_MULTI_PROCESS, which makes the platform
        // re-read it when another process has written to it; older versions keep the private
        // handle from the line above.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            preferences = getSharedPreferences(
                    "PreferencesFile", Context.MODE_MULTI_PROCESS);
        }

        // Setup token provider
        tokenProvider = GoogleCloudMessaging.getInstance(getBaseContext());

        // Device Token registration
        registerDeviceToken();
    }

    /**
     * For a bundle with keys "a" and "b", writes MessageLine0 "a=…" and MessageLine1 "b=…", sets
     * LinesOfMessageCount to 2 and adds one to MissedMessageCount. The order of the lines follows
     * the bundle's key-set iteration order. Any exception is printed and swallowed, so no
     * notification appears if storing fails.
     */
    static void storeMissedMessage(Bundle bundle, Context context) {
        try {
            if (preferences == null) {
                preferences = context.getSharedPreferences("PreferencesFile", Context.MODE_MULTI_PROCESS);
            }
            SharedPreferences.Editor editor = preferences.edit();
            int i = 0;
            Iterator<String> iterator = bundle.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // Bundle.getString returns null for a value that is not a String, so such an entry
                // is stored as "key=null".
                String value = String.format("%s=%s", key, bundle.getString(key));
                editor.putString("MessageLine" + i, value);
                i++;
            }
            editor.putInt("LinesOfMessageCount", i);
            // Reads the count already saved, so each call adds exactly one to the stored total.
            editor.putInt("MissedMessageCount",
                    preferences.getInt("MissedMessageCount", 0) + 1);
            // apply updates the in-memory preferences at once and writes the file to disk
            // asynchronously.
            editor.apply();
            Intent intent = new Intent(context, TalbeTixViewManager.class);
            showNotification(intent, context, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A basic method to display a system notification in the device's top notification bar.
     */
    private static void showNotification(Intent intent, Context context, Bundle bundle) {
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        String title = "";
        String message = "";
        // A null bundle shows nothing. A missing title or body key leaves an empty string in its
        // place.
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                if (key.equals("gcm.notification.title")) {
                    title = bundle.getString("gcm.notification.title");
                }
                if (key.equals("gcm.notification.body")) {
                    message = bundle.getString("gcm.notification.body");
                }
            }
            // Request code 0 and flags 0 mean every notification reuses the same PendingIntent,
            // which opens TalbeTixViewManager.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
            notificationBuilder.setSmallIcon(R.drawable.ic_notify_hello_vino)
                               .setContentTitle(title)
                               .setContentText(message);
            notificationBuilder
                    .setContentIntent(contentIntent)
                    .setColor(context.getResources().getColor(R.color.red_text_100))
                    .setAutoCancel(true);
            // A constant notification id makes each new push replace the one already in the
            // notification bar instead of adding another.
            mNotificationManager.notify(R.string.sns_notification_number, notificationBuilder.build());
        }
    }
}
