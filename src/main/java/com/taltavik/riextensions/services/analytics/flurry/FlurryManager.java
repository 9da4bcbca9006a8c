/*
 * Connects Flurry remote config to the shared ConfigStore. After a fetch succeeds, the listener
 * activates the config. After activation, or a fetch that reports no change, it overwrites every
 * stored key with its remote string, keeping the stored value when the remote config has none.
 * Both the static config and ConfigHolder.store must be set before any callback arrives.
 */
package com.taltavik.riextensions.services.analytics.flurry;

import com.flurry.android.FlurryConfig;
import com.flurry.android.FlurryConfigListener;
import com.taltavik.riextensions.utilities.Logger;

public final class FlurryManager {
	/**
	 * Must be assigned before any listener callback fires, since every callback except
	 * onFetchError dereferences it.
	 */
	public static FlurryConfig config;
	
	public static FlurryConfigListener listener = new RemoteConfigListener();

	public static final class RemoteConfigListener implements FlurryConfigListener {

		@Override
		public void onFetchSuccess() {
			config.activateConfig();
		}

		@Override
		public void onFetchError(boolean isRetrying) {}

		@Override
		public void onActivateComplete(boolean isCache) {
			// Replace each stored default with the remote value, if any.
			for (Object k : ConfigHolder.store.getKeys()) {
				Logger.log("FlurryAgent " + k);
				
				// The stored value's string form is the fallback, so a non-string default is
				// stored back as a string by the put below.
				String defVal = ConfigHolder.store.get(k.toString()).toString();
				defVal = config.getString(k.toString(), defVal);
				
				ConfigHolder.store.put(k.toString(), defVal);
			}
		}

		@Override
		public void onFetchNoChange() {
			// Repeats the merge from onActivateComplete when the fetch reported no change.
			for (Object k : ConfigHolder.store.getKeys()) {
				Logger.log("FlurryAgent " + k);
				
				String defVal = ConfigHolder.store.get(k.toString()).toString();
				defVal = config.getString(k.toString(), defVal);
				
				ConfigHolder.store.put(k.toString(), defVal);
			}
		}
		
	}
}
