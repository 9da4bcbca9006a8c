/*
 * Fetches a house ad description from the server with a POST, keeps the last image URL and text
 * from its render entries, downloads the image, and takes the click URL and open flag from its
 * action entries and the impression URLs from its beacon array. handleResponse reports success
 * only when there is content (a downloaded image or text) and a non-blank click URL. load relies
 * on the fields handleResponse filled: it fires the beacons on a background thread and starts
 * ServerSideAdActivity with the text, click URL and beacons as intent extras. The bitmap goes to
 * the activity through the static pendingBitmap field rather than the intent.
 */
package com.taltavik.riextensions.admanager.implementations;

import android.content.Intent;
import android.graphics.Bitmap;

import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.admanager.AdAdapter;
import com.taltavik.riextensions.utilities.ConfigStore;
import com.taltavik.riextensions.utilities.Logger;
import com.taltavik.riextensions.utilities.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerSideAd extends AdAdapter {

    /**
     * Static handoff slot read by ServerSideAdActivity; load writes it and clears the instance
     * field, so after load only this slot holds the image.
     */
    public static Bitmap pendingBitmap;

    public Bitmap bitmap = null;
    public String imageUrl = null;
    public String text = null;
    public String clickUrl = null;
    public String[] beaconUrls = null;

    public boolean openOnClick = false;

    private boolean ready = false;

    public static void init() {
        Logger.log("serversidead init");
    }

    @Override
    public final boolean handleResponse(String adKey, String spot) {
        Logger.log("cache serversidead ad");
        boolean success = false;

        try {
            ConfigStore cs = NetworkUtils.createConfigStore(false);
            cs.put("adLocation", adKey);
            String result = NetworkUtils.sendRequest("http://ads.example/adManager/serverside/ad.php?gaID=0", NetworkUtils.encodeParams(cs), "POST");

            // A null reply, or one shorter than ten characters, counts as no ad and leaves success
            // false without parsing.
            if (result != null && result.length() >= 10) {
                JSONObject jsonObject = new JSONObject(result);
                JSONArray renders = jsonObject.getJSONArray("render");
                // Entries of the same type overwrite each other, so only the last image URL and
                // the last text are kept; other types are ignored.
                for (int jj = 0; jj < renders.length(); jj++) {
                    JSONObject object = renders.getJSONObject(jj);

                    String type = object.getString("type");
                    if (type.equals("image")) {
                        imageUrl = object.getString("url");
                        Logger.log("-----serverSideAd bitmapUrl = " + imageUrl);
                    } else if (type.equals("text")) {
                        text = object.getString("text");
                        Logger.log("-----serverSideAd text = " + text);
                    }
                }
                bitmap = NetworkUtils.downloadBitmap(imageUrl);
                // Content counts as present when an image URL was given and downloaded, or when
                // any text entry exists; otherwise actions and beacons are never read.
                if ((imageUrl != null && bitmap != null) || (text != null)) {
                    JSONArray actions = jsonObject.getJSONArray("action");
                    for (int j = 0; j < actions.length(); j++) {
                        JSONObject object = actions.getJSONObject(j);

                        if (object.getString("type").equals("url")) {
                            clickUrl = object.getString("url");
                            Logger.log("----clickUrl in cacheAd = " + clickUrl);
                        }
                        // Only an "action" value of exactly "1" turns openOnClick on, and the last
                        // action entry carrying the key decides it.
                        if (object.has("action")) {
                            openOnClick = object.getString("action").equals("1");
                        }
                    }
                    // A whitespace-only click URL such as "  " trims to empty and fails the ad
                    // even when content was found.
                    if (clickUrl != null && !clickUrl.trim().equals("")) {

                        // A missing "beacon" array throws here and lands in the catch below, so
                        // the ad fails after its other fields were already set.
                        JSONArray beacons = jsonObject.getJSONArray("beacon");

                        beaconUrls = new String[beacons.length()];
                        for (int jjj = 0; jjj < beaconUrls.length; jjj++) {
                            beaconUrls[jjj] = beacons.getString(jjj);
                        }
                        success = true;
                    }
                }
            }
        } catch (Exception ex) {
            // Any parse or network exception is logged and returns false, leaving whatever fields
            // were filled before the failure.
            Logger.log("<<Exception Invalid response for House AD-----!!!!!!");
            ex.printStackTrace();
        }
        return success;
    }

    @Override
    public final boolean isReady() {
        // Always reports ready, regardless of whether handleResponse succeeded.
        return true;
    }

    @Override
    public final void load() {
        // Fire the impression beacons in the background
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // If beaconUrls is null, the length read throws inside run and is caught, so
                    // no beacon is sent.
                    for (int i = 0; i < beaconUrls.length; i++) {
                        NetworkUtils.sendRequest(beaconUrls[i], null, "POST");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        thread.start();

        Intent intent = new Intent(ExtensionManager.activity, ServerSideAdActivity.class);
        intent.putExtra("text", text);
        intent.putExtra("clickUrl", clickUrl);
        intent.putExtra("beacons", beaconUrls);
        pendingBitmap = bitmap;
        bitmap = null;
        ExtensionManager.activity.startActivity(intent);
    }

    @Override
    public final void release() {}
}
