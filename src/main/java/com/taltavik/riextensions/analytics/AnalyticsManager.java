/*
 * Static wrapper around Flurry analytics that reads its key and activity from ExtensionManager.
 * init builds the Flurry agent only when a flurry_key setting exists, starts a session when
 * consent is on, and stores a remote-config object and listener in FlurryManager's static fields
 * before fetching config. endSession ends the session and unregisters that listener. logEvent
 * copies a ConfigStore into a shared map before passing it to Flurry. Consent should be set
 * through setConsentEnabled before init, because init reads it both for the builder and for
 * starting the session.
 */
package com.taltavik.riextensions.analytics;

import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryConfig;
import com.flurry.android.FlurryConsent;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.services.analytics.flurry.FlurryManager;
import com.taltavik.riextensions.services.analytics.flurry.FlurryManager.RemoteConfigListener;
import com.taltavik.riextensions.utilities.ConfigStore;
import com.taltavik.riextensions.utilities.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public final class AnalyticsManager {

    /**
     * Reused by every logEvent call and cleared at its start, so it only holds the latest event's
     * parameters.
     */
    private static Map<String, String> eventParams = new HashMap<String, String>();
    public static List<List<NameValuePair>> pendingRequests = new ArrayList<List<NameValuePair>>();
    public static List<NameValuePair> pendingParams = new ArrayList<NameValuePair>();
    public static String analyticsUrl = "http://games-backend.example/analytics/gameanalytics.php";

    /**
     * Read by init for both the FlurryConsent and the session start, so changing it later does not
     * affect an agent that is already built.
     */
    public static boolean consentEnabled = true; //Do we have consent to report?

    public static void init() {
        Logger.log("Analytics Manager init");

        /////Flurry/////////////////////////////////////////////////////

        if (ExtensionManager.settings.get("flurry_key") == null) {
            // With no key, Flurry is never built and the FlurryManager fields keep whatever values
            // they had.
            Logger.log("flurry not found");
        } else {
            try {

                Map<String, String> annotations = new HashMap<String, String>();
                annotations.put("IAB", "iabString");

                FlurryAgent.Builder flurryBuilder = new FlurryAgent.Builder()
                        .withLogEnabled(true)
                        .withConsent(new FlurryConsent(consentEnabled, annotations))
                        .withCaptureUncaughtExceptions(true)
                        .withContinueSessionMillis(10L)
                        .withLogLevel(Log.VERBOSE);

                // The key setting is cast to String, so a non-String value throws and is caught by
                // the outer catch.
                flurryBuilder.build(ExtensionManager.activity, (String) ExtensionManager.settings.get("flurry_key"));
                if (AnalyticsManager.consentEnabled)
                    AnalyticsManager.startSession();


                // The nested try keeps a remote-config failure separate from the agent setup
                // above.
                try {
                    // Both fields are cleared first, so if getInstance or the listener constructor
                    // throws, endSession sees null and skips unregistering.
                    FlurryManager.config = null;
                    FlurryManager.listener = null;
                    FlurryManager.config = FlurryConfig.getInstance();
                    FlurryManager.listener = new RemoteConfigListener();
                    FlurryManager.config.registerListener(FlurryManager.listener);
                    FlurryManager.config.fetchConfig();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void setConsentEnabled(boolean enabled) {

        consentEnabled = enabled;
    }

    public static void startSession() {
        Logger.log("Analytics Manager startSession");

        try {
            FlurryAgent.onStartSession(ExtensionManager.activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void endSession() {
        Logger.log("Analytics Manager endSession");

        try {
            FlurryAgent.onEndSession(ExtensionManager.activity);

            // Both fields must be checked, since init may have been skipped or failed partway.
            if (FlurryManager.config != null && FlurryManager.listener != null) {
                FlurryManager.config.unregisterListener(FlurryManager.listener);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logEvent(String event, ConfigStore dict) {
        Logger.log("Analytics Manager logEvent:" + event);
        eventParams.clear();
        Object[] keys = dict.getKeys();
        if (keys.length > 10) {
            Logger.log("WARNING!!! MORE THAN 10 PARAMETERS SENT WITH EVENT (MAX 10 for FLURRY, MAX 25 for Firebase)");
        }

        for (int i = 0; i < keys.length; i++) {
            // Spaces in keys and values become underscores, so "level name" with the value "World
            // 1" becomes "level_name" mapped to "World_1". Keys that differ only by a space or an
            // underscore collide, and the later one wins.
            eventParams.put(keys[i].toString().replaceAll(" ", "_"), dict.get(keys[i]).toString().replaceAll(" ", "_"));
            Logger.log(keys[i] + " --> " + dict.get(keys[i]));
        }
        try {
            // Passing false logs the event as untimed.
            FlurryAgent.logEvent(event, eventParams, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void reset() {

    }
}
