/*
 * Runs the video SDK end to end against AdServer, which the SDK reaches through the JVM http and
 * https proxy properties. The tests cover init, campaign list delivery, video downloads, playback
 * with tracking and view validation, the refresh timer and crash report upload. Each test gets
 * fresh singletons and a new server, and can change its campaigns and media maps before init.
 * Callbacks are recorded as strings in told. Downloads are driven by hand: runDownloads takes each
 * started service intent and runs it on a worker thread. Meanwhile await keeps idling the main
 * looper so network replies and posted work are delivered.
 */
package com.bridano.sdkandroid.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.VideoView;

import adserver.AdServer;

import com.bridano.sdkandroid.core.interfaces.BridaNoCallBack;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The online flow against the ad server's stand-in, which the JVM proxy setting reaches, and its
 * TLS tunnel, which the trust store setting lets the JVM trust. Android does not run started
 * services under Robolectric: the test hands the download intents to one service, on a worker
 * thread as the service would.
 */
@RunWith(RobolectricTestRunner.class)
public class BridaNoOnlineTest {
    /**
     * Body served for a1.mp4 and the bytes whose MD5 becomes every campaign's checksum, so a
     * served file passes only while it equals these bytes.
     */
    private static final byte[] VIDEO = "a short stand-in video".getBytes();
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Map<String, Object>> campaigns = new ArrayList<>();
    private final Map<String, byte[]> media = new HashMap<>();
    /**
     * Synchronized so that callbacks added outside the test thread do not race the test's reads.
     */
    private final List<String> told = Collections.synchronizedList(new ArrayList<>());
    private AdServer server;
    private BridaNoVideoSdk sdk;
    private MediaDownloadService downloads;

    private final BridaNoCallBack callback = new BridaNoCallBack() {
        @Override public void bridaNoCampaignsUpdate() { told.add("update"); }
        @Override public void bridaNoDidValidateView(HashMap<BridaNoBase.VCData, String> data) { told.add("validated " + describe(data)); }
        @Override public void bridaNoViewDidDisappearWithViewInformation(HashMap<BridaNoBase.VCData, String> data) { told.add("disappeared " + describe(data)); }
    };

    /**
     * Joins the status code and the reward, so VC_STATUS_CODE_SUCCESS with 5 gives
     * "VC_STATUS_CODE_SUCCESS reward 5", the form the assertions search for.
     */
    private static String describe(Map<BridaNoBase.VCData, String> data) {
        return data.get(BridaNoBase.VCData.VC_DATA_STATUS_CODE) + " reward " + data.get(BridaNoBase.VCData.VC_DATA_REWARD);
    }

