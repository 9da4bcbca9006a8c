/*
 * Stand-in for the Unity Ads SDK (not served by any package registry). Written from the calls the
 * riextensions library makes; only those members exist. It plays no ad: once initialized, a
 * placement becomes ready when it is first asked about (reported to the listener), and show
 * reports start and then a completed finish for a ready placement.
 */
package com.unity3d.ads;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

public final class UnityAds {
	public enum FinishState { ERROR, SKIPPED, COMPLETED }

	public enum UnityAdsError { NOT_INITIALIZED, SHOW_ERROR }

	private static boolean initialized;
	private static IUnityAdsListener listener;
	private static final Set<String> readyPlacements = new HashSet<String>();

	private UnityAds() {
	}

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
		listener.onUnityAdsStart(placementId);
		listener.onUnityAdsFinish(placementId, FinishState.COMPLETED);
	}
}
