/*
 * Embeds a YouTube player. newInstance stores the url argument and starts initialization at once.
 * On success the player is kept and given the default style, and unless it was restored, it is
 * cued at the start with that argument as the video id.
 */
package com.talbetix.android;

import android.os.Bundle;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

public  class VideoFragment extends YouTubePlayerSupportFragment {
    public static VideoFragment newInstance(String url) {
        VideoFragment fragment = new VideoFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        fragment.setArguments(bundle);
        fragment.initPlayer();
        return fragment;
    }

    private void initPlayer() {
        initialize("YOUR_API_KEY", new YouTubePlayer.OnInitializedListener() {
            @Override public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
                VideoFragment.this.player = player;
                player.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
                // A restored player already holds its video and position, so nothing is cued over
                // it.
                if (!wasRestored) {
                    player.cueVideo(getArguments().getString("url"), 0);
                }
            }

            // A failed initialization is ignored, and player stays null.
            @Override public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult error) {}
        });
    }

    private YouTubePlayer player;
}
