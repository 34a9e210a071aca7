/*
 * Checks how LocalyticsPlugin forwards game calls to the Localytics class, whose static lists and
 * fields record what arrived. Events and registration ids are dropped until autoIntegrate runs,
 * and JSON attributes become string maps. Push registration, receipt, tracking and opening each
 * reach their matching record. The reset step puts the plug-in's private statics and every
 * recording list back to their empty values before each test, since all of them are static and
 * would otherwise carry over from one test to the next.
 */
package com.alvolor.unityplugins.analytics.localytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.alvolor.unity.CustomUnityPlayerActivity;
import com.localytics.android.Localytics;
import com.localytics.android.PushTrackingActivity;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalyticsPluginTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() throws Exception {
        // CONTEXT is set to null and mIsInitialized to false by reflection, so each test starts as
        // if autoIntegrate had never run.
        for (String name : new String[] {"CONTEXT", "mIsInitialized"}) {
            Field field = LocalyticsPlugin.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("CONTEXT") ? null : Boolean.FALSE);
        }
        Localytics.events.clear();
        Localytics.customDimensions.clear();
        Localytics.receivedPushes.clear();
        Localytics.openedPushes.clear();
        Localytics.pushRegistrationId = null;
        Localytics.pushRegistrationRequested = false;
    }

    @Test
    public void eventsAndDimensionsAreTaggedOnceIntegrated() {
        LocalyticsPlugin.tagEvent("dropped");
        LocalyticsPlugin.setPushRegistraionId("dropped");
        assertTrue(Localytics.events.isEmpty());
        assertNull(Localytics.pushRegistrationId);

        LocalyticsPlugin.autoIntegrate(app);
        assertSame(app, Localytics.application);
        LocalyticsPlugin.tagEvent("LevelStart");
        LocalyticsPlugin.tagEvent("LevelEnd", "{\"level\":3,\"won\":true,\"track\":\"city\"}");
        LocalyticsPlugin.setCustomDimension(0, "premium");

        assertEquals("LevelStart", Localytics.events.get(0).name);
        assertTrue(Localytics.events.get(0).attributes.isEmpty());
        Map<String, String> attributes = Localytics.events.get(1).attributes;
        // Numbers and booleans in the JSON arrive as text: 3 becomes "3" and true becomes "true".
        assertEquals("3", attributes.get("level"));
        assertEquals("true", attributes.get("won"));
        assertEquals("city", attributes.get("track"));
        assertEquals("premium", Localytics.customDimensions.get(0));
    }

    @Test
    public void malformedAttributesStillTagTheEvent() {
        LocalyticsPlugin.autoIntegrate(app);
        // The truncated JSON cannot be parsed, yet the event is still recorded, only without
        // attributes.
        LocalyticsPlugin.tagEvent("Broken", "{\"level\":");
        assertEquals("Broken", Localytics.events.get(0).name);
        assertTrue(Localytics.events.get(0).attributes.isEmpty());
    }

    @Test
    public void pushRegistrationAndTracking() throws Exception {
        // Before integration no tracking intent is built and null comes back.
        assertNull(LocalyticsPlugin.getPushTrackingIntent(1, null));
        LocalyticsPlugin.autoIntegrate(app);

        LocalyticsPlugin.setPushRegistraionId("token-1");
        assertEquals("token-1", Localytics.pushRegistrationId);
        // Passing null as the id ends with pushRegistrationRequested set to true.
        LocalyticsPlugin.setPushRegistraionId(null);
        assertTrue(Localytics.pushRegistrationRequested);

        Bundle push = new Bundle();
        push.putString("message", "Come back");
        LocalyticsPlugin.tagPushReceivedEvent(push);
        LocalyticsPlugin.handleFirebaseMessage(Collections.singletonMap("message", "Come back"));
        assertSame(push, Localytics.receivedPushes.get(0));
        assertEquals("Come back", Localytics.firebaseMessages.get(Localytics.firebaseMessages.size() - 1).get("message"));

        PendingIntent tracking = LocalyticsPlugin.getPushTrackingIntent(4, push);
        // The saved intent shows that the pending intent targets PushTrackingActivity and carries
        // the push bundle's extras.
        Intent opens = shadowOf(tracking).getSavedIntent();
        assertEquals(PushTrackingActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("Come back", opens.getStringExtra("message"));

        // A null intent is ignored and leaves openedPushes empty.
        LocalyticsPlugin.handlePushNotificationOpened(null);
        assertTrue(Localytics.openedPushes.isEmpty());
        Intent opened = new Intent().putExtras(push);
        // Handing a new intent to the running game activity is what reports the push as opened,
        // and that same intent object is recorded.
        Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup().newIntent(opened);
        assertSame(opened, Localytics.openedPushes.get(0));
    }
}
