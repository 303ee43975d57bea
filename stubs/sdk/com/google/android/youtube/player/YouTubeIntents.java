// Stand-in for the YouTube Android Player API's YouTubeIntents (Google's player, not had here):
// this device has no YouTube app.
package com.google.android.youtube.player;

import android.content.Context;

public final class YouTubeIntents {

    public static boolean isYouTubeInstalled(Context context) {
        return false;
    }
}
