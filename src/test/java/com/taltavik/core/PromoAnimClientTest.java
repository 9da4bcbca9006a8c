package com.taltavik.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.taltavik.host.GameHost;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.admanager.promo.PromoAnimationManager;
import com.taltavik.riextensions.utilities.NetworkUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PromoAnimClientTest {

    private static boolean menu() {
        return Game.currentScene.getClass().getSimpleName().equals("MenuScreen");
    }

    @Test
    public void registeredPromoPlaysOnTheMenuAndATapRunsItsActions() throws Exception {
        ExtensionManager.activity = Robolectric.buildActivity(Activity.class).setup().get();
        NetworkUtils.setValue("userConsent", "true");
        NetworkUtils.setValue("notification", "{maximum_launch_count:5}");
        PromoAnimationManager.registerPromoAction(new JSONObject("{type:promo_anim,import_scale:1,"
                + "files:['assets/menuview/skeleton.atlas','assets/menuview/skeleton.json','assets/menuview/skeleton.png'],"
                + "actions:[{type:url,thread:ui,url:'market://details?id=promo'}],"
                + "spots:[{name:menu,animation:defaultAfterContinue2,position:'400,700',rotation:0,scale:'1,1'}]}"), true);

        GameHost host = new GameHost();
        long end = System.currentTimeMillis() + 30000;
        while (!(Game.currentScene != null && menu() && PromoAnimClient.currentSpine != null)
                && System.currentTimeMillis() < end)
            host.frame();
        assertEquals("menu", PromoAnimClient.currentSpot.spotId);

        host.tap(400, 220);
        Intent opened = shadowOf(host.activity).getNextStartedActivity();
        for (int i = 0; opened == null && i < 100; i++) {
            host.frame();
            opened = shadowOf(host.activity).getNextStartedActivity();
        }
        assertNotNull(opened);
        assertEquals("market://details?id=promo", opened.getDataString());
        assertTrue(menu());
    }
}
