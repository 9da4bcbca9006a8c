/*
 * Holds one screen spot's animation placement and, when nativeAd is set, its native-ad and button
 * settings, filled by PromoAnimationManager.loadSpots. ensureFiles resolves the spot's folder as
 * the promo directory plus fileId and checks it for skeleton.atlas, skeleton.json and
 * skeleton.png. If any of them is missing, it copies assets whose paths start with "assets/" and
 * downloads all others. isInside keeps every resolved path under its base folder.
 */
package com.taltavik.riextensions.admanager.promo;

import com.taltavik.riextensions.utilities.ConfigStore;
import com.taltavik.riextensions.utilities.Logger;
import com.taltavik.riextensions.utilities.NetworkUtils;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;

/**
 * Designates a part of the screen where promotional animation should be displayed. Each spot
 * is identified by spotId and is associated with an animation which will be displayed there.
 * Spots are configured by {@link PromoAnimationManager}.
 */
public final class PromoSpot {
    public String spotId;
    public String animation;
    public int positionX, positionY, rotation;
    public float scaleX, scaleY;

    public float importScale;

    public String fileId;

    public File  atlasFile, jsonFile;

    //for native ads
    public boolean nativeAd=false;
    public String  drawableType=null;
    public int  drawableHeight=0;
    public int  drawableWidth=0;
    public String  drawableBone=null;


    public int  adWidth=0;
    public int  adHeight=0;
    public String adBone = null;
    public int adBoneRotation = 0;
    public String buttonBone = null;
    public String triggerAnimationSmall=null;
    public String triggerAnimationLarge=null;
    public String popUpAnimation= null;

    public int adDuration  = 0;
    public int adLoops = 0;
    public String transitionAnimation = null;
    public String videoAnimation = null;


    //button changes
    public int buttonWidth = 0;
    public int buttonHeight = 0;
    /**
     * Starts empty; loadSpots adds button size only when both parts are non-zero, and always adds
     * font colour and size.
     */
    public ConfigStore buttonStyle = new ConfigStore();
    public String closeButton = "boundingbox2";


    public PromoSpot(String id) {
        spotId = id;
        animation = null;
        positionX = 0;
        positionY = 0;
        rotation = 0;
        scaleX = 1.0f;
        scaleY = 1.0f;
        // With this default, files live in a "promoAnim" subfolder of the "promoAnim" directory.
        fileId = "promoAnim";
    }

    /**
     * Makes sure that provided paths of assets exist on the disk.
     *
     * @param assets A <code>JSONArray</code> of assets encoded as strings, e.g. assets/file.atlas.
     *
     * @return True if assets exist, false otherwise.
     */
    public final boolean ensureFiles(JSONArray assets) {

        boolean result = true;
        try {
            // Falls back to looking up the directory when initialize has not yet set
            // promoDirectory.
            String directory = (PromoAnimationManager.promoDirectory != null ? PromoAnimationManager.promoDirectory : PromoAnimationManager.getDirectoryPath("promoAnim"));

            File folder = new File(directory);
            File spotFolder = new File(folder, fileId);
            // A fileId such as "../x" resolves outside the promo folder and is rejected before
            // anything is written.
            if (!isInside(folder, spotFolder)) {
                logSpot("Invalid file id " + fileId);
                return false;
            }
            atlasFile = new File(spotFolder, "skeleton.atlas");
            jsonFile = new File(spotFolder, "skeleton.json");
            File pngfile=new File(spotFolder, "skeleton.png");

            // When all three files exist, nothing is fetched and result stays true.
            boolean promoFilesCorrect = atlasFile.exists() && jsonFile.exists() && pngfile.exists();
            if (!promoFilesCorrect) {
                String target;
                for (int i = 0; i < assets.length(); i++) {
                    String path = assets.getString(i);
                    // Keeps only the part after the last '/', e.g. "assets/promo/skeleton.atlas"
                    // gives "skeleton.atlas"; a path without '/' is used whole.
                    String asset = path.substring(path.lastIndexOf('/') + 1);
                    target = spotFolder.getPath() + "/" + asset;
                    // Catches names that survive the split. An asset of ".." resolves to the
                    // parent folder, and an empty name, from a path ending in '/', resolves to
                    // spotFolder itself; neither counts as inside, so both are rejected.
                    if (!isInside(spotFolder, new File(target))) {
                        logSpot("Invalid file name " + path);
                        return false;
                    }
                    if(path.startsWith("assets/")) {
                         //copy the bundled asset into the promo directory
                        boolean status = NetworkUtils.copyAsset(path, target);
                        // The first failed copy or download stops the loop with false, and files
                        // already fetched stay on disk.
                        if (status) continue;
                        else{
                            logSpot("Failed to copy file " + path);
                            return false;
                        }

                    } else {
                        boolean status = NetworkUtils.downloadFile(path, target);
                        if(status) continue;
                        else   {
                            logSpot("Failed to download file " + path);
                            return false;
                        }
                    }
                }
                // After fetching, only the atlas and json files are rechecked; the png is not.
                result = atlasFile.exists() && jsonFile.exists();//check animation files
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
            // Any exception, including IOException from resolving canonical paths, yields false.
            return false;
        }

        return result;
    }

    /**
     * Lists only a subset of the fields, for log output.
     */
    @Override
    public final String toString() {
        return "PromoSpot{" +
                "spotID='" + spotId + '\'' +
                ", animation='" + animation + '\'' +
                ", positionX=" + positionX +
                ", positionY=" + positionY +
                ", rotation=" + rotation +
                ", scaleX=" + scaleX +
                ", scaleY=" + scaleY +
                ", isNativeAd=" + nativeAd  +
                ", triggerAnimation=" + triggerAnimationSmall +
                ", popupAnimation=" + popUpAnimation +
                ", transitionAnimation=" + transitionAnimation  +
                '}';
    }

    private static boolean isInside(File base, File child) throws IOException {
        String basePath = base.getCanonicalPath();
        String childPath = child.getCanonicalPath();
        // The separator is appended so that a sibling sharing the prefix is not counted as inside:
        // with base "/d/promo", the child "/d/promoX/a" fails because it does not start with
        // "/d/promo/". A child equal to the base also returns false.
        return childPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    private static void logSpot(String message) {
        Logger.log("<<Promo Spot>> " + message);
    }
}
