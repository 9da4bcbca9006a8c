/*
 * Tests PromoAnimationManager's registration of a promo described in JSON. Each named spot fills
 * an entry of the static spots array with its animation, position, rotation and scales, and its
 * files are copied into a folder named by the spot's file_id. initialize later rereads the stored
 * JSON and loads it only while the stored notification has launches left and the promoted package
 * is not this app. setUp clears promoDirectory before each test.
 */
package com.taltavik.riextensions.admanager.promo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;

import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.utilities.NetworkUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PromoAnimationManagerTest {
    /**
     * Asset paths shared by every promo built here, inserted at the top level of its JSON.
     */
    static final String FILES = "files:['assets/menuview/skeleton.atlas','assets/menuview/skeleton.json','assets/menuview/skeleton.png']";

    @Before
    public void setUp() {
        ExtensionManager.activity = Robolectric.buildActivity(Activity.class).setup().get();
        PromoAnimationManager.promoDirectory = null;
    }

    /**
     * Wraps the given spot objects in a promo with a top-level import_scale of 0.5, one REWARD
     * action and a "tap" event.
     */
    private static JSONObject promo(String spots) throws Exception {
        return new JSONObject("{type:promo_anim,import_scale:0.5," + FILES
                + ",actions:[{type:REWARD}],promo_animation_events:[{eventName:tap,actions:[{type:REWARD}]}],spots:[" + spots + "]}");
    }

    @Test
    public void registeredPromoCopiesSpotFilesAndLoadsAgainAtTheNextStart() throws Exception {
        // The spot name fixes the array index: menu is read back from index 0 and help from index
        // 7.
        PromoAnimationManager.registerPromoAction(promo(
                "{name:menu,animation:idle,position:'120,-40',rotation:15,scale:'2,3',file_id:m1},"
                + "{name:help,animation:wave,position:'0,0',rotation:0,scale:'1,1',file_id:h1},"
                + "{name:nowhere,animation:x,position:'0,0',rotation:0,scale:'1,1'}"), true);
        PromoSpot menu = PromoAnimationManager.spots[0];
        assertEquals("idle", menu.animation);
        // position '120,-40' is split at the comma into X 120 and Y -40, and scale '2,3' in the
        // same way gives scaleY 3.
        assertEquals(120, menu.positionX);
        assertEquals(-40, menu.positionY);
        assertEquals(15, menu.rotation);
        assertEquals(3f, menu.scaleY, 0f);
        // menu has no import_scale of its own, so it takes the promo's 0.5; a spot's own value
        // wins, as the next test shows with 2.
        assertEquals(0.5f, menu.importScale, 0f);
        assertTrue(menu.atlasFile.exists() && menu.jsonFile.exists());
        // file_id names the folder each spot's files go to.
        assertEquals("m1", menu.atlasFile.getParentFile().getName());
        assertEquals("h1", PromoAnimationManager.spots[7].jsonFile.getParentFile().getName());
        // Registration stores the promo JSON with a promo_action_isregistered mark, which
        // initialize checks later.
        assertTrue(new JSONObject(NetworkUtils.getValue("promo_action_json", "{}")).has("promo_action_isregistered"));

        // The next start loads the stored promo while its notification has launches left.
        NetworkUtils.setValue("notification", "{maximum_launch_count:1}");
        PromoAnimationManager.initialize();
        assertTrue(PromoAnimationManager.initialized);
        assertEquals("wave", PromoAnimationManager.spots[7].animation);
        assertTrue(PromoAnimationManager.animationEvents.containsKey("tap"));
        // After a load no spot is current yet.
        assertEquals(-1, PromoAnimationManager.currentSpotIndex);
        // A stored promo without the registered mark is registered again and loads.
        JSONObject unmarked = new JSONObject(NetworkUtils.getValue("promo_action_json", null));
        unmarked.remove("promo_action_isregistered");
        NetworkUtils.setValue("promo_action_json", unmarked.toString());
        // Run as a daemon thread with a 10 s join, so a hung initialize neither blocks the test
        // past that nor keeps the JVM alive.
        Thread init = new Thread(PromoAnimationManager::initialize);
        init.setDaemon(true);
        init.start();
        init.join(10000);
        assertTrue(PromoAnimationManager.initialized);
        assertTrue(new JSONObject(NetworkUtils.getValue("promo_action_json", "{}")).has("promo_action_isregistered"));

        // No launches left, or the promoted app already installed: no promo.
        NetworkUtils.setValue("notification", "{maximum_launch_count:0}");
        PromoAnimationManager.initialize();
        assertFalse(PromoAnimationManager.initialized);
        NetworkUtils.setValue("notification", "{maximum_launch_count:1}");
        JSONObject stored = new JSONObject(NetworkUtils.getValue("promo_action_json", null));
        // put changes stored in place, so the object passed to unregisterPromoAction below also
        // names this app's package.
        NetworkUtils.setValue("promo_action_json", stored.put("promoting", NetworkUtils.getAppPackageName()).toString());
        PromoAnimationManager.initialize();
        assertFalse(PromoAnimationManager.initialized);

        PromoAnimationManager.unregisterPromoAction(stored);
        // Unregistering deletes the spot folders and the stored JSON, so the next initialize has
        // nothing to load.
        assertFalse(new File(PromoAnimationManager.getDirectoryPath("promoAnim"), "m1").exists());
        assertNull(NetworkUtils.getValue("promo_action_json", null));
        PromoAnimationManager.initialize();
        assertFalse(PromoAnimationManager.initialized);
    }

    @Test
    public void spotFieldsAndNativeAdSettingsParse() throws Exception {
        PromoAnimationManager.registerPromoAction(promo(
                "{name:level_pause,animation:a,position:'0,0',rotation:0,scale:'1,1',import_scale:2,isNativeAd:true,"
                + "adDimensions:'300,250',buttonDimensions:'80,40',buttonFontColor:'#ff0000',buttonFontSize:'null',"
                + "closeButton:'null',adDuration:5,adBone:ad},"
                + "{name:level_over,animation:b,position:'0,0',rotation:0,scale:'1,1',adDimensions:'300,250'}"), true);
        // level_pause is read back from index 4.
        PromoSpot pause = PromoAnimationManager.spots[4];
        assertTrue(pause.nativeAd);
        assertEquals(2f, pause.importScale, 0f);
        assertEquals(300, pause.adWidth);
        assertEquals(250, pause.adHeight);
        assertEquals(5, pause.adDuration);
        assertEquals("ad", pause.adBone);
        // buttonDimensions '80,40' splits into buttonWidth and buttonHeight.
        assertEquals(80, pause.buttonStyle.get("buttonWidth"));
        assertEquals(40, pause.buttonStyle.get("buttonHeight"));
        // The hex colour string is parsed into the Android colour int, '#ff0000' being Color.RED.
        assertEquals(Color.RED, pause.buttonStyle.get("buttonFontColor"));
        // The string 'null' is treated as absent: the font size becomes 25 and closeButton becomes
        // "boundingbox2".
        assertEquals(25, pause.buttonStyle.get("buttonFontSize"));
        assertEquals("boundingbox2", pause.closeButton);
        // Native-ad keys count only on native spots.
        assertEquals(0, PromoAnimationManager.spots[6].adWidth);
        assertFalse(PromoAnimationManager.spots[6].nativeAd);
    }

    @Test
    public void missingOrOutsideFilesStopTheLoad() throws Exception {
        // '../x' would put files outside the promo directory, and it stops the whole registration,
        // so even help, which is valid, gets no animation.
        PromoAnimationManager.registerPromoAction(promo(
                "{name:menu,animation:a,position:'0,0',rotation:0,scale:'1,1',file_id:'../x'},"
                + "{name:help,animation:b,position:'0,0',rotation:0,scale:'1,1'}"), true);
        assertNull(PromoAnimationManager.spots[0].animation);
        assertNull(PromoAnimationManager.spots[7].animation);
        assertFalse(new File(PromoAnimationManager.getDirectoryPath("promoAnim"), "../x").exists());

        // A listed file missing from the assets also leaves the spot without an animation.
        PromoAnimationManager.registerPromoAction(promo(
                "{name:menu,animation:a,position:'0,0',rotation:0,scale:'1,1',files:['assets/menuview/none.atlas']}"), true);
        assertNull(PromoAnimationManager.spots[0].animation);
    }
}
