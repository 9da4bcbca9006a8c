/*
 * Loads and shows a Unity Ads placement as a rewarded video, following the same steps as the
 * interstitial: settings checks, registration with UnityAdsAdapter under the placement, one-time
 * SDK start on the UI thread, and a blocking readiness poll before it adds itself to
 * ExtensionManager.extensions. load shows the remembered placement and isReady waits
 * ExtensionManager.timeout before reporting whether the start callback fired. The finish callback
 * removes it from the extensions list, resets the AdManager show state unless release ran first,
 * and then rewards the user or reports a skip depending on how the video ended.
 */
package com.taltavik.riextensions.admanager.implementations;

import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.admanager.AdManager;
import com.taltavik.riextensions.admanager.VideoAdProvider;
import com.taltavik.riextensions.admanager.implementations.unity.UnityAdsAdapter;
import com.taltavik.riextensions.utilities.ConfigStore;
import com.taltavik.riextensions.utilities.Logger;
import com.taltavik.riextensions.utilities.NetworkUtils;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

public class UnityVideoAd extends VideoAdProvider implements IUnityAdsListener {
    /**
     * Static within this class only, so it is separate from the interstitial's flag; load clears
     * it and onUnityAdsStart sets it.
     */
    private static boolean shown = false;
    private static boolean initialized = false;

    public boolean loading = false;
    private boolean loadFailed = false;
    private boolean finished = false;

    private String videoSpotId = null;

    public static void init() {
        log("unity video ad init");
        shown = false;
        initialized = false;
    }

    @Override
    public final boolean handleResponse(String adKey, String spot) {
        if (!NetworkUtils.isNetworkAvailable()) return false;

        ConfigStore cs = new ConfigStore();
        cs.put("unity video ad spot", adKey);

        // Set before the checks below, so an early return leaves it true.
        loading = true;

        Object key = ExtensionManager.settings.get("unity_key");
        if(key == null){
            log("unity_key not found");
            return false;         
        }

        // Looked up under a fixed key, so adKey plays no part in finding the video setting; only
        // its presence matters.
        Object id = ExtensionManager.settings.get("unityVideo_video");

        if(id == null){
            log("unity video spot id not found");
            return false;
        }

        log("Unity video about to cache for " + spot);
        // Registration before initialisation lets the adapter route the ready callback for spot
        // here; registering the same spot again replaces this object.
        UnityAdsAdapter.register(spot,this);

        ExtensionManager.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {   				
                try {
                    // Skips initialisation when another ad already started the SDK.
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

        // Polls once a second for up to ten seconds, stopping early once the placement is ready;
        // the calling thread is blocked throughout.
        while(count > 0){
            NetworkUtils.sleep(1000);

            count--;

            if(UnityAds.isReady(spot)){
                break;
            }
        }

        // An error during the wait sets loadFailed and rejects the ad even if the placement became
        // ready; failure returns false without a log.
        if(!loadFailed && UnityAds.isReady(spot)){
            ExtensionManager.extensions.add(this);
            this.videoSpotId = spot;
            return true;
        } 

        return false;
    }

    @Override
    public final void load() {
        shown = false;
        UnityAds.show(ExtensionManager.activity, videoSpotId);
    }

    @Override
    public final boolean isReady() {
        // The sleep gives the start callback time to set shown after load.
        NetworkUtils.sleep(ExtensionManager.timeout);
        return shown;
    }

    @Override
    public final void release() {
        // Marks the ad finished so the finish callback skips AdManager.resetShowState.
        finished = true;
        loading = false;
        loadFailed = true;
    }

    public final void onLoadFailed() {
        log("unity video ad failed to load");
        loading = false;
        loadFailed = true;
    }

    // IUnityAdsListener interface methods

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
        log("onUnityAdsError(" + error + "," + message + ")");
        // The adapter broadcasts errors to every registered listener, so an error for any
        // placement fails this load too.
        onLoadFailed();
    }

    @Override
    public void onUnityAdsFinish(String placementId, UnityAds.FinishState result) {
        log("onUnityAdsFinish(" + placementId + "," + result + ")");
        log("unity video ad closed");
        ExtensionManager.extensions.remove(this);

        // resetShowState runs only when release has not been called; reward handling below runs
        // either way.
        if(!finished){
            AdManager.resetShowState();
        }

        // COMPLETED rewards the user and SKIPPED reports a skip; any other finish state does
        // neither.
        if(result == UnityAds.FinishState.COMPLETED)
        {
            AdManager.rewardUser(this);
        }
        else if(result == UnityAds.FinishState.SKIPPED)
        {
            AdManager.skipVideo(this);
        }
    }

    @Override
    public void onUnityAdsReady(String placementId) {
        log("onUnityAdsReady(" + placementId + ")");
        log("unity video ad loaded");
        loading = false;
        // Readiness clears an earlier failure, so a late ready callback undoes a previous error.
        loadFailed = false;
    }

    @Override
    public void onUnityAdsStart(String placementId) {
        log("onUnityAdsStart(" + placementId + ")");
        log("unity video ad shown");
        shown = true;

        if(AdManager.listener != null){
            AdManager.listener.onAdDisplayed();
        }
    }

    private static void log(String msg) {
        Logger.log("UnityAdVideo>>> " + msg);
    }
}
