/*
 * Robolectric tests that drive the SDK's public entry points on the test Application and check the
 * results through listener callbacks, saved preferences and the JavaScript lines collected in
 * StandInAdServer.scripts. Each test begins with fresh(), so recorded scripts and configuration
 * from an earlier test don't carry over. Results that arrive later are waited for with
 * AdZoneTestSupport.await. It runs the main looper in 10 ms steps and fails with "timed out" after
 * 500 rounds. Consent and connectivity checks start the SDK first.
 */
package com.renriria.sdk;

import static com.renriria.sdk.AdZoneTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AdZoneStartTest {
    /**
     * The Robolectric application is the context handed to Start and to the privacy manager in
     * every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void fresh() {
        // Without this, for example, the WARNING log level set in the logging test would stay in
        // the shared configurations.
        AdZoneTestSupport.freshSdk();
    }

    /**
     * Returns the first recorded script with the prefix, or null when none matches, so it can also
     * prove a script was never sent.
     */
    private static String scriptStarting(String prefix) {
        for (String script : StandInAdServer.scripts) {
            if (script.startsWith(prefix)) return script;
        }
        return null;
    }

    @Test
    public void startLoadsTheCoreAndSucceeds() throws Exception {
        AdZoneTestSupport.StartResult result = AdZoneTestSupport.start(app);
        assertEquals("[success]", result.events.toString());
        assertTrue(AdZone.isSDKStarted());

        // The regex strips the call around the argument, e.g. window.fm.start({"os":"android"});
        // leaves {"os":"android"} for JSONObject.
        JSONObject startInfo = new JSONObject(scriptStarting("window.fm.start(").replaceAll("^window\\.fm\\.start\\(|\\);$", ""));
        assertEquals(StandInAdServer.SERVER_URL, startInfo.getString("adserverurl"));
        assertEquals(StandInAdServer.MANIFEST_URL, startInfo.getString("manifestURL"));
        assertEquals(IDFA.DEFAULT_IDFA, startInfo.getString("idfa"));
        assertEquals("android", startInfo.getString("os"));
        // Compare the consent test, which expects updateStatus(1) after consent is accepted.
        assertTrue(StandInAdServer.scripts.contains("window.fm.updateStatus(0);"));
        // The global interval is set some time after success is reported, so it is polled; the
        // banner-refresh group reads 30.
        await(() -> AdZoneCoreController.getInstance().getRefreshInterval() == 45);
        assertEquals(30, AdZoneCoreController.getInstance().getRefreshIntervalFor("banner-refresh"));
    }

    @Test
    public void startFailsForNullAppBackgroundThreadAndCoreFailure() throws Exception {
        AdZoneTestSupport.StartResult nullApp = new AdZoneTestSupport.StartResult();
        // No await here: the failure must already be in the listener when Start returns.
        AdZone.Start(null, nullApp, AdZoneTestSupport.config());
        assertEquals("[failure E_30101]", nullApp.events.toString());

        AdZoneTestSupport.StartResult background = new AdZoneTestSupport.StartResult();
        // Start called off the main thread fails with E_30104; join makes sure the listener ran
        // before the assertion.
        Thread thread = new Thread(() -> AdZone.Start(app, background, AdZoneTestSupport.config()));
        thread.start();
        thread.join();
        assertEquals("[failure E_30104]", background.events.toString());
    }

    @Test
    public void startAgainAfterACoreFailureAnswersTheNewListener() throws Exception {
        Map<String, Object> unserved = AdZoneTestSupport.config();
        // A boot URL that can't be loaded makes the core fail, which Start reports as E_30101 and
        // leaves the SDK not started.
        unserved.put(AdZoneConfigurations.CUSTOM_BOOT_URL, "http://127.0.0.1:9/missing.html");
        assertEquals("[failure E_30101]", AdZoneTestSupport.start(app, unserved).events.toString());
        assertFalse(AdZone.isSDKStarted());

        // After the failed start a new listener still gets success, and a further Start gets
        // exactly one success too.
        assertEquals("[success]", AdZoneTestSupport.start(app).events.toString());
        assertEquals("[success]", AdZoneTestSupport.start(app).events.toString());
        assertTrue(AdZone.isSDKStarted());
    }

    @Test
    public void consentIsReadShownSavedAndSentToTheCore() throws Exception {
        // Writing the key straight into the preferences shows that getGDPRConsentState reads the
        // "adZonePreferences" file.
        app.getSharedPreferences("adZonePreferences", Context.MODE_PRIVATE).edit()
                .putInt("gdprconsentstate", GDPRConsentState.ACCEPTED.getIntValue()).commit();
        assertEquals(GDPRConsentState.ACCEPTED, AdZone.getPrivacyManager(app).getGDPRConsentState());

        List<String> told = new ArrayList<>();
        PrivacyUIListener ui = new PrivacyUIListener() {
            @Override public void onPrivacyUIClosed(GDPRConsentState state) { told.add("closed " + state); }
            @Override public void onPrivacyUIFailed(AdZoneError error) { told.add("failed " + error.name()); }
        };
        AdZonePrivacyManager manager = AdZone.getPrivacyManager(app);
        // A null context is answered with onPrivacyUIFailed(E_30107), the first entry in told.
        manager.showPrivacyConsentUI(null, ui);
        manager.showPrivacyConsentUI(app, ui);
        // Robolectric only records the started intent, so the activity is built from it by hand
        // before the reject button can be clicked.
        Intent consent = shadowOf(app).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(PrivacyConsentActivity.class, consent).setup().get();
        screen.findViewById(PrivacyConsentActivity.REJECT_ID).performClick();
        assertEquals("[failed E_30107, closed REJECTED]", told.toString());
        assertTrue(screen.isFinishing());
        // The -1 default makes the check fail if the rejection was not saved.
        assertEquals(GDPRConsentState.REJECTED.getIntValue(),
                app.getSharedPreferences("adZonePreferences", Context.MODE_PRIVATE).getInt("gdprconsentstate", -1));
        manager.showPrivacyConsentUI(app, ui);
        screen = Robolectric.buildActivity(PrivacyConsentActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Pressing back also reports REJECTED and finishes the screen, like the reject button.
        screen.onBackPressed();
        assertEquals("[failed E_30107, closed REJECTED, closed REJECTED]", told.toString());
        assertTrue(screen.isFinishing());

        AdZoneTestSupport.start(app);
        List<String> changed = new ArrayList<>();
        // The callback receives the new state and an applies value, which is UNKNOWN here.
        AdZone.updateGDPRConsent(app, GDPRConsentState.ACCEPTED, (state, applies) -> changed.add(state + " " + applies));
        await(() -> !changed.isEmpty());
        assertEquals("[ACCEPTED UNKNOWN]", changed.toString());
        assertTrue(StandInAdServer.scripts.contains("window.fm.updateStatus(1);"));
        assertEquals(GDPRConsentState.ACCEPTED, AdZone.getPrivacyManager(app).getGDPRConsentState());
    }

    @Test
    public void logLinesReachTheConsoleCallbackByLevel() {
        List<String> lines = new ArrayList<>();
        // Each log line arrives as a Message whose obj is a map with "level" and "message"; the
        // message already carries the "[LEVEL - group]" prefix.
        Handler.Callback console = message -> lines.add(((Map<?, ?>) message.obj).get("level") + " " + ((Map<?, ?>) message.obj).get("message"));
        Map<String, Object> config = new HashMap<>();
        config.put(AdZoneConfigurations.GLOBAL_LOG_LEVEL, ELogLevel.WARNING);
        config.put("privateCallbacks.consoleLogCallback", console);
        config.put(AdZoneConfigurations.GLOBAL_BANNER_REFRESH_INTERVAL, 120);
        AdZoneConfigurations configurations = AdZoneConfigurations.sharedConfigurations();
        // The global level WARNING drops debug lines and keeps errors.
        configurations.initializeConfig(config);

        AdZoneLogger logger = AdZoneLogger.sharedLogger();
        logger.debug("Net", "hidden");
        logger.error("Net", "shown");
        // A group level changes only that group: Net now shows debug, while Other still follows
        // WARNING.
        configurations.registerGroupForLogLevel("Net", ELogLevel.DEBUG);
        logger.debug("Net", "now shown");
        logger.debug("Other", "still hidden");
        assertEquals("[ERROR [ERROR - Net] shown, DEBUG [DEBUG - Net] now shown]", lines.toString());
    }

    @Test
    public void connectivityChangeTellsTheCoreTheConnectionType() throws Exception {
        AdZoneTestSupport.start(app);
        // Clearing the start's scripts leaves only those caused by the broadcasts.
        StandInAdServer.scripts.clear();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper runs the connectivity receiver; with no active network the core
        // gets type '0'.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[window.fm.updateConnectionType('0');]", StandInAdServer.scripts.toString());
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Index 1, because the first broadcast's '0' is still at index 0; Wi-Fi is reported as
        // '1'.
        assertEquals("window.fm.updateConnectionType('1');", StandInAdServer.scripts.get(1));
        // Connectivity changes only update the type; they send no new start call to the core.
        assertNull(scriptStarting("window.fm.start("));
    }
}
