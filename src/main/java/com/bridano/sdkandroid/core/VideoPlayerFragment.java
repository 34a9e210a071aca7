/*
 * Shows a campaign video full screen and turns player callbacks into tracking events. newInstance
 * packs settings, campaign and animation into arguments that onCreate reads back, and onCreateView
 * builds a black layout with a VideoView on the downloaded file. Preparation starts playback and a
 * polling loop for quartiles. Completion, error and cancel all go through end, which runs once,
 * stops polling and the volume receiver, reports to the manager and finishes the activity.
 */
package com.bridano.sdkandroid.core;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.io.File;

/**
 * Plays a campaign's downloaded video. It sends the start view (online), tracks the player's moments
 * (impression, start, quartiles, complete, cancel, error, and mute or unmute while it plays), and
 * ends with the manager's onViewComplete and onViewDismissed.
 */
public class VideoPlayerFragment extends SdkFragment {
    /**
     * Broadcast action registered in onStart so the volume receiver hears volume changes while the
     * player is shown.
     */
    static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";
    /**
     * Quartile polling interval, so a quartile is tracked up to about 250 ms after it is passed.
     */
    private static final long PROGRESS_CHECK_MS = 250;
    private static final String SOURCE = "VideoPlayer";

    private VideoView videoView;
    private VolumeReceiver volumeReceiver;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Quartile events already tracked, 0 to 3; it indexes the quartiles array so each quartile is
     * sent once.
     */
    private int quartilesSent = 0;
    private boolean ended = false;

    /**
     * Values go in the arguments Bundle so a fragment recreated by the system gets the same
     * campaign and settings.
     */
    static VideoPlayerFragment newInstance(SdkSettings settings, Campaign campaign, int animation) {
        VideoPlayerFragment fragment = new VideoPlayerFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_SETTINGS, settings);
        args.putSerializable(KEY_CAMPAIGN, campaign);
        args.putInt(KEY_ANIMATION, animation);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sdkConfig = (SdkSettings) getArguments().getSerializable(KEY_SETTINGS);
        campaign = (Campaign) getArguments().getSerializable(KEY_CAMPAIGN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(getActivity());
        layout.setBackgroundColor(Color.BLACK);
        videoView = new VideoView(getActivity());
        layout.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        // The path is the campaign's file name inside the app's private directory named by
        // vc_videos.
        File video = new File(getActivity().getDir(MediaFileManager.StorageDir.vc_videos.toString(), Context.MODE_PRIVATE),
                campaign.getVideoFileName());
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                // Start is tracked before playback; no quartile checks run until this first
                // posting.
                track(Campaign.EventType.AdVideoStart);
                videoView.start();
                handler.postDelayed(progressCheck, PROGRESS_CHECK_MS);
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                track(Campaign.EventType.AdVideoComplete);
                end(Campaign.ResultCode.OK);
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {
                track(Campaign.EventType.AdError);
                end(Campaign.ResultCode.ERROR);
                // Returning true marks the error handled, so VideoView shows no error dialog and
                // the completion listener is not called.
                return true;
            }
        });
        videoView.setVideoPath(video.getAbsolutePath());
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        BridaNoManagerBase manager = BridaNoManagerBase.getInstance();
        if (manager != null && sdkConfig != null) {
            // Runs on every start, so returning to the player sends the start view and impression
            // again.
            new StartViewRequest(manager, sdkConfig.getStartViewUrl(), campaign, manager, 0, 0);
        } else if (manager != null) {
            // Offline there is no start view: the played campaign is the one the callbacks report.
            manager.currentCampaign = campaign;
        }
        track(Campaign.EventType.AdImpression);
        // Released in stopWatching, reached from both onStop and end; nulling it there stops a
        // second unregister.
        volumeReceiver = new VolumeReceiver(campaign, sdkConfig);
        getActivity().registerReceiver(volumeReceiver, new IntentFilter(VOLUME_CHANGED_ACTION));
    }

    @Override
    public void onStop() {
        super.onStop();
        stopWatching();
    }

    /** The player closes before the end of the video. */
    void cancel() {
        track(Campaign.EventType.AdUserCancel);
        end(Campaign.ResultCode.CANCEL);
    }

    private void checkProgress() {
        if (ended || videoView == null) return;
        int duration = videoView.getDuration();
        if (duration > 0) {
            // Position times four over duration gives the quartile reached: 30 s into a 40 s video
            // gives 4 × 30000 / 40000 = 3; 4L keeps the product in long.
            int quartile = (int) (4L * videoView.getCurrentPosition() / duration);
            Campaign.EventType[] quartiles = {Campaign.EventType.AdVideoFirstQuartile,
                    Campaign.EventType.AdVideoMidpoint, Campaign.EventType.AdVideoThirdQuartile};
            // Sends every quartile crossed since the last check, in order and capped at three,
            // since completion covers the end; a jump from 0 to 3 sends all three.
            while (quartilesSent < Math.min(quartile, quartiles.length)) {
                track(quartiles[quartilesSent++]);
            }
        }
        // Reschedules itself until ended is set or stopWatching removes the pending callback.
        handler.postDelayed(progressCheck, PROGRESS_CHECK_MS);
    }

    private final Runnable progressCheck = new Runnable() {
        @Override
        public void run() {
            checkProgress();
        }
    };

    private void track(Campaign.EventType event) {
        Tracker.track(BridaNoSdk.getInstance(), campaign, event, null, sdkConfig, SOURCE);
    }

    private void stopWatching() {
        handler.removeCallbacksAndMessages(null);
        if (volumeReceiver != null) {
            getActivity().unregisterReceiver(volumeReceiver);
            volumeReceiver = null;
        }
    }

    /** Ends the view once: the manager learns the result, then the player closes. */
    private void end(Campaign.ResultCode result) {
        // Completion, error and cancel can all arrive, e.g. back pressed as the video finishes;
        // only the first result is reported.
        if (ended) return;
        ended = true;
        stopWatching();
        BridaNoManagerBase manager = BridaNoManagerBase.getInstance();
        if (manager != null) {
            manager.onViewComplete(result.toString());
            // onViewComplete dismisses every other result itself.
            if (result == Campaign.ResultCode.OK) {
                manager.onViewDismissed(result.toString());
            }
        }
        // Finishing stops the fragment, so onStop runs stopWatching again, which then finds no
        // receiver to unregister.
        getActivity().finish();
    }
}
