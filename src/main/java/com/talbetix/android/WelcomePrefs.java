/*
 * Keeps a first-launch flag in the private "android-welcome" preferences file; a flag that was
 * never written reads as true.
 */
package com.talbetix.android;

import android.content.Context;
import android.content.SharedPreferences;

class WelcomePrefs {

    private final Context context;
    private final SharedPreferences preferences;
    private final SharedPreferences.Editor editor;
    private final int flags = Context.MODE_PRIVATE;

    public WelcomePrefs(final Context c) {

        context = c;

        preferences = context.getSharedPreferences("android-welcome", flags);
        // One editor serves the object's whole life, and apply queues each write to disk
        // asynchronously instead of blocking.
        editor = preferences.edit();
    }

    public void setFirstTimeLaunch(final boolean isFirstTime) {

        editor.putBoolean("IsFirstTimeLaunch", isFirstTime);
        editor.apply();
    }

    public boolean isFirstTimeLaunch() {

        return preferences.getBoolean("IsFirstTimeLaunch", true);
    }
}
