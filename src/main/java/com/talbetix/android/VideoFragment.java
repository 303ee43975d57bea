package com.talbetix.android;

import android.os.Bundle;

public  class VideoFragment extends com.google.android.youtube.player.YouTubePlayerSupportFragment {
    /**
     * The URL goes into the arguments so it survives recreation of the fragment.
     */
    public static VideoFragment newInstance(String url) {
        VideoFragment fragment = new VideoFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        fragment.setArguments(bundle);
        fragment.initPlayer();
        return fragment;
    }

    private void initPlayer() {
        initialize("YOUR_API_KEY", new com.google.android.youtube.player.YouTubePlayer.OnInitializedListener() {
            @Override public void onInitializationSuccess(com.google.android.youtube.player.YouTubePlayer.Provider provider, com.google.android.youtube.player.YouTubePlayer player, boolean wasRestored) {
                VideoFragment.this.player = player;
                player.setPlayerStyle(com.google.android.youtube.player.YouTubePlayer.PlayerStyle.DEFAULT);
                // The URL from the arguments is passed only when wasRestored is false.
                if (!wasRestored) {
                    player.cueVideo(getArguments().getString("url"), 0);
                }
            }

            @Override public void onInitializationFailure(com.google.android.youtube.player.YouTubePlayer.Provider provider, com.google.android.youtube.player.YouTubeInitializationResult error) {}
        });
    }

    private com.google.android.youtube.player.YouTubePlayer player;
}
