// Stand-in for the Facebook Android SDK's FacebookSdk (sign-in/analytics service, not had here):
// only the call the app makes, which does nothing here.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    public static void sdkInitialize(Context context) {
    }
}
