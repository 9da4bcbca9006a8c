/*
 * Runs the game on a Robolectric launcher Activity through GameHost, while StudioServer logs every
 * request the game makes. The tests step frames with Idle.frames until a condition over the static
 * PromoAnimClient and ExtensionManager fields holds. They then check the image fetches, impression
 * POSTs, click beacons and started activities. start() clears what an earlier test in this JVM
 * left behind: it interrupts and joins the init thread, clears the feedback, restarts the server
 * and writes consent, all before a GameHost is built.
 */
package com.taltavik.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.taltavik.host.GameHost;
import com.taltavik.host.StudioServer;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.Idle;
import com.taltavik.riextensions.ResourceIds;
import com.taltavik.riextensions.admanager.AdManager;
import com.taltavik.riextensions.admanager.implementations.ServerSideNativeAd;
import com.taltavik.riextensions.utilities.ConfigStore;
import com.taltavik.riextensions.utilities.NetworkUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Promos and native ads that the studio's server (its stand-in) offers, on the launcher Activity. */
@RunWith(RobolectricTestRunner.class)
public class PromoAnimClientTest {

    /**
     * Matches on the class's simple name and is true only once a scene named MenuScreen is
     * current.
     */
    private static boolean menu() {
        return Game.currentScene != null && Game.currentScene.getClass().getSimpleName().equals("MenuScreen");
    }

    /** The game started with consent given, after what an earlier start in this JVM left running. */
    private static GameHost start() throws Exception {
        Idle.quiet();
        // An init thread left from an earlier test is interrupted and joined, so it cannot load
        // into this game.
        if (PromoAnimClient.initThread != null) {
            PromoAnimClient.initThread.interrupt();
            PromoAnimClient.initThread.join();
        }
        ExtensionManager.serverFeedback = null;
        StudioServer.start();
        StudioServer.requests.clear();
        // Consent is stored before the GameHost is built, so the game starts with it already set.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.taltavik.extension", 0).edit()
                .putString("userConsent", "true").commit();
        return new GameHost();
    }

    private static void frames(GameHost host, BooleanSupplier until) {
        // Fails the test if the frames run out before the condition holds.
        assertTrue(Idle.frames(host, until));
    }

    private static boolean received(String text) {
        // True when any logged request contains the text.
        return !StudioServer.received(text).isEmpty();
    }

    @After
    public void tearDown() {
        // Removes the feedback_url that the native-ad test sets, so it does not carry into later
        // tests.
        ExtensionManager.settings.remove("feedback_url");
    }

    @Test
    public void promoFromTheFeedbackIsDrawnInTheMenuAndATapRunsItsActionsAndImpression() throws Exception {
        GameHost host = start();
        // Waits for the menu, with spot 0 active and its animation loaded.
        frames(host, () -> menu() && PromoAnimClient.currentSpotIndex == 0 && PromoAnimClient.currentSpine != null);
        assertEquals("menu", PromoAnimClient.currentSpot.spotId);
        assertEquals("promo", PromoAnimClient.currentSpine.animationName);
        assertTrue(received("GET ads.example/promo/menu/skeleton.png"));
        // The animation's event runs the action registered for it.
        frames(host, () -> received("POST ads.example/promo/impressionAnimation"));

        Idle.later(host);
        host.tap(120, 400);
        // The tap at (120,400) lands on the promo: the server gets the promo impression and an
        // activity is started.
        frames(host, () -> received("POST ads.example/promo/impressionPromo") && shadowOf(host.activity).peekNextStartedActivity() != null);
        // The impression names the spot the promo was shown in.
        assertTrue(StudioServer.received("impressionPromo").get(0).contains("<param name=\"impressionSpotName\">menu</param>"));
        assertEquals("market://details?id=com.example.trialpromo", shadowOf(host.activity).getNextStartedActivity().getDataString());
        // The promo took the tap: the menu did not get it.
        assertTrue(menu());

        // A spot that shows before its animation is cached is set up once the animation is there.
        Object spine = PromoAnimClient.spineCache.remove("menu"), sprite = PromoAnimClient.spriteCache.remove("menu");
        // With the menu's cached animation and sprite taken out and no spot chosen, one frame runs
        // before they are put back.
        PromoAnimClient.currentSpotIndex = -1;
        host.frame();
        PromoAnimClient.spineCache.put("menu", spine);
        PromoAnimClient.spriteCache.put("menu", sprite);
        // The spot has to pick up these same objects once they are back in the caches.
        frames(host, () -> PromoAnimClient.currentSpine == spine && PromoAnimClient.currentSprite == sprite);
        // A second initialisation loads the animations again.
        PromoAnimClient.init();
        // After init() runs again, the cache is filled and the current spine is the cached one.
        frames(host, () -> PromoAnimClient.spineCache.get("menu") != null && PromoAnimClient.currentSpine == PromoAnimClient.spineCache.get("menu"));
    }

