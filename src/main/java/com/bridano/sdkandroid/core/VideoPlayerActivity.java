package com.bridano.sdkandroid.core;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

/**
 * The SDK's full-screen player: hosts a VideoPlayerFragment for the campaign and settings it is
 * given, entering with the given animation; back cancels the view.
 */
public class VideoPlayerActivity extends Activity {
    static final int CONTAINER_ID = 0x0b1da001;

    private VideoPlayerFragment player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int animation = getIntent().getIntExtra(SdkFragment.KEY_ANIMATION, 0);
        if (animation != 0) {
            overridePendingTransition(animation, 0);
        }
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER_ID);
        setContentView(container);
        player = VideoPlayerFragment.newInstance(
                (SdkSettings) getIntent().getSerializableExtra(SdkFragment.KEY_SETTINGS),
                (Campaign) getIntent().getSerializableExtra(SdkFragment.KEY_CAMPAIGN), animation);
        getFragmentManager().beginTransaction().add(CONTAINER_ID, player).commit();
    }

    @Override
    public void onBackPressed() {
        player.cancel();
    }
}
