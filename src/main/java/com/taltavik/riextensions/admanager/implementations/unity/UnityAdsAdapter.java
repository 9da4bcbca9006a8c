/*
 * Acts as the single listener passed to UnityAds.initialize and forwards SDK callbacks to the ads
 * registered for each placement ID in a static map. Ready, start and finish callbacks carry a
 * placement and go only to that placement's listener, with a missing listener logged instead of
 * raised. Errors carry no placement, so they are sent to every registered listener.
 */
package com.taltavik.riextensions.admanager.implementations.unity;

import com.taltavik.riextensions.utilities.Logger;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.util.HashMap;
import java.util.Map;

public final class UnityAdsAdapter implements IUnityAdsListener {
    /**
     * Created on the first register; holds one listener per placement, with the last registration
     * winning.
     */
    private static Map<String, IUnityAdsListener> listeners;
    private static UnityAdsAdapter instance;

    /**
     * Private so getInstance is the only way in; the constructor also records itself as the shared
     * instance.
     */
    private UnityAdsAdapter() {
        instance = this;
    }

    public static UnityAdsAdapter getInstance() {
        if (instance == null) {
            instance = new UnityAdsAdapter();
        }

        return instance;
    }

    /**
     * Registers a listener to wait for the UnityAds callback.
     * @param placementId The placement the listener wants to receive
     * @param listener The actual listener
     */
    public static void register(String placementId, IUnityAdsListener listener) {
        if (listeners == null) {
            listeners = new HashMap<>();
        }
        listeners.put(placementId, listener);
        log("Registering receiver for " + placementId);
    }

    @Override
    public final void onUnityAdsReady(String placementId) {
        log("onUnityAdsReady(" + placementId + ")");

        try {
            // An unknown placement, or no registrations yet, makes this call throw a
            // NullPointerException, which is caught and logged.
            listeners.get(placementId).onUnityAdsReady(placementId);
        } catch (NullPointerException npe) {
            log("No receiver for " + placementId);
        }
    }

    @Override
    public final void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
        log("onUnityAdsError(" + error + "," + message + ")");
        // Each listener's exception is caught separately so one failing listener does not stop the
        // rest from hearing the error.
        for (String placementId : listeners.keySet()) {
            try {
                listeners.get(placementId).onUnityAdsError(error, message);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public final void onUnityAdsStart(String placementId) {
        log("onUnityAdsStart(" + placementId + ")");
        try {
            // Same lookup as the ready callback: an unregistered placement is only logged.
            listeners.get(placementId).onUnityAdsStart(placementId);
        } catch (NullPointerException npe) {
            Logger.log("No receiver for " + placementId);
        }
    }

    @Override
    public final void onUnityAdsFinish(String placementId, UnityAds.FinishState result){
        log("onUnityAdsFinish(" + placementId + "," + result + ")");
        try {
            // Routes the finish result to the placement's listener, which handles removal,
            // show-state reset and any reward.
            listeners.get(placementId).onUnityAdsFinish(placementId, result);
        } catch (NullPointerException npe) {
            log("No receiver for " + placementId);
        }
    }

    private static void log(String msg) {
        Logger.log("UnityAdsAdapter >>> " + msg);
    }
}
