package com.renriria.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Starts the SDK against the stand-in ad server, as an app does, and records what comes back.
 */
class AdZoneTestSupport {
    /** What an InitializationListener was told. */
    static class StartResult implements InitializationListener {
        final List<String> events = new ArrayList<>();

        @Override
        public void onSuccess() {
            events.add("success");
        }

        @Override
        public void onFailure(AdZoneError error) {
            events.add("failure " + error.name());
        }
    }

    static Map<String, Object> config() {
        Map<String, Object> config = new HashMap<>();
        config.put(AdZoneConfigurations.CUSTOM_BOOT_URL, StandInAdServer.BOOT_URL);
        config.put(AdZoneConfigurations.CUSTOM_SERVER_URL, StandInAdServer.SERVER_URL);
        config.put(AdZoneConfigurations.CUSTOM_MANIFEST_URL, StandInAdServer.MANIFEST_URL);
        return config;
    }

    /** The stand-in answering normally, and no settings from an earlier test. */
    static void freshSdk() {
        StandInAdServer.reset();
        AdZoneConfigurations.sharedConfigurations().clear();
    }

    static StartResult start(Application app) throws InterruptedException {
        return start(app, config());
    }

    static StartResult start(Application app, Map<String, Object> config) throws InterruptedException {
        StartResult result = new StartResult();
        AdZone.Start(app, result, config);
        await(() -> !result.events.isEmpty());
        return result;
    }

    /** Runs the main looper, its clock included, until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