    @Before
    public void startServer() throws Exception {
        // Each test is a new run of the app: no reporter, tracker or timer of an earlier one,
        // whose queues would still hold hits for an earlier test's server.
        for (Class<?> singleton : new Class<?>[] {CrashReporter.class, CampaignTimer.class, ErrorReporter.class, Tracker.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // The trust store holds the server's certificate, so connections through its TLS tunnel
        // are accepted.
        System.setProperty("javax.net.ssl.trustStore", AdServer.keyStore().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", AdServer.KEY_PASSWORD);
        // The JVM reads its trust store settings once, maybe before this test: https connections
        // are made to trust them again.
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory load the default trust store, which now comes from the
        // properties just set.
        trust.init((KeyStore) null);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        server = new AdServer(campaigns, media);
        // Port 0 lets the server pick a free port; the proxy properties below read the chosen
        // ports after start.
        server.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        // Https traffic goes to the separate tunnel port, not the plain http port.
        System.setProperty("https.proxyPort", String.valueOf(server.getTunnelPort()));
        media.put("a1.mp4", VIDEO);
        // The default campaign is added only after start because its URLs embed server.getUrl().
        campaigns.add(campaign("A1", "level_end", "/media/a1.mp4"));
    }

    @After
    public void stopServer() {
        for (String key : new String[] {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"}) {
            // Cleared so that later tests in the same JVM are not routed to a stopped server.
            System.clearProperty(key);
        }
        server.stop();
    }

    private Map<String, Object> campaign(String advert, String placement, String videoPath) throws Exception {
        Map<String, Object> campaign = new LinkedHashMap<>();
        campaign.put("advertCode", advert);
        campaign.put("videoId", "7");
        campaign.put("campaignCode", "C-" + advert);
        campaign.put("placementCode", placement);
        campaign.put("rewardAmount", "5");
        campaign.put("videoQuality", "720p");
        campaign.put("videoUrl", server.getUrl() + videoPath);
        StringBuilder md5 = new StringBuilder();
        // Lowercase hex MD5 of VIDEO, two digits per byte; any served media other than VIDEO fails
        // this checksum.
        for (byte b : MessageDigest.getInstance("MD5").digest(VIDEO)) md5.append(String.format("%02x", b));
        campaign.put("checksum", md5.toString());
        List<Map<String, Object>> tracking = new ArrayList<>();
        for (String event : new String[] {"AdImpression", "AdVideoFirstQuartile", "AdVideoMidpoint", "AdVideoThirdQuartile",
                "AdVideoComplete", "AdUserCancel", "AdVideoVolumeMute"}) {
            Map<String, Object> tracker = new LinkedHashMap<>();
            tracker.put("event", event);
            // The [PLACEMENTCODE] macro is left in the URL; the tracking assertions expect the SDK
            // to replace it with level_end.
            tracker.put("urls", Collections.singletonList(server.getUrl() + "/track?event=" + event + "&placement=[PLACEMENTCODE]"));
            tracking.add(tracker);
        }
        campaign.put("trackingEvents", tracking);
        return campaign;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 800 times with 10 ms sleeps, about 8 seconds of wall time, and idles the
        // main looper each round so posted callbacks can run.
        for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Hands each download the SDK started to the one service, on a worker thread as the IntentService would; true if any. */
    private boolean runDownloads() {
        boolean ran = false;
        Intent download;
        // Loops until no started service is left, so downloads queued while earlier ones ran are
        // handled in the same call.
        while ((download = shadowOf(app).getNextStartedService()) != null) {
            Intent intent = download;
            // The service is created from the first intent and reused for all later ones, as a
            // single IntentService instance would be.
            if (downloads == null) downloads = Robolectric.buildIntentService(MediaDownloadService.class, intent).create().get();
            Thread worker = new Thread(() -> downloads.onHandleIntent(intent));
            worker.start();
            try {
                // Joining keeps the downloads sequential, like an IntentService's single worker
                // thread.
                worker.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ran = true;
        }
        return ran;
    }

    /** Starts online and runs the downloads of the campaign list, until the app is told of them. */
    private void initAndDownload() throws Exception {
        sdk = new BridaNoVideoSdk();
        // In the wait that follows, every round that ran a download counts as false, so the wait
        // ends only on a round with nothing left to download and the update callback already seen.
        sdk.init(app, "GAME1", callback);
        // A slow reply can make Volley send init again, and a second list starts its own download.
        await(() -> runDownloads() ? false : told.contains("update"));
    }

    private void startOnline() throws Exception {
        initAndDownload();
        // Same pattern: the wait ends once no download is pending and level_end's video is
        // offered.
        await(() -> runDownloads() ? false : sdk.videoIsAvailableForPlacement("level_end"));
    }

    @Test
    public void startOnlineDownloadsTheCampaignsVideo() throws Exception {
        startOnline();
        assertTrue(told.contains("update"));
        // Video files are named advert-videoId-quality, here A1, 7 and 720p.
        File video = new File(app.getDir("vc_videos", Context.MODE_PRIVATE), "A1-7-720p.mp4");
        assertArrayEquals(VIDEO, Files.readAllBytes(video.toPath()));
        assertFalse(sdk.videoIsAvailableForPlacement("shop"));
        assertEquals(1, server.received("/v1/init/GAME1").size());
        assertTrue(server.received("/v1/delivery/GAME1/get_campaigns").get(0).contains("uuid="));
    }

    @Test
    public void initKeepsOnlyTheServedVideosFilesThumbnailsIncluded() throws Exception {
        File videos = app.getDir("vc_videos", Context.MODE_PRIVATE);
        File thumbnails = app.getDir("vc_thumbnails", Context.MODE_PRIVATE);
        Files.write(new File(videos, "A1-7-720p.mp4").toPath(), VIDEO);
        Files.write(new File(thumbnails, "A1-7.png").toPath(), VIDEO);
        Files.write(new File(thumbnails, "Z9-1.png").toPath(), VIDEO);
        initAndDownload();
        assertTrue(new File(thumbnails, "A1-7.png").exists());
        // A thumbnail whose advert and video id are not in the served list is deleted during init,
        // while the served one is kept.
        assertFalse(new File(thumbnails, "Z9-1.png").exists());
    }

    @Test
    public void inactiveReplyDeactivatesTheSdk() throws Exception {
        // An INACTIVE init reply must stop the SDK before any campaign list is requested.
        server.initStatus = "INACTIVE";
        sdk = new BridaNoVideoSdk();
        sdk.init(app, "GAME1", callback);
        await(() -> !server.received("/v1/init/").isEmpty());
        // A second of looper time followed by a real sleep gives any delayed follow-up request
        // time to reach the server before the negative check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.received("/v1/delivery/").isEmpty());
        assertFalse(sdk.videoIsAvailableForPlacement("level_end"));
    }

    @Test
    public void aDownloadFailingAfterAGoodOneIsReportedAndNotOffered() throws Exception {
        campaigns.add(campaign("A2", "shop", "/media/missing.mp4"));
        startOnline();
        // A2's video path has no entry in media, so its download fails and a hit containing 2501
        // is posted to /collect.
        await(() -> server.received("/collect").stream().anyMatch(hit -> hit.contains("2501")));
        // Drains any downloads started since then, so the final state of shop is checked.
        runDownloads();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sdk.videoIsAvailableForPlacement("shop"));
    }

    @Test
    public void videoFailingItsChecksumIsDroppedAndReported() throws Exception {
        // Different bytes under the same name no longer match the MD5 in the campaign.
        media.put("a1.mp4", "a tampered video".getBytes());
        initAndDownload();
        assertFalse(sdk.videoIsAvailableForPlacement("level_end"));
        // The mismatching file is deleted, not kept for playback.
        assertFalse(new File(app.getDir("vc_videos", Context.MODE_PRIVATE), "A1-7-720p.mp4").exists());
        await(() -> server.received("/collect").stream().anyMatch(hit -> hit.contains("3502")));
    }

    /**
     * Starts an ad on level_end from the given activity and builds the player from the intent it
     * launched, since Robolectric does not launch it. It then waits until the manager holds a
     * current campaign.
     */
    private VideoPlayerActivity play(Activity game) throws Exception {
        sdk.playAdForPlacement(game, "level_end", 0);
        Intent intent = shadowOf(game).getNextStartedActivity();
        ActivityController<VideoPlayerActivity> player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        await(() -> BridaNoManagerBase.getInstance().currentCampaign != null);
        return player.get();
    }

    @Test
    public void completedViewIsValidatedWithTheReward() throws Exception {
        startOnline();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        VideoPlayerActivity player = play(game);
        // The first view body is the start view sent for campaign C-A1.
        assertTrue(server.viewBodies.get(0).contains("\"campaignCode\":\"C-A1\""));

        // A volume of 0 is what triggers the AdVideoVolumeMute tracking event asserted below.
        player.sendBroadcast(new Intent(VideoPlayerFragment.VOLUME_CHANGED_ACTION)
                .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 0));
        shadowOf(Looper.getMainLooper()).idle();
        VideoView video = findVideo(player);
        shadowOf(video).setDuration(4000);
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        // With a duration of 4000 ms, 2100 ms passes the first quartile at 1000 and the midpoint
        // at 2000 but not the third quartile at 3000, which is why that event is asserted absent.
        video.seekTo(2100);
        // 300 ms of looper time lets the player's progress check run at the new position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
        await(() -> told.stream().anyMatch(t -> t.startsWith("validated")));
        // Completion reports success with the campaign's reward of 5 to the disappear callback,
        // and validation follows asynchronously.
        assertTrue(told.toString(), told.contains("disappeared VC_STATUS_CODE_SUCCESS reward 5"));
        assertTrue(told.toString(), told.contains("validated VC_STATUS_CODE_SUCCESS reward 5"));
        // The second view body closes the view with status OK.
        assertTrue(server.viewBodies.get(1).contains("\"status\":\"OK\""));
        // Tracking hits arrive asynchronously, so the test waits until at least five are recorded.
        await(() -> server.received("/track").size() >= 5);
        assertTrue(server.received("/track").toString(), server.received("/track").containsAll(java.util.Arrays.asList(
                "GET /track?event=AdImpression&placement=level_end", "GET /track?event=AdVideoVolumeMute&placement=level_end",
                "GET /track?event=AdVideoFirstQuartile&placement=level_end", "GET /track?event=AdVideoMidpoint&placement=level_end",
                "GET /track?event=AdVideoComplete&placement=level_end")));
        assertFalse(server.received("/track").contains("GET /track?event=AdVideoThirdQuartile&placement=level_end"));
    }

    @Test
    public void cancelledViewIsNotValidated() throws Exception {
        startOnline();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        VideoPlayerActivity player = play(game);
        // Back press cancels the view: the disappear callback is told at once with the cancel
        // status and the reward.
        player.onBackPressed();
        assertTrue(player.isFinishing());
        assertTrue(told.toString(), told.contains("disappeared VC_STATUS_CODE_CANCEL reward 5"));
        // Waiting for both view bodies means the closing request has finished before the test
        // checks that no validation callback came.
        await(() -> server.viewBodies.size() == 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(told.toString(), told.stream().anyMatch(t -> t.startsWith("validated")));
    }

    /**
     * In the player's layout, the VideoView is the first child of the container's first child.
     */
    private static VideoView findVideo(VideoPlayerActivity player) {
        android.view.ViewGroup container = player.findViewById(VideoPlayerActivity.CONTAINER_ID);
        android.view.ViewGroup layout = (android.view.ViewGroup) container.getChildAt(0);
        return (VideoView) layout.getChildAt(0);
    }

    @Test
    public void timerRefreshesCampaignsAndSettingsOnTheirIntervals() throws Exception {
        // Campaigns are given a 30 s lifetime and settings 60 s. So 31 s of looper time should
        // trigger a new campaign list, and 30 s more a second init.
        server.ttl = 30;
        server.initTtl = 60;
        startOnline();
        int lists = server.received("/v1/delivery/").size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        await(() -> server.received("/v1/delivery/").size() > lists);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        await(() -> server.received("/v1/init/").size() > 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The existing video survives both refreshes, and no new download is started for it.
        assertTrue(new File(app.getDir("vc_videos", Context.MODE_PRIVATE), "A1-7-720p.mp4").exists());
        assertFalse(runDownloads());
    }

    @Test
    public void aNewerSdkIsWarnedOf() throws Exception {
        // A server that reports a far higher SDK version makes the SDK log a warning under its
        // tag.
        server.latestSdkVersion = "99.0";
        startOnline();
        await(() -> org.robolectric.shadows.ShadowLog.getLogsForTag("com.bridano.sdkandroid").stream()
                .anyMatch(log -> log.msg.contains("older version")));
    }

    @Test
    public void crashReportOfAnEarlierRunIsSentAtStart() throws Exception {
        File report = new File(app.getDir("vc_reports", Context.MODE_PRIVATE), "report-1.txt");
        // A report file left in vc_reports by an earlier run is read and sent at start.
        Files.write(report.toPath(), "gl_os:Android|gl_error:earlier crash".getBytes());
        startOnline();
        await(() -> server.reports.contains("gl_os:Android|gl_error:earlier crash"));
        // The report file is deleted once it has been sent.
        await(() -> !report.exists());
    }

    @Test
    public void aTimedOutStartViewIsSentAgain() throws Exception {
        startOnline();
        // One start view reply is delayed long enough to time out, so the SDK has to send the
        // request again.
        server.slowStartViews.set(1);
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        sdk.playAdForPlacement(game, "level_end", 0);
        Robolectric.buildActivity(VideoPlayerActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        // Up to 300 rounds of 500 ms looper time, 150 s of simulated time, let the request timeout
        // and the retry elapse.
        for (int i = 0; i < 300 && BridaNoManagerBase.getInstance().currentCampaign == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
        // Two requests: the one that timed out and its retry.
        assertEquals(2, server.received("/v1/view/start").size());
        assertNotNull(BridaNoManagerBase.getInstance().currentCampaign);
    }
}
