// Stand-in for the YouTube Android Player API's YouTubeInitializationResult (Google's player, not
// had here).
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SERVICE_MISSING
}
