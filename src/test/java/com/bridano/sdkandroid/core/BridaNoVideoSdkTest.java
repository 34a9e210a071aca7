package com.bridano.sdkandroid.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.EnumMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BridaNoVideoSdkTest {
    static final String OFFLINE_KEY = "*-VCOfflineMode-*";
    private final Application app = RuntimeEnvironment.getApplication();

    /** The app's raw folder on the class path, where the SDK reads res/raw/dictionnary.json. */
    public static File rawFolder() throws Exception {
        return new File(new File(BridaNoVideoSdkTest.class.getResource("/robolectric.properties").toURI()).getParentFile(), "res/raw");
    }

    /** Puts a dictionary with one campaign for the placement "level_end", and its raw video and thumbnail. */
    public static void provideDictionary() throws Exception {
        File raw = rawFolder();
        raw.mkdirs();
        Files.write(new File(raw, "dictionnary.json").toPath(), ("{\"code\":200,\"data\":{\"entities\":[{\"advertCode\":\"A1\","
                + "\"videoId\":\"7\",\"placementCode\":\"level_end\",\"campaignCode\":\"C1\",\"rewardAmount\":\"5\","
                + "\"videoUrl\":\"file:///A1_7_l.mp4\",\"videoQuality\":\"l\"}]}}").getBytes("UTF-8"));
        Files.write(new File(raw, "A1_7_l.mp4").toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        Files.copy(new File("src/main/res/drawable/icon.png").toPath(), new File(raw, "A1_7.png").toPath());
    }

    @After
    public void removeDictionary() throws Exception {
        File[] files = rawFolder().listFiles();
        if (files != null) for (File file : files) file.delete();
    }

    @Test
    public void offlineModeCopiesTheDictionaryCampaignsAndAnswersForTheirPlacements() throws Exception {
        provideDictionary();
        BridaNoVideoSdk sdk = new BridaNoVideoSdk();
        sdk.init(app, OFFLINE_KEY, null);

        File video = new File(app.getDir("vc_videos", Context.MODE_PRIVATE), "A1-7-l.mp4");
        assertArrayEquals(Files.readAllBytes(new File(rawFolder(), "A1_7_l.mp4").toPath()), Files.readAllBytes(video.toPath()));
        assertTrue(new File(app.getDir("vc_thumbnails", Context.MODE_PRIVATE), "A1-7.png").exists());
        assertTrue(sdk.videoIsAvailableForPlacement("level_end"));
        assertFalse(sdk.videoIsAvailableForPlacement("shop"));
    }

    @Test
    public void offlineModeWithoutDictionaryCopiesNothing() {
        new BridaNoVideoSdk().init(app, OFFLINE_KEY, null);
        String[] videos = app.getDir("vc_videos", Context.MODE_PRIVATE).list();
        assertEquals(0, videos == null ? 0 : videos.length);
    }

    @Test
    public void onlyTheExactKeySelectsOfflineMode() {
        BridaNoSdk sdk = BridaNoSdk.getInstance();
        sdk.setAppKey(OFFLINE_KEY);
        assertTrue(CoreUtils.isOfflineMode(sdk));
        sdk.setAppKey("*-vcofflinemode-*");
        assertFalse(CoreUtils.isOfflineMode(sdk));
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
        sdk.setUserInfos(null);

        UserProfile2 profile = BridaNoManagerBase.getInstance().getUserInfo();
        assertEquals(UserProfile2.Gender.FEMALE, profile.getGender());
        assertEquals("1990", profile.getBirthYear());
        assertEquals("player-42", profile.getUserAppId());
    }

    @Test
    public void versionsCompareByNumberPerPart() {
        assertTrue(new Version("1.10.0").compareTo(new Version("1.9.2")) > 0);
        assertTrue(new Version("1.3.8").compareTo(new Version("1.4")) < 0);
        assertEquals(0, new Version("1.3").compareTo(new Version("1.3.0")));
    }
}
