// Stand-in for an unidentified screen/event logger SDK, kept under the name the sources call
// (com.c.a.a_2.a(String)). It writes the screen name to the Android log.
package com.c.a;

import android.util.Log;

public class a_2 {

    public static void a(String screen) {
        Log.i("ScreenLog", screen);
    }
}
