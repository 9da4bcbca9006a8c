/*
 * Keeps the ad spots the game has queued and makes sure each one has an ad on the way. scheduleAd
 * adds a spot and starts its download, and showAllAds later restarts downloads for queued spots
 * whose ad is neither ready nor loading. Both methods lock the class, so the list is only touched
 * under that lock.
 */
package com.taltavik.ads;

import com.taltavik.riextensions.admanager.AdManager;

import java.util.ArrayList;

/**
 * The ad spots the game has queued. AdManager drops a spot's ad from its cache once it is shown,
 * so the queued spots are kept here and downloaded again whenever the game passes a point where
 * an ad could have been shown.
 */
public final class AdScheduler {
	private static final ArrayList<String> spots = new ArrayList<>();

	private AdScheduler() {
	}

	/**
	 * Queues the spot, once, and starts downloading its ad.
	 */
	public static synchronized void scheduleAd(String spot) {
		// contains keeps each spot in the list once, but the download below starts on every call,
		// repeated or not.
		if (!spots.contains(spot))
			spots.add(spot);
		AdManager.downloadAd(spot);
	}

	/**
	 * Makes every queued spot showable: a spot with no ad ready and none downloading gets a new
	 * download, for example "start" right after it was shown.
	 */
	public static synchronized void showAllAds() {
		for (int i = 0; i < spots.size(); i++) {
			String spot = spots.get(i);
			if (!AdManager.isAdReady(spot) && !AdManager.isDownloading(spot))
				AdManager.downloadAd(spot);
		}
	}
}
