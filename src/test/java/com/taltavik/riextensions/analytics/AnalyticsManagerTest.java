/*
 * Checks AnalyticsManager's event logging: spaces in parameter names and values become
 * underscores, and the parameters are held in a static map that each event replaces. Robolectric
 * shadows take the place of Flurry's FlurryAgent.logEvent, recording each event with its
 * parameters, and FlurryConfig.getString, answering one remote key. With them, a full GameHost
 * start is checked for an active session, GDPR scope, the logged rating and the remote config
 * taking effect.
 */
package com.taltavik.riextensions.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryConfig;
import com.flurry.android.FlurryEventRecordStatus;
import com.taltavik.host.GameHost;
import com.taltavik.host.StudioServer;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.services.analytics.flurry.FlurryManager;
import com.taltavik.riextensions.utilities.ConfigStore;
import com.taltavik.riextensions.utilities.NetworkUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsManagerTest {

    @Test
    public void eventParametersGoOutWithUnderscoresForSpacesAndOnlyForTheirEvent() throws Exception {
        ExtensionManager.activity = Robolectric.buildActivity(Activity.class).setup().get();
        // eventParams is private and static, so it is read by reflection once, and the same map
        // object is compared after each call.
        Field field = AnalyticsManager.class.getDeclaredField("eventParams");
        field.setAccessible(true);
        Map<?, ?> sent = (Map<?, ?>) field.get(null);

        ConfigStore level = new ConfigStore();
        level.put("level name", "Desert 2");
        level.put("stars", 3);
        AnalyticsManager.logEvent("Level Done", level);
        // Values are turned into strings too: the int 3 goes out as "3".
        assertEquals(Map.of("level_name", "Desert_2", "stars", "3"), sent);

        ConfigStore rate = new ConfigStore();
        rate.put("rated", true);
        AnalyticsManager.logEvent("RateApp", rate);
        // The earlier event's entries are gone, so the map holds only the last event's parameters.
        assertEquals(Map.of("rated", "true"), sent);
    }

    /** Flurry's API as the game reaches it: the events it logs and the remote config it reads. */
    @Implements(FlurryAgent.class)
    public static class FlurryEvents {
        /**
         * Static, so it collects every logged event for as long as the class stays loaded.
         */
        static final List<String> logged = new ArrayList<>();

        @Implementation
        protected static FlurryEventRecordStatus logEvent(String event, Map<String, String> params, boolean timed) {
            // The event name is joined with the map's toString, so "RateApp" with one parameter
            // reads "RateApp{UserRating=5}".
            logged.add(event + params);
            return FlurryEventRecordStatus.kFlurryEventRecorded;
        }
    }

    @Implements(FlurryConfig.class)
    public static class RemoteConfig {
        @Implementation
        protected String getString(String key, String defaultValue) {
            // Only unity_start gets a remote value; every other key answers with the default
            // passed in.
            return key.equals("unity_start") ? "start2" : defaultValue;
        }
    }

    @Test
    @Config(instrumentedPackages = "com.flurry.android", shadows = {FlurryEvents.class, RemoteConfig.class})
    public void flurryStartsWithTheConsentLogsTheRatingAndTakesRemoteConfig() throws Exception {
        StudioServer.start();
        ExtensionManager.activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Consent is stored before the host starts; the assertions then show the start opened
        // Flurry's session within GDPR scope.
        NetworkUtils.setValue("userConsent", "true");
        new GameHost();
        assertTrue(FlurryAgent.isSessionActive());
        assertTrue(FlurryAgent.getFlurryConsent().isGdprScope());

        // As the rating overlay's submit button logs it.
        ConfigStore rating = new ConfigStore();
        rating.put("UserRating", "5");
        AnalyticsManager.logEvent("RateApp", rating);
        assertEquals(List.of("RateApp{UserRating=5}"), FlurryEvents.logged);

        // Flurry reports the fetched config active: its values replace the manifest's.
        FlurryManager.listener.onActivateComplete(true);
        assertEquals("start2", ExtensionManager.settings.get("unity_start"));
        // unity_middle has no remote value, so it keeps "middle".
        assertEquals("middle", ExtensionManager.settings.get("unity_middle"));
    }
}
