/*
 * Covers BridaNoVideoSdk in offline mode, which only the exact app key in OFFLINE_KEY selects. In
 * this mode, init copies campaign media from raw resources into the app's private video and
 * thumbnail directories. The tests check the copied files and the placement answers. They also run
 * a full offline play from the launch intent to the completion callback. Finally they cover the
 * key matching in CoreUtils.isOfflineMode and how setUserInfos fills the manager's UserProfile.
 */
package com.bridano.sdkandroid.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.VideoView;

import com.bridano.sdkandroid.core.interfaces.BridaNoCallBack;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BridaNoVideoSdkTest {
    /**
     * The key must match exactly, case included; the lowercase variant is rejected below.
     */
    static final String OFFLINE_KEY = "*-VCOfflineMode-*";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void offlineModeCopiesTheDictionaryCampaignsAndAnswersForTheirPlacements() throws Exception {
        BridaNoVideoSdk sdk = new BridaNoVideoSdk();
        sdk.init(app, OFFLINE_KEY, null);

        File video = new File(app.getDir("vc_videos", Context.MODE_PRIVATE), "A1-7-720p.mp4");
        // The raw resource A1_7_l.mp4 is the source that init copies to A1-7-720p.mp4.
        byte[] raw = getClass().getClassLoader().getResourceAsStream("res/raw/A1_7_l.mp4").readAllBytes();
        assertArrayEquals(raw, Files.readAllBytes(video.toPath()));
        assertTrue(new File(app.getDir("vc_thumbnails", Context.MODE_PRIVATE), "A1-7.png").exists());
        assertTrue(sdk.videoIsAvailableForPlacement("level_end"));
        // Only placements of the offline campaigns are answered; shop has none.
        assertFalse(sdk.videoIsAvailableForPlacement("shop"));
    }

    @Test
    public void offlinePlayShowsTheDictionaryCampaignAndReportsItsReward() throws Exception {
        List<String> told = new ArrayList<>();
        BridaNoVideoSdk sdk = new BridaNoVideoSdk();
        sdk.init(app, OFFLINE_KEY, new BridaNoCallBack() {
            @Override public void bridaNoCampaignsUpdate() { }
            @Override public void bridaNoDidValidateView(HashMap<BridaNoBase.VCData, String> data) { }
            @Override public void bridaNoViewDidDisappearWithViewInformation(HashMap<BridaNoBase.VCData, String> data) {
                told.add(data.get(BridaNoBase.VCData.VC_DATA_STATUS_CODE) + " reward " + data.get(BridaNoBase.VCData.VC_DATA_REWARD));
            }
        });
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        sdk.playAdForPlacement(game, "level_end", 0);
        Intent intent = shadowOf(game).getNextStartedActivity();
        // The player is built from the intent the SDK started, since Robolectric does not launch
        // it.
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        android.view.ViewGroup container = player.findViewById(VideoPlayerActivity.CONTAINER_ID);
        VideoView video = (VideoView) ((android.view.ViewGroup) container.getChildAt(0)).getChildAt(0);
        assertTrue(shadowOf(video).getVideoPath().endsWith("A1-7-720p.mp4"));
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        // Completing playback reports success with a reward of 5 before this assertion runs,
        // without idling the looper.
        assertEquals("[VC_STATUS_CODE_SUCCESS reward 5]", told.toString());
    }

    @Test
    public void onlyTheExactKeySelectsOfflineMode() {
        BridaNoSdk sdk = BridaNoSdk.getInstance();
        sdk.setAppKey(OFFLINE_KEY);
        assertTrue(CoreUtils.isOfflineMode(sdk));
        sdk.setAppKey("*-vcofflinemode-*");
        assertFalse(CoreUtils.isOfflineMode(sdk));
        // A null key does not throw and does not select offline mode.
        sdk.setAppKey(null);
        assertFalse(CoreUtils.isOfflineMode(sdk));
    }

    @Test
    public void userInfosReachTheProfileAndNullIsIgnored() throws Exception {
        BridaNoVideoSdk sdk = new BridaNoVideoSdk();
        sdk.init(app, OFFLINE_KEY, null);
        Map<BridaNoBase.VCUserInfos, String> infos = new EnumMap<>(BridaNoBase.VCUserInfos.class);
        infos.put(BridaNoBase.VCUserInfos.VC_USER_GENDER, "VC_USER_GENDER_FEMALE");
        infos.put(BridaNoBase.VCUserInfos.VC_USER_BIRTH_YEAR, "1990");
        infos.put(BridaNoBase.VCUserInfos.VC_USER_APP_ID, "player-42");
        sdk.setUserInfos(infos);
        // Passing null leaves the values set by the previous call in place.
        sdk.setUserInfos(null);

        UserProfile profile = BridaNoManagerBase.getInstance().getUserInfo();
        // The string VC_USER_GENDER_FEMALE is mapped to the FEMALE enum value.
        assertEquals(UserProfile.Gender.FEMALE, profile.getGender());
        assertEquals("1990", profile.getBirthYear());
        assertEquals("player-42", profile.getUserAppId());
    }
}
