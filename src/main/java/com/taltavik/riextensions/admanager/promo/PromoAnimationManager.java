/*
 * Loads promotional animation settings kept as JSON under the storage key "promo_action_json",
 * applies them to a fixed set of named screen spots, and runs the configured actions. initialize()
 * reads the stored JSON and stops early if there is none, if the promoted package is already
 * installed, or if the launch limit is reached. Otherwise it either rebuilds spots from the stored
 * JSON or loops on registerPromoAction until the registered flag appears. registerPromoAction
 * first wipes the previous state through unregisterPromoAction, then parses spots; parsing fetches
 * asset files through PromoSpot.ensureFiles. All state is static and shared: spots, actions,
 * animationEvents, the spot indices and the initialized flag.
 */
package com.taltavik.riextensions.admanager.promo;

import android.content.Context;
import android.graphics.Color;

import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.notification.PushNotificationManager;
import com.taltavik.riextensions.utilities.Logger;
import com.taltavik.riextensions.utilities.NetworkUtils;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromoAnimationManager {
    public static PromoListener listener;
    public static boolean initialized = false;
    public static String promoDirectory = null;
    public static PromoSpot currentSpot = null;
    /**
     * Nine default spots, one per known screen name; loadSpots replaces this array with fresh
     * defaults and then fills in only the spots named in the JSON.
     */
    public static PromoSpot[] spots = {
            new PromoSpot("menu")        ,
            new PromoSpot("level_select"),
            new PromoSpot("character_select"),
            new PromoSpot("level_loading"),
            new PromoSpot("level_pause")  ,
            new PromoSpot("level_complete") ,
            new PromoSpot("level_over")    ,
            new PromoSpot("help")       ,
            new PromoSpot("credits")
    };
    /**
     * Set to -1 by initialize (after success or a caught exception) and by unregisterPromoAction.
     */
    public static int currentSpotIndex;
    /**
     * Starts at 0 and becomes -1 after unregisterPromoAction.
     */
    public static int lastSpotIndex = 0;
    /**
     * Top-level "actions" array of the promo JSON; runEventActions reads it when its thread runs,
     * not when the thread is started.
     */
    protected static JSONArray actions = null;
    /**
     * Maps each event's "eventName" to its "actions" array; rebuilt from scratch on every
     * registerAnimationEvents call.
     */
    public static HashMap<String, JSONArray> animationEvents = null;
    /**
     * Guards registerPromoAction against reentry; reset only at the end of that method.
     */
    private static boolean registering = false;

    public static String getDirectoryPath(String promo_animation_dir) {
        return ExtensionManager.activity.getDir(promo_animation_dir, Context.MODE_PRIVATE).getPath();
    }

    public static void initialize() {
        initialized = false;

        try {
            String fromStorage = NetworkUtils.getValue("promo_action_json", "null");
            // A missing key yields the default text "null", so a literal stored "null" is treated
            // the same as no configuration.
            if (fromStorage.equals("null")) {
                log("PROMO_ACTION_JSON is null");
                log("SENDING OFFLINE ANIMATION FOR USE");
                return;
            }

            JSONObject promoActionJson = new JSONObject(NetworkUtils.getValue("promo_action_json", null));

            // If the promoted package is already on the device, initialization stops and
            // initialized stays false.
            if (promoActionJson.has("promoting"))	{
                String promotedPackage = promoActionJson.getString("promoting");
                if (NetworkUtils.installedPackages().contains(promotedPackage))	{
                    log(promotedPackage + " is already installed hence returning");
                    return;
                }
            }

            JSONObject lastSeenJsonObject = new JSONObject(PushNotificationManager.getNotification());
            // Uses PushNotificationManager's stored notification data; once the launch limit is
            // reached, no spots or actions are set up.
            if(PushNotificationManager.isLaunchLimitReached(lastSeenJsonObject, false))	{
                log("launch count is expired");
                return;
            }

            promoDirectory = getDirectoryPath("promoAnim");
            // A previously registered JSON only needs its spots rebuilt; ensureFiles reuses
            // skeleton files that are already on disk.
            if (promoActionJson.has("promo_action_isregistered")) loadSpots(promoActionJson);

            // The loop ends only after registerPromoAction has put the flag on this same
            // JSONObject. While another registration holds the registering guard, the call returns
            // at once, and the loop retries every 500 ms.
            while (!promoActionJson.has("promo_action_isregistered")) {
                log("Promo action not registered");
                registerPromoAction(promoActionJson, true);
                NetworkUtils.sleep(500);
            }

            actions = promoActionJson.getJSONArray("actions");
            registerAnimationEvents(promoActionJson);
            log("Container Object Created");
            initialized = true;

        } catch(Exception ex) {
            log("Some exception occured while initializing");
            ex.printStackTrace();
        }

        // Skipped by the three early returns above, which leave currentSpotIndex unchanged.
        currentSpotIndex = -1;
    }

    /**
     * Runs each event's actions right away through doActions, then stores them by event name. With
     * a duplicate name, the later entry replaces the earlier in the map, but both sets of actions
     * have already run. An exception stops the remaining events and keeps the entries added so
     * far.
     */
    private static void registerAnimationEvents(JSONObject promoActionJSON) {
        animationEvents = new HashMap<String, JSONArray>();
        if (promoActionJSON.has("promo_animation_events")) {
            try {
                JSONArray animationEventsJSON = promoActionJSON.getJSONArray("promo_animation_events");
                for (int i = 0; i < animationEventsJSON.length(); i++) {
                    JSONObject eventJSON = animationEventsJSON.getJSONObject(i);
                    log("Registering Animation Event : " + eventJSON.getString("eventName"));
                    final JSONArray actions = eventJSON.getJSONArray("actions");
                    PushNotificationManager.doActions(actions, true);
                    animationEvents.put(eventJSON.getString("eventName"), actions);
                }
            } catch (Exception ex)  {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Missing required keys (name, animation, position, rotation, scale, or import_scale and files
     * when neither the spot nor the top level has them) throw out of this method. Malformed
     * numbers or colours also throw, because their unchecked exceptions are not caught here.
     */
    private static void loadSpots(JSONObject promoActionJSON) throws JSONException {
        // This local shadows the static field, which is therefore reached through the class name
        // below.
        JSONArray spots = promoActionJSON.getJSONArray("spots");
        PromoAnimationManager.spots = new PromoSpot[] {
                new PromoSpot("menu")        ,
                new PromoSpot("level_select"),
                new PromoSpot("character_select"),
                new PromoSpot("level_loading"),
                new PromoSpot("level_pause")  ,
                new PromoSpot("level_complete") ,
                new PromoSpot("level_over")    ,
                new PromoSpot("help")       ,
                new PromoSpot("credits")
        };

        for (int i = 0; i < spots.length(); i++) {
            JSONObject spot = spots.getJSONObject(i);
            String name = spot.getString("name");
            String animation = spot.getString("animation");

            //add for native ads
            String isNativeAd = "false";
            String drawableType = null;
            int drawableWidth = 0;
            int drawableHeight = 0;
            String drawableBone = null;

            int adWidth = 0, adHeight = 0, adBoneRotation = 0;
            String adBone = null;
            String triggerAnimationSmall = null, triggerAnimationLarge = null, popUpAnimation = null, transitionAnimation = null;
            String videoAnimation = null;

            String fileId="promoAnim";

            int adDuration = 0, adLoops = 0;

            //button changes
            String buttonBone=null;

            int buttonWidth = 0, buttonHeight = 0, buttonFontColor = Color.WHITE, buttonFontSize = 25;
            // Default matches PromoSpot's own closeButton default.
            String closeButton = "boundingbox2";


            Logger.log("has native ad " + isNativeAd);
            if (spot.has("isNativeAd")) {
                isNativeAd = spot.getString("isNativeAd");
            }

            // Boolean.parseBoolean accepts only "true" (any case); any other value leaves every
            // native-ad field at its default.
            if(Boolean.parseBoolean(isNativeAd)){
                if (spot.has("drawableType")){
                    drawableType = spot.getString("drawableType");
                    Logger.log("has drawable type " + drawableType);
                }
                if(spot.has("drawableBone")){
                    drawableBone = spot.getString("drawableBone");
                    Logger.log("has drawable bone " + drawableBone);
                }
                if(spot.has("drawableDimensions")) {

                    String drawableDimensions = spot.getString("drawableDimensions");
                    // Dimension strings are "width,height", e.g. "320,50" gives width 320 and
                    // height 50; a value without a comma throws ArrayIndexOutOfBoundsException.
                    drawableWidth = Integer.parseInt(drawableDimensions.split(",")[0]);
                    drawableHeight = Integer.parseInt(drawableDimensions.split(",")[1]);
                    Logger.log("has drawable dimensions " + drawableDimensions);
                }
                if(spot.has("adBone")){
                    adBone = spot.getString("adBone");
                }
                if(spot.has("adBoneRotation"))
                    adBoneRotation = Integer.parseInt(spot.getString("adBoneRotation"));
                if(spot.has("adDimensions"))
                {
                    String adDimension = spot.getString("adDimensions");
                    adWidth= Integer.parseInt(adDimension.split(",")[0]);
                    adHeight= Integer.parseInt(adDimension.split(",")[1]);
                }

                if(spot.has("triggerAnimationSmall"))
                    triggerAnimationSmall= spot.getString("triggerAnimationSmall");

                if(spot.has("triggerAnimationLarge"))
                    triggerAnimationLarge= spot.getString("triggerAnimationLarge");

                if(spot.has("popUpAnimation"))
                    popUpAnimation= spot.getString("popUpAnimation");

                if(spot.has("transitionAnimation"))
                    transitionAnimation= spot.getString("transitionAnimation");

                if(spot.has("adDuration"))
                    adDuration = Integer.parseInt(spot.getString("adDuration"));

                if(spot.has("adLoops"))
                    adLoops = Integer.parseInt(spot.getString("adLoops"));

                if(spot.has("buttonDimensions")){
                    String buttonDimensions = spot.getString("buttonDimensions");
                    // A value spelled "null" counts as absent and keeps the zero defaults, so no
                    // button size is stored later.
                    if(buttonDimensions != null && !buttonDimensions.equalsIgnoreCase("null")) {
                        buttonWidth = Integer.parseInt(buttonDimensions.split(",")[0]);
                        buttonHeight = Integer.parseInt(buttonDimensions.split(",")[1]);
                    }
                }
                if(spot.has("buttonFontColor") && !spot.getString("buttonFontColor").equalsIgnoreCase("null")){
                    // Upper-cased before parsing, e.g. "#ffffff" becomes "#FFFFFF", which is
                    // white; an unrecognised colour makes Color.parseColor throw.
                    buttonFontColor = Color.parseColor(spot.getString("buttonFontColor").toUpperCase());
                }

                if(spot.has("buttonFontSize") && !spot.getString("buttonFontSize").equalsIgnoreCase("null")){
                    buttonFontSize = Integer.parseInt(spot.getString("buttonFontSize"));
                }

                if(spot.has("buttonBone") && !spot.getString("buttonBone").equalsIgnoreCase("null")){
                    buttonBone = spot.getString("buttonBone");
                }

                if(spot.has("videoAnimation") && !spot.getString("videoAnimation").equalsIgnoreCase("null")){
                    videoAnimation= spot.getString("videoAnimation");
                }

                if(spot.has("closeButton") && !spot.getString("closeButton").equalsIgnoreCase("null")){
                    closeButton= spot.getString("closeButton");
                }
            }

            // Read for every spot, native or not; selects the subfolder under the promo directory
            // where ensureFiles looks for skeleton files.
            if(spot.has("file_id") && !spot.getString("file_id").equalsIgnoreCase("null")){
                fileId = spot.getString("file_id");
            }

            float importScale;
            // A spot-level import_scale or files entry overrides the top-level one.
            if(spot.has("import_scale")) importScale = Float.parseFloat(spot.getString("import_scale"));
            else importScale = Float.parseFloat(promoActionJSON.getString("import_scale"));

            JSONArray files;
            if(spot.has("files")) files = spot.getJSONArray("files");
            else files = promoActionJSON.getJSONArray("files");

            String position = spot.getString("position");
            // Position is "x,y", e.g. "120,-40" gives 120 and -40; scale is parsed the same way as
            // floats, e.g. "0.5,0.5".
            int positionX = Integer.parseInt(position.split(",")[0]);
            int positionY = Integer.parseInt(position.split(",")[1]);
            int rotation = Integer.parseInt(spot.getString("rotation"));

            String scale = spot.getString("scale");
            float scaleX = Float.parseFloat(scale.split(",")[0]);
            float scaleY = Float.parseFloat(scale.split(",")[1]);

            log("Spot to be loaded (" +
                    name + "," +
                    animation + ", " +
                    positionX + ", " +
                    positionY + ", " +
                    rotation + ", " +
                    scaleX + ", " +
                    scaleY + "," + drawableBone +
                    ")"
            );

            // Spots are matched by spotId, so JSON names outside the nine defaults are ignored.
            for (int j = 0; j < PromoAnimationManager.spots.length; j++) {
                PromoSpot s = PromoAnimationManager.spots[j];
                if (s.spotId.equals(name)) {
                    s.fileId = fileId;
                    // On failure the whole method returns. This spot keeps only its new fileId,
                    // and later JSON spots are left at their defaults.
                    if (!s.ensureFiles(files)) return;
                    s.importScale = importScale;

                    //add for native ads
                    s.animation = animation;
                    s.positionX = positionX;
                    s.positionY = positionY;
                    s.rotation = rotation;
                    s.scaleX = scaleX;
                    s.scaleY = scaleY;
                    //set values for native ads
                    s.nativeAd = Boolean.parseBoolean(isNativeAd);
                    s.drawableType = drawableType;
                    s.drawableBone = drawableBone;
                    s.drawableWidth = drawableWidth;
                    s.drawableHeight = drawableHeight;
                    s.adBone = adBone;
                    s.adWidth = adWidth;
                    s.adHeight = adHeight;
                    s.adBoneRotation = adBoneRotation;
                    s.popUpAnimation = popUpAnimation;
                    s.triggerAnimationSmall = triggerAnimationSmall;
                    s.triggerAnimationLarge = triggerAnimationLarge;
                    s.adDuration = adDuration;
                    s.adLoops = adLoops;
                    s.transitionAnimation = transitionAnimation;

                    s.buttonHeight = buttonHeight;
                    s.buttonWidth = buttonWidth;
                    s.buttonBone = buttonBone;

                    s.videoAnimation = videoAnimation;
                    s.closeButton=closeButton;
                    // Size is stored only when both parts are non-zero; font colour and size are
                    // always stored, with white and 25 as defaults.
                    if(buttonWidth != 0 && buttonHeight != 0) {
                        s.buttonStyle.put("buttonWidth", buttonWidth);
                        s.buttonStyle.put("buttonHeight", buttonHeight);
                    }
                    s.buttonStyle.put("buttonFontColor", buttonFontColor);
                    s.buttonStyle.put("buttonFontSize", buttonFontSize);


                    log("Spot loaded " + s);
                }
            }
        }
    }

    /**
     * Does nothing when actions is null or empty. Otherwise it runs the actions and reports an
     * impression for the given animation, file and spot on a new thread.
     */
    public static void runEventActions(String animation, String fileId, String spotId) {
        if (actions != null && actions.length() > 0) {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    PushNotificationManager.doActions(actions, false);
                    PushNotificationManager.sendPromoImpressions(actions, animation, fileId, spotId);
                }
            })).start();
        }
    }

    /**
     * Order matters: unregister deletes the promo directory and the stored JSON first, so
     * loadSpots then fetches assets into an empty folder. Only afterwards, when download is true,
     * is the JSON re-saved with the registered flag.
     */
    public static void registerPromoAction(JSONObject data, boolean download) {
        if (registering) return;
        registering = true;
        unregisterPromoAction(data);
        log("Registering promoAction " + data);
        if (download) {
            try {
                actions = data.getJSONArray("actions");

                 loadSpots(data);

                // This flag ends initialize's wait loop and lets the next initialize load spots
                // directly. It is set even if loadSpots returned early because a spot's files
                // could not be ensured.
                data.put("promo_action_isregistered", "true");
                NetworkUtils.setValue("promo_action_json", data.toString());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // Without download, only spots are rebuilt; actions are not updated, and the stored
            // JSON stays removed by the unregister step.
            try {

                loadSpots(data);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        registering = false;
    }

    /**
     * Clears disk files, stored JSON, the initialized flag and both indices; the spots array and
     * actions are left as they are, and data is only logged.
     */
    public static void unregisterPromoAction(JSONObject data) {
        try {
            log("Unregistering " + data);
            NetworkUtils.delete(new File(PromoAnimationManager.getDirectoryPath("promoAnim")));
            NetworkUtils.remove("promo_action_json");
            PromoAnimationManager.initialized = false;
            currentSpotIndex = -1;
            lastSpotIndex = -1;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    public static void log(String message) {
        Logger.log("PromoAnimationManager.java >>> " + message);
    }

    /**
     * Empty interface used only as the type of the listener field.
     */
    public interface PromoListener {
    }
}
