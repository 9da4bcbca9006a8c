/*
 * Android entry Activity: it builds a RelativeLayout, hands the layout and itself to the extension
 * library, and then adds the libGDX game view to the same layout. It also answers the game's
 * PlatformBridge calls by passing them to the Android framework and the library's NetworkUtils.
 */
package com.taltavik.app;

import android.os.Bundle;
import android.provider.Settings;
import android.widget.RelativeLayout;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.taltavik.cache.Game;
import com.taltavik.cache.Logger;
import com.taltavik.cache.PlatformBridge;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.utilities.NetworkUtils;

/**
 * The launcher: starts the extension library, then runs the game in a RelativeLayout that the
 * library's native ads share with the game view.
 */
public class LauncherActivity extends AndroidApplication implements PlatformBridge {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RelativeLayout layout = new RelativeLayout(this);
		// Set first, so gameObject is never null while onStartup and whatever it starts are
		// running.
		ExtensionManager.gameObject = layout;
		// onStartup stores this Activity in ExtensionManager.activity, which
		// NetworkUtils.getVersion and openInBrowser below read.
		ExtensionManager.onStartup(this);
		// Game receives this Activity as its PlatformBridge, so the methods below are what the
		// game calls.
		layout.addView(initializeForView(new Game(this), new AndroidApplicationConfiguration()));
		setContentView(layout);
	}

	@Override
	public String getLabel() {
		return getApplicationInfo().loadLabel(getPackageManager()).toString();
	}

	@Override
	public String getAppVersion() {
		try {
			// Any exception, including a missing package or ExtensionManager.activity not yet
			// being set, falls back to an empty string.
			return NetworkUtils.getVersion();
		} catch (Exception e) {
			Logger.logException("LauncherActivity->getDescription", e);
			return "";
		}
	}

	@Override
	public void rate() {
		// The market: URI goes through openInBrowser, which logs and swallows a failure to find an
		// Activity for it.
		NetworkUtils.openInBrowser("market://details?id=" + getPackageName());
	}

	@Override
	public String getAndroidId() {
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * The menu calls this each time it is left for another screen, so it must not end the program;
	 * the Activity holds nothing that outlives the menu.
	 */
	@Override
	public void shutdown() {
	}
}
