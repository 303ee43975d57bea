// Stand-in for the old AppsFlyer SDK's AppsFlyerLib (install/event tracking service, not had
// here): an event is only written to the Android log.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

public class AppsFlyerLib {

    public static void sendTrackingWithEvent(Context context, String eventName, String eventValue) {
        Log.i("AppsFlyer", eventName + " " + eventValue);
    }
}
