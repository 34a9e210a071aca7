/*
 * Tests the AdZone SDK's interstitial, rewarded and banner flows inside a launched
 * CustomUnityPlayerActivity, with StandInAdServer answering ad requests. Ads are driven by
 * creativeSends, which delivers an mraid, fm or vast URL from the ad's WebView. The SDK's replies
 * are observed through StandInAdServer.scripts, the JavaScript it evaluated. Every listener
 * callback is added to events through Recorder, so each test can assert the exact callback order.
 * AdZoneTestSupport.freshSdk resets the SDK before each test, and the tests start it through
 * started, which asserts that the start succeeded.
 */
package com.renriria.sdk;

import static com.renriria.sdk.AdZoneTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.alvolor.unity.CustomUnityPlayerActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdZoneAdsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity game;
    /**
     * Shared by all Recorder instances of a test; tests clear it between phases to check each
     * phase's callbacks alone.
     */
    private final List<String> events = new ArrayList<>();

    /** Records each callback of a request, an ad view, or a rewarded request. */
    private class Recorder implements RewardedAdRequestListener, AdZoneViewListener {
        @Override public void OnLoaded(AdRequest r) { events.add("loaded"); }
        @Override public void OnFailed(AdRequest r, AdZoneError e) { events.add("failed " + e.name()); }
        @Override public void OnShown(AdRequest r) { events.add("shown"); }
        @Override public void OnShowFailed(AdRequest r, AdZoneError e) { events.add("showFailed " + e.name()); }
        @Override public void OnClicked(AdRequest r) { events.add("clicked"); }
        @Override public void OnExpanded(AdRequest r) { events.add("expanded"); }
        @Override public void OnCollapsed(AdRequest r) { events.add("collapsed"); }
        @Override public void OnRewarded(AdRequest r) { events.add("rewarded"); }
        @Override public void OnLoaded(AdZoneView v) { events.add("view loaded"); }
        @Override public void OnFailed(AdZoneView v, AdZoneError e) { events.add("view failed " + e.name()); }
        @Override public void OnClicked(AdZoneView v) { events.add("view clicked"); }
        @Override public void OnExpanded(AdZoneView v) { events.add("view expanded"); }
        @Override public void OnCollapsed(AdZoneView v) { events.add("view collapsed"); }
        @Override public void OnShown(AdZoneView v) { events.add("view shown"); }
        @Override public void OnShowFailed(AdZoneView v, AdZoneError e) { events.add("view showFailed " + e.name()); }
    }

    @Before
    public void startSdk() throws Exception {
        AdZoneTestSupport.freshSdk();
        game = Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup().get();
    }

    private void started() throws Exception {
        // The start must report exactly one event, success.
        assertEquals("[success]", AdZoneTestSupport.start(app).events.toString());
    }

    /** Shows a loaded full-screen request and waits until the creative is shown. */
    private FullScreenAdActivity show(AdRequest request) throws Exception {
        // Show must succeed for a loaded request; the SDK starts FullScreenAdActivity from the
        // game, and the test builds that activity from the intent.
        assertTrue(request.Show());
        Intent intent = shadowOf(game).getNextStartedActivity();
        ActivityController<FullScreenAdActivity> screen = Robolectric.buildActivity(FullScreenAdActivity.class, intent).setup();
        await(() -> events.contains("shown"));
        return screen.get();
    }

    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    @Test
    public void interstitialLoadsShowsOpensItsLinkAndCloses() throws Exception {
        Map<String, Object> unserved = AdZoneTestSupport.config();
        // Nothing serves on port 9 of the loopback address, so this start does not succeed. A
        // request made now returns null and fails at once with E_30405.
        unserved.put(AdZoneConfigurations.CUSTOM_BOOT_URL, "http://127.0.0.1:9/missing.html");
        AdZoneTestSupport.start(app, unserved);
        assertNull(AdZone.Interstitial(game, "unit-early", new Recorder()));
        assertEquals("[failed E_30405]", events.toString());
        events.clear();
        started();

        // unit-empty gets no fill, which is reported asynchronously as E_30401.
        StandInAdServer.noFillUnits.add("unit-empty");
        AdZone.Interstitial(game, "unit-empty", new Recorder());
        await(() -> !events.isEmpty());
        assertEquals("[failed E_30401]", events.toString());
        events.clear();

        AdRequest request = AdZone.Interstitial(game, "unit-1", new Recorder());
        await(() -> events.contains("loaded"));
        FullScreenAdActivity screen = show(request);
        WebView ad = (WebView) request.getAdView();
        // The ad's WebView has the full-screen activity, not the game, as its context.
        assertSame(screen, ad.getContext());

        // The touch comes before the open, and the test expects that open to be reported as a
        // click.
        touch(ad);
        StandInAdServer.creativeSends(ad, "mraid://open?url=https%3A%2F%2Fshop.example%2Fdonuts");
        // The URL-encoded url parameter is decoded and opened from the screen activity.
        assertEquals("https://shop.example/donuts", shadowOf(screen).getNextStartedActivity().getDataString());
        StandInAdServer.creativeSends(ad, "mraid://close");
        assertTrue(screen.isFinishing());
        // Close finishes the screen without adding a callback to events.
        assertEquals("[loaded, shown, clicked]", events.toString());
    }

    @Test
    public void aFailedFullScreenAdClosesItsScreen() throws Exception {
        started();
        AdRequest shown = AdZone.Interstitial(game, "unit-1", new Recorder());
        await(() -> events.contains("loaded"));
        FullScreenAdActivity screen = show(shown);
        StandInAdServer.creativeSends((WebView) shown.getAdView(), "fm://showadfailure");
        assertTrue(events.toString(), events.get(2).startsWith("showFailed") && screen.isFinishing());

        events.clear();
        AdRequest video = AdZone.Rewarded(game, "unit-video", new Recorder());
        await(() -> events.contains("loaded"));
        screen = show(video);
        // A VAST load failure after the ad was shown is reported through OnFailed with E_30401
        // rather than OnShowFailed, and it also closes the screen.
        StandInAdServer.creativeSends((WebView) video.getAdView(), "vast://failload");
        assertEquals("[loaded, shown, failed E_30401]", events.toString());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void rewardedAdRewardsTheUserAndItsCloseStaysHidden() throws Exception {
        started();
        AdRequest request = AdZone.Rewarded(game, "unit-reward", new Recorder());
        await(() -> events.contains("loaded"));
        show(request);
        StandInAdServer.creativeSends((WebView) request.getAdView(), "fm://shouldrewarduser");
        assertEquals("[loaded, shown, rewarded]", events.toString());

        // Six seconds of looper time pass and the rewarded ad's close button stays invisible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.INVISIBLE, request.getCloseImageButton().getVisibility());
        // A second Show of an already shown request returns false and reports E_30502.
        assertTrue(request.Show() == false && events.contains("showFailed E_30502"));
    }

    @Test
    public void bannerShowsExpandsCollapsesAndRefreshes() throws Exception {
        started();
        AdZoneView banner = new AdZoneView(game);
        ((android.view.ViewGroup) game.findViewById(android.R.id.content)).addView(banner);
        // Enables the refreshes that the countLoadAds checks below measure.
        banner.enableAutoRefresh(true);
        banner.loadAd("banner-refresh", new Recorder());
        await(() -> events.contains("view loaded"));
        banner.showAd();
        await(() -> events.contains("view shown"));
        WebView ad = (WebView) banner.getExpandableRequest().getAdView();
        // The banner is 320 by 50 in dp, converted with the screen density and rounded to pixels.
        float density = game.getResources().getDisplayMetrics().density;
        assertEquals(Math.round(320 * density), ad.getLayoutParams().width);
        assertEquals(Math.round(50 * density), ad.getLayoutParams().height);

        StandInAdServer.creativeSends(ad, "mraid://expand");
        assertEquals(View.VISIBLE, banner.getExpandableRequest().getCloseImageButton().getVisibility());
        // A second expand while already expanded is still reported, which gives two expanded
        // events.
        StandInAdServer.creativeSends(ad, "mraid://expand");
        // allowOrientationChange=false with forceOrientation=none still locks the game's
        // orientation while the banner is expanded.
        StandInAdServer.creativeSends(ad, "mraid://setorientationproperties?allowOrientationChange=false&forceOrientation=none");
        assertTrue(game.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        StandInAdServer.creativeSends(ad, "mraid://close");
        assertEquals("[view loaded, view shown, view expanded, view expanded, view collapsed]", events.toString());
        // Collapsing restores the unspecified orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, game.getRequestedOrientation());
        // After collapsing, the WebView is back inside the banner.
        assertSame(banner, ad.getParent());

        int requests = countLoadAds();
        // 30 s of looper time triggers one refresh, counted as one more loadAd script.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        await(() -> countLoadAds() == requests + 1);

        // A banner taken off the screen stops refreshing, and starts again when put back.
        android.view.ViewGroup content = game.findViewById(android.R.id.content);
        content.removeView(banner);
        // While detached, 60 s pass without a new load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(requests + 1, countLoadAds());
        content.addView(banner);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        await(() -> countLoadAds() == requests + 2);
    }

    /**
     * Counts the loadAd calls the SDK has evaluated, so each refresh adds one.
     */
    private static int countLoadAds() {
        int count = 0;
        for (String script : StandInAdServer.scripts) if (script.startsWith("window.fm.loadAd(")) count++;
        return count;
    }

    @Test
    public void precacheLoadsAheadAndACollectedRequestIsReleased() throws Exception {
        started();
        assertTrue(AdZone.precacheAd(game, "unit-cache"));
        String load = StandInAdServer.scripts.get(StandInAdServer.scripts.size() - 1);
        // The load's first argument is the request identifier, which ends in _unit-cache, and the
        // precache passes 'true' as the third argument.
        assertTrue(load, load.matches("window\\.fm\\.loadAd\\('[^']*_unit-cache', 'unit-cache', 'true'\\);"));
        // Splitting on single quotes puts the identifier at index 1.
        String identifier = load.split("'")[1];

        // Nothing holds the precached request, so after enough collections AdZone stops returning
        // it; the loop allows up to 20 tries with 10 ms sleeps.
        for (int i = 0; i < 20 && AdZone.getRequest(identifier) != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertNull(AdZone.getRequest(identifier));
        // By the time another request has been made, the release for the collected identifier has
        // been evaluated.
        AdZone.Interstitial(game, "unit-next", null);
        assertTrue(StandInAdServer.scripts.contains("window.fm.releaseAd('" + identifier + "', 'unit-cache');"));
    }

    @Test
    public void screenChangesReachTheCreativeAndOrientationIsLocked() throws Exception {
        started();
        AdRequest request = AdZone.Interstitial(game, "unit-rotate", new Recorder());
        await(() -> events.contains("loaded"));
        FullScreenAdActivity screen = show(request);
        // Cleared so that the checks below see only scripts evaluated from the configuration
        // change on.
        StandInAdServer.scripts.clear();

        // A configuration change broadcast makes the SDK emit maxSizeChange to the creative.
        screen.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        await(() -> StandInAdServer.scripts.stream().anyMatch(s -> s.startsWith("window.mraid.emit('maxSizeChange'")));

        StandInAdServer.creativeSends((WebView) request.getAdView(),
                "mraid://setOrientationProperties?allowOrientationChange=false&forceOrientation=landscape");
        // A forced landscape orientation is applied to the full-screen activity.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
        StandInAdServer.creativeSends((WebView) request.getAdView(), "mraid://expand");
        // An interstitial cannot expand, and the SDK answers the creative with an mraid error
        // event instead.
        assertTrue(StandInAdServer.scripts.contains("window.mraid.emit('error', 'Cannot expand an Interstitial', 'expand');"));
    }
}
