package com.talbetix.android;

import android.os.Bundle;

public  class VideoFragment extends com.google.android.a.a.e {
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
        a("YOUR_API_KEY", new com.google.android.a.a.d.a_2() {
            @Override public void a(com.google.android.a.a.d.c_2 provider, com.google.android.a.a.d player, boolean wasRestored) {
                VideoFragment.this.player = player;
                player.a(com.google.android.a.a.d.b_2.DEFAULT);
                // The URL from the arguments is passed only when wasRestored is false.
                if (!wasRestored) {
                    player.a(getArguments().getString("url"), 0);
                }
            }

            @Override public void a(com.google.android.a.a.d.c_2 provider, com.google.android.a.a.b_2 error) {}
        });
    }

    private com.google.android.a.a.d player;
}
