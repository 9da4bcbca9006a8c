/*
 * Loads and shows a Unity Ads placement as an interstitial. handleResponse checks the network and
 * settings, registers this object with UnityAdsAdapter under the placement, starts the SDK on the
 * UI thread if needed, then blocks while polling readiness; on success it adds itself to
 * ExtensionManager.extensions and remembers the placement. The SDK callbacks, routed through
 * UnityAdsAdapter, update the loading and failure flags, and onUnityAdsStart sets the static shown
 * flag that isReady reports after load. When the ad finishes it removes itself from the extensions
 * list and resets the AdManager show state unless release ran first.
 */
package com.taltavik.riextensions.admanager.implementations;

import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.admanager.AdAdapter;
import com.taltavik.riextensions.admanager.AdManager;
import com.taltavik.riextensions.admanager.implementations.unity.UnityAdsAdapter;
import com.taltavik.riextensions.utilities.ConfigStore;
import com.taltavik.riextensions.utilities.Logger;
import com.taltavik.riextensions.utilities.NetworkUtils;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

public class UnityInterstitialAd extends AdAdapter implements IUnityAdsListener {
    /**
     * Static, so one start callback marks every instance as shown; load clears it before each
     * show.
     */
    private static boolean shown = false;
    private static boolean initialized = false;

    private boolean loading = false;
    private boolean loadFailed = false;
    private String spotId = null;
    private boolean finished = false;

    public static void init() {
        log("unity ad init");
        shown = false;
        initialized = false;
    }

    @Override
    public final boolean handleResponse(String adKey, String spot) {
        if (!NetworkUtils.isNetworkAvailable()) return false;

        // Set before the settings checks, so the early returns below leave it true.
        loading = true;

        Object key = ExtensionManager.settings.get("unity_key");
        if(key == null){
            log("unity_key not found");
            return false;         
        }

        // Only the presence of this setting is checked, e.g. adKey "interstitial" needs
        // "unity_interstitial"; the placement actually polled and shown is spot.
        Object id = ExtensionManager.settings.get("unity_" + adKey);

        if(id == null){
            log("unity spot id not found");
            return false;
        }

        log("Unity about to cache " + adKey);
        // Registered before initialisation so the ready callback for spot reaches this object; a
        // later register for the same spot replaces it.
        UnityAdsAdapter.register(spot,this);

        ExtensionManager.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {   				
                try {
                    // Initialise only once per process, so a second ad's request reuses the
                    // running SDK.
                    if(!UnityAds.isInitialized()){                   
                        UnityAds.initialize(ExtensionManager.activity, (String)ExtensionManager.settings.get("unity_key"),UnityAdsAdapter.getInstance());
                        initialized = true;
                    }
                } catch (Exception ex) {
                    onLoadFailed();
                }   				
            }
        });

        // Wait up to ten seconds for the placement to become ready
        int count = 10;

        // Ten one-second sleeps with an early exit, so the caller is blocked for up to about ten
        // seconds.
        while(count > 0){
            NetworkUtils.sleep(1000);

            count--;

            if(UnityAds.isReady(spot)){
                break;
            }
        }

        // Readiness alone is not enough: an error callback in the meantime sets loadFailed and
        // rejects the ad.
        if(!loadFailed && UnityAds.isReady(spot)){
            ExtensionManager.extensions.add(this);
            this.spotId = spot;
            return true;
        }else{
            log("Unity ads not ready for spot" + adKey);
            return false;
        } 
    }

    @Override
    public final void load() {
        shown = false;
        UnityAds.show(ExtensionManager.activity, spotId);
    }

    @Override
    public final boolean isReady() {
        // Waits ExtensionManager.timeout first so the start callback has time to set shown after
        // load.
        NetworkUtils.sleep(ExtensionManager.timeout);
        return shown;
    }

    @Override
    public final synchronized void release() {
        // finished makes the later finish callback skip AdManager.resetShowState.
        finished = true;
        loading = false;
        loadFailed = true;
    }

    private void onLoadFailed() {
        log("unity ad failed to load");
        loading = false;
        loadFailed = true;
    }

    // IUnityAdsListener interface methods

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
        log("onUnityAdsError(" + error + "," + message + ")");
        onLoadFailed();
        ConfigStore cs = new ConfigStore();
        cs.put("unity ad error", error);
        cs.put("unity ad error string", message);
    }

    @Override
    public void onUnityAdsFinish(String placementId, UnityAds.FinishState result) {
        log("unity ad closed");
        ExtensionManager.extensions.remove(this);

        if(!finished){
            AdManager.resetShowState();
        }
    }

    @Override
    public void onUnityAdsReady(String placementId) {
        log("onUnityAdsReady(" + placementId + ")");
        log("unity ad loaded");
        // A ready callback clears loadFailed, so an earlier error is forgotten if the placement
        // becomes ready later.
        loading = false;
        loadFailed = false;
    }

    @Override
    public void onUnityAdsStart(String placementId) {
        log("unity ad shown");
        shown = true;

        // The display listener is optional; without one the start is only logged.
        if(AdManager.listener != null){
            AdManager.listener.onAdDisplayed();
        }
    }

    private static void log(String msg) {
        Logger.log("UnityAdInterstitial>>> " + msg);
    }
}
