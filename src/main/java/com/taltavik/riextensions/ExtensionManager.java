/*
 * Holds the library's shared static state and runs its start. onStartup records the host Activity,
 * hooks lifecycle tracking and merges manifest meta-data into settings. It then either asks for
 * consent, or counts the launch and starts analytics, ads, notifications and the feedback request
 * in that order. Other parts of the library read these fields from several threads, which is why
 * several are volatile and extensions is a synchronized list.
 */
package com.taltavik.riextensions;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.taltavik.riextensions.admanager.AdManager;
import com.taltavik.riextensions.analytics.AnalyticsManager;
import com.taltavik.riextensions.consent.ConsentDialogRunnable;
import com.taltavik.riextensions.notification.PushNotificationManager;
import com.taltavik.riextensions.services.analytics.flurry.ConfigHolder;
import com.taltavik.riextensions.utilities.ConfigStore;
import com.taltavik.riextensions.utilities.Logger;
import com.taltavik.riextensions.utilities.NetworkUtils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shared state of the library and its start. The host Activity calls onStartup from onCreate and
 * sets gameObject to the RelativeLayout that holds the game view, which native ads are added to.
 */
public final class ExtensionManager {
	/** The host Activity; every part of the library uses it as its Context. */
	public static Activity activity;
	/**
	 * Keys such as flurry_key, unity_key, unity_start, unity_middle, unityVideo_video and
	 * feedback_url. onStartup adds the application's manifest meta-data for every key the host has
	 * not put itself; Flurry remote config may replace the values later (ConfigHolder.store).
	 */
	public static ConfigStore settings = new ConfigStore();
	/** Launches counted by onStartup, kept in the extension's SharedPreferences. */
	public static int launchCount;
	/** Set once the host Activity is finishing; running ad downloads stop waiting then. */
	public static volatile boolean exiting = false;
	/** The server's answer to the feedback request: ad orders, notification and dialog. */
	public static volatile JSONObject serverFeedback;
	/** Ads that are being shown hold themselves here until their network reports them closed. */
	public static List<Object> extensions = Collections.synchronizedList(new ArrayList<Object>());
	/** The RelativeLayout the game view sits in; set by the host Activity. */
	public static RelativeLayout gameObject;
	/** Whether one of the app's activities is resumed. */
	public static volatile boolean inForeground = false;
	/** Milliseconds a shown ad gets to report that it is on screen. */
	public static int timeout = 5000;
	/** The user's stored consent answer. */
	public static boolean userConsent = false;

	/**
	 * Keeps the lifecycle callbacks from being registered twice when onStartup runs again, for
	 * example after the consent answer.
	 */
	private static boolean lifecycleRegistered = false;

	/**
	 * Sets the library up for the activity. Without a stored consent answer it only shows the
	 * consent dialog, whose answer stores it and calls onStartup again. Otherwise it counts the
	 * launch and starts analytics, ads, notifications and the server feedback request.
	 */
	public static void onStartup(Activity activity) {
		// Stored first, because NetworkUtils.getValue below and every later helper reach
		// SharedPreferences and the UI thread through this field.
		ExtensionManager.activity = activity;
		// Cleared on each start, since an earlier Activity that finished may have left it set.
		exiting = false;
		trackLifecycle(activity);
		// Runs before the consent check, so settings is filled even on the start that only shows
		// the dialog.
		loadSettings(activity);

		String consent = NetworkUtils.getValue("userConsent", "NA");
		// "NA" is the default when no answer is stored, so a first start returns here without
		// counting the launch or starting any service.
		if (consent.equalsIgnoreCase("NA")) {
			Logger.log("ExtensionManager: asking for consent");
			activity.runOnUiThread(new ConsentDialogRunnable());
			return;
		}
		// Any stored text other than "true", in any letter case, parses as false.
		userConsent = Boolean.parseBoolean(consent);

		// The count is kept as text: a stored "4" gives launch 5, which is written back at once. A
		// stored value that is not a number throws NumberFormatException here.
		launchCount = Integer.parseInt(NetworkUtils.getValue("launchCount", "0")) + 1;
		NetworkUtils.setValue("launchCount", String.valueOf(launchCount));
		Logger.log("ExtensionManager: launch " + launchCount + ", consent " + userConsent);

		// Consent must be set before init, and remote config copies into the settings.
		AnalyticsManager.setConsentEnabled(userConsent);
		ConfigHolder.store = settings;
		AnalyticsManager.init();

		// initialize creates the stores that setDefaultOrders and init fill.
		AdManager.initialize();
		AdManager.setDefaultOrders();
		AdManager.init();

		PushNotificationManager.initialize();

		// Runs last, so the request parameters, which read launchCount and userConsent, carry this
		// launch's values.
		requestServerFeedback();
	}

	/**
	 * Copies the application's manifest meta-data into settings, as text, for keys not set yet.
	 */
	private static void loadSettings(Activity activity) {
		try {
			// GET_META_DATA is needed, or info.metaData stays null.
			ApplicationInfo info = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = info.metaData;
			if (metaData != null) {
				for (String key : metaData.keySet()) {
					// Keys already in settings win, so values the host puts before onStartup
					// override the manifest. Every value becomes a string; an integer meta-data 5
					// becomes "5".
					if (!settings.contains(key))
						settings.put(key, String.valueOf(metaData.get(key)));
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package is only logged, and settings then hold only what the host put.
			Logger.logException("ExtensionManager->loadSettings", e);
		}
	}

	/**
	 * Posts the standard parameters to settings' feedback_url on a new thread and keeps the JSON
	 * answer in serverFeedback. Without that key no request is made, and the ad orders and
	 * notifications that wait for the feedback give up after their timeouts.
	 */
	private static void requestServerFeedback() {
		final String url = (String) settings.get("feedback_url");
		if (url == null) {
			Logger.log("ExtensionManager: feedback_url not set, no server feedback");
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the UI thread because sendRequest blocks for up to the 15-second
				// connect and read timeouts. The body is the standard parameters without device
				// info, form-encoded and sent as a POST.
				String response = NetworkUtils.sendRequest(url, NetworkUtils.encodeParams(NetworkUtils.createConfigStore(false)), "POST");
				try {
					// A failed request leaves serverFeedback as it was, null on a first start;
					// text that is not JSON is logged and also leaves it unchanged.
					if (response != null)
						serverFeedback = new JSONObject(response);
				} catch (Exception e) {
					Logger.logException("ExtensionManager->requestServerFeedback", e);
				}
			}
		}).start();
	}

	/**
	 * Keeps inForeground and exiting up to date from the application's activity callbacks.
	 */
	private static void trackLifecycle(Activity activity) {
		// Set at once, because the callbacks only report changes that happen after they are
		// registered.
		inForeground = true;
		if (lifecycleRegistered)
			return;
		lifecycleRegistered = true;
		activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityResumed(Activity a) {
				// Any of the app's activities resuming counts as foreground, not only the host.
				inForeground = true;
			}

			@Override
			public void onActivityPaused(Activity a) {
				inForeground = false;
				// Only the library's own host Activity finishing marks the exit; other activities
				// pausing, or the host pausing without finishing, only clear inForeground.
				if (a == ExtensionManager.activity && a.isFinishing())
					exiting = true;
			}

			@Override
			public void onActivityCreated(Activity a, Bundle savedInstanceState) {}

			@Override
			public void onActivityStarted(Activity a) {}

			@Override
			public void onActivityStopped(Activity a) {}

			@Override
			public void onActivitySaveInstanceState(Activity a, Bundle outState) {}

			@Override
			public void onActivityDestroyed(Activity a) {}
		});
	}
}