    @Test
    public void nativeAdFromTheServerPopsUpInItsSpotAndItsCallToActionFiresTheClickBeacon() throws Exception {
        // This answer puts the native ad in the menu's spot, which the game shows without a level.
        ExtensionManager.settings.put("feedback_url", "http://games-backend.example/promo/native-in-menu.json");
        // feedback_url is set before start() builds the GameHost.
        GameHost host = start();
        // The spot takes up an ad that has come when it is shown, as the menu comes after the splash on a device.
        Idle.until(() -> PromoAnimClient.adClients.size() > 0);
        // Waits until the spot plays its trigger animation with noAnimation cleared, once a native
        // ad has arrived.
        frames(host, () -> menu() && PromoAnimClient.currentSpotIndex == 0 && PromoAnimClient.currentSpine != null
                && "trigger".equals(PromoAnimClient.currentSpine.animationName) && !PromoAnimClient.noAnimation);
        assertTrue(received("GET adserver.example/images/native-icon.png"));

        // A tap on the ad's icon pops the ad up with its views over the game.
        host.tap(90, 390);
        // The popup adds its views to the game's layout, so the layout has more than one child.
        frames(host, () -> ExtensionManager.gameObject.getChildCount() > 1);
        assertEquals("popup", PromoAnimClient.currentSpine.animationName);
        // At the ad bone, (60, 60) of the game's 800x480, and 300 wide as the spot says, in screen pixels.
        View ad = ExtensionManager.gameObject.findViewById(ResourceIds.Id.serverside_ad_container);
        // Game coordinates scale by the screen width over 800, so x 60 and width 300 are
        // multiplied by that factor.
        float scale = NetworkUtils.getScreenWidth() / 800f;
        assertEquals(60 * scale, ad.getX(), 1);
        assertEquals(300 * scale, ad.getLayoutParams().width, 1);
        host.click("Play");
        // Pressing Play sends the click beacon and opens the ad's click link.
        frames(host, () -> received("POST adserver.example/beacon/native-click"));
        assertEquals("http://ads.example/click/native", shadowOf(host.activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void eachAdThatTheSameNativeAdLoadsFiresItsClickBeacon() throws Exception {
        Idle.studioServer();
        StudioServer.requests.clear();
        // Here the ad is driven directly, with no GameHost and no AdManager listener.
        AdManager.listener = null;
        Activity activity = ExtensionManager.activity = Robolectric.buildActivity(Activity.class).setup().get();
        ServerSideNativeAd ad = new ServerSideNativeAd();
        // The same ad object is loaded twice, each time into a new layout.
        for (int clicks = 1; clicks <= 2; clicks++) {
            ExtensionManager.gameObject = new RelativeLayout(activity);
            assertTrue(ad.handleResponse(null, "NA"));
            ad.placeAt(250, 300, new ConfigStore(), false);
            ExtensionManager.gameObject.findViewById(ResourceIds.Id.server_ad_image).performClick();
            // The lambda needs an effectively final copy of the loop count.
            int n = clicks;
            // Waits until the beacon count equals this round's number, so the second load has to
            // fire a beacon of its own.
            Idle.until(() -> StudioServer.received("beacon/native-click").size() == n);
            assertEquals(clicks, StudioServer.received("beacon/native-click").size());
        }
    }
}
