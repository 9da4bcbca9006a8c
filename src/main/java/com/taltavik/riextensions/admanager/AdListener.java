/*
 * Callbacks for ad events; AdManager calls onAdUnavailable on show-state reset and onAdLoadStarted
 * on native release.
 */
package com.taltavik.riextensions.admanager;

import com.taltavik.riextensions.utilities.ConfigStore;

public interface AdListener{


	public void onNativeAdReady(ConfigStore info);
	public void onAdDisplayed();
	public void onAdUnavailable();
	public void onAdLoadStarted();
}
