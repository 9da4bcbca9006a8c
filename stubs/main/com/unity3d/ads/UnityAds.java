/*
 * Stand-in for the Unity Ads SDK (not served by any package registry). Written from the calls the
 * riextensions library makes; only those members exist. Once initialized, a placement becomes
 * ready when it is first asked about (reported to the listener). show starts AdActivity, a plain
 * screen standing for the video: it reports start, then a completed view after PLAY_MS, or a
 * skipped one when BACK leaves it first.
 */
package com.unity3d.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

public final class UnityAds {
	public enum FinishState { ERROR, SKIPPED, COMPLETED }

	public enum UnityAdsError { NOT_INITIALIZED, SHOW_ERROR }

	/** How long an ad plays before it counts as viewed to its end. */
	public static final long PLAY_MS = 3000;

	private static boolean initialized;
	private static IUnityAdsListener listener;
	private static final Set<String> readyPlacements = new HashSet<String>();

	private UnityAds() {
	}

	/**
	 * Ignores activity and gameId and counts as initialized at once, whereas the Unity Ads SDK
	 * initializes asynchronously with its service for that game id.
	 */
	public static synchronized void initialize(Activity activity, String gameId, IUnityAdsListener adsListener) {
		listener = adsListener;
		initialized = true;
	}

	public static synchronized boolean isInitialized() {
		return initialized;
	}

	public static boolean isReady(String placementId) {
		boolean newlyReady;
		synchronized (UnityAds.class) {
			if (!initialized)
				return false;
			newlyReady = readyPlacements.add(placementId);
		}
		if (newlyReady)
			listener.onUnityAdsReady(placementId);
		return true;
	}

	public static void show(Activity activity, String placementId) {
		boolean ready;
		synchronized (UnityAds.class) {
			ready = readyPlacements.contains(placementId);
		}
		if (listener == null)
			return;
		if (!ready) {
			listener.onUnityAdsError(initialized ? UnityAdsError.SHOW_ERROR : UnityAdsError.NOT_INITIALIZED, "Placement " + placementId + " is not ready");
			return;
		}
		activity.startActivity(new Intent(activity, AdActivity.class).putExtra("placementId", placementId));
	}

	/** The ad's screen. */
	public static final class AdActivity extends Activity {
		private String placementId;
		private boolean finished;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			placementId = getIntent().getStringExtra("placementId");
			TextView text = new TextView(this);
			text.setText("Ad " + placementId);
			setContentView(text);
			new Handler(Looper.getMainLooper()).postDelayed(() -> end(FinishState.COMPLETED), PLAY_MS);
			listener.onUnityAdsStart(placementId);
		}

		@Override
		public void onBackPressed() {
			end(FinishState.SKIPPED);
		}

		private void end(FinishState state) {
			if (finished)
				return;
			finished = true;
			finish();
			listener.onUnityAdsFinish(placementId, state);
		}
	}
}
