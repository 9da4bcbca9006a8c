/*
 * Drives AdManager under Robolectric. setUp fills the library's settings and server feedback,
 * starts AdManager and waits for it, then installs ScreenManager as listener over a scene that
 * counts pause and resume calls. Tests download an ad for a spot, wait until it is ready, show it
 * and play the started ad activity, so the listener's callbacks land in those counters. The static
 * waterfall is also called directly on its own thread to trace how CachedCount entries choose the
 * providers of each pass. setUp and tearDown both wait for earlier background threads so none of
 * them acts on the next test's state.
 */
package com.taltavik.riextensions.admanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.taltavik.core.Game;
import com.taltavik.core.Scene;
import com.taltavik.levels.ScreenManager;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.Idle;
import com.taltavik.riextensions.admanager.implementations.UnityInterstitialAd;
import com.taltavik.riextensions.utilities.ConfigStore;
import com.taltavik.riextensions.utilities.NetworkUtils;
import com.unity3d.ads.UnityAds;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.concurrent.FutureTask;

/**
 * The ad waterfall. "serverside" never fills here (its server is out of reach) and "unity" fills
 * through the Unity Ads stand-in when the spot's unit ID is the spot's own name.
 */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    /**
     * Static because the Screen instance is replaced in every setUp; both are reset there after
     * start-up, so only calls from the test count.
     */
    static int paused, resumed;

    /** The game's scene, as ScreenManager (the game's AdListener) pauses and resumes it. */
    static final class Screen extends Scene {
        public void pause() { paused++; }
        public void resume() { resumed++; }
        public void update() {}
        public void drawBackground(PolygonSpriteBatch g) {}
        public void draw(PolygonSpriteBatch g) {}
        public void keyPressed(int k) {}
        public void keyReleased(int k) {}
        public void onPointerPressed(int i, int x, int y) {}
        public void onPointerReleased(int i, int x, int y) {}
        public void onPointerMoved(int x, int y) {}
        public void submit() {}
        public void onSwipe(int d) {}
        public void onFling(int d) {}
        public void onBackKey(int k) {}
        public void dispose() {}
    }

    @Before
    public void setUp() throws Exception {
        Idle.quiet();
        // Out of reach of the studio's server stand-in, should an earlier test have started it.
        System.clearProperty("http.proxyHost");
        // Both proxy properties are cleared, since the server could be reached over either scheme.
        System.clearProperty("https.proxyHost");
        ExtensionManager.activity = Robolectric.buildActivity(Activity.class).setup().get();
        ExtensionManager.settings = new ConfigStore();
        // unity_<spot> keys give each spot its Unity placement; video1 appears only under
        // unityVideo, and no key is given for video2.
        ExtensionManager.settings.put("unity_key", "game");
        ExtensionManager.settings.put("unity_start", "start");
        ExtensionManager.settings.put("unity_level_end", "level_end");
        ExtensionManager.settings.put("unityVideo_video", "video1");
        // Shortened for these tests and set back to 5000 in tearDown.
        ExtensionManager.timeout = 1000;
        ExtensionManager.exiting = false;
        // The server orders "level_end", which the defaults lack; the unity entry takes the unit ID
        // and cache count of the entry before it.
        ExtensionManager.serverFeedback = new JSONObject("{ads:[{spot:level_end,order:["
                + "{name:serverside,timeout:1,maxCacheCount:1,adUnitId:level_end},{name:unity,timeout:4}]}]}");
        // initialize, setDefaultOrders and init run in this order, and init completes in the
        // background, which is why initialized is then polled.
        AdManager.initialize();
        AdManager.setDefaultOrders();
        AdManager.init();
        Idle.until(() -> AdManager.initialized);
        paused = resumed = 0;
        Game.currentScene = new Screen();
        AdManager.setListener(new ScreenManager());
    }

    @After
    public void tearDown() throws Exception {
        // The fail-safe check of a shown ad ends before the next test's start resets its state.
        Idle.quiet();
        ExtensionManager.settings = new ConfigStore();
        ExtensionManager.timeout = 5000;
        ExtensionManager.serverFeedback = null;
        AdManager.listener = null;
        Game.currentScene = null;
    }

    @Test
    public void serverOrderFallsThroughToUnityAndItsShowPausesThenResumesTheGame() throws Exception {
        AdManager.downloadAd("level_end");
        Idle.until(() -> AdManager.isAdReady("level_end"));
        assertTrue(AdManager.isAdReady("level_end"));

        // An interval of 0 keeps the show from being refused as too soon after an earlier ad.
        AdManager.minIntervalSeconds = 0;
        AdManager.showAd("level_end");
        playStartedAd();
        assertEquals(1, paused);
        assertEquals(1, resumed);
        // Showing the ad uses it up, so the spot is no longer ready.
        assertFalse(AdManager.isAdReady("level_end"));

        // Within the interval another start/middle/end show is refused, and the game still gets
        // onAdUnavailable; other spots with no ad return without a callback.
        AdManager.minIntervalSeconds = 60;
        AdManager.showAd("middle");
        // resumed rises to 2 without a pause, which shows ScreenManager answering onAdUnavailable
        // by resuming the scene.
        assertEquals(2, resumed);
        // video2 is not one of the start/middle/end spots, so both counters stay as they were.
        AdManager.showAd("video2");
        assertEquals(2, resumed);
        assertEquals(1, paused);
    }

    @Test
    public void videoSpotTakesUnityVideoAndHoldsTheOtherVideoSpotMeanwhile() throws Exception {
        AdManager.downloadAd("video1");
        Idle.until(() -> AdManager.isAdReady("video1"));
        AdManager.downloadAd("video2");
        // A fixed 2.5 s wait, after which video2 must be neither downloading nor ready while
        // video1 holds a ready ad.
        Thread.sleep(2500);
        assertFalse(AdManager.isDownloading("video2") || AdManager.isAdReady("video2"));

        AdManager.showAd("video1");
        playStartedAd();
        assertEquals(1, paused);
        assertEquals(1, resumed);
        // Once video1 has been shown, video2's held download goes ahead and fills.
        Idle.until(() -> AdManager.isAdReady("video2"));
        assertTrue(AdManager.isAdReady("video2"));
    }

    @Test
    public void unityPlacementOtherThanTheSpotNameIsCheckedShownAndReported() throws Exception {
        // The placement "mid" differs from the spot name; setDefaultOrders is run again so the new
        // key reaches the middle spot's order.
        ExtensionManager.settings.put("unity_middle", "mid");
        AdManager.setDefaultOrders();
        AdManager.downloadAd("middle");
        Idle.until(() -> AdManager.isAdReady("middle"));
        AdManager.minIntervalSeconds = 0;
        AdManager.showAd("middle");
        playStartedAd();
        assertEquals(1, paused);
        assertEquals(1, resumed);
    }

    @Test
    public void shownAdWithoutListenerLetsTheNextDownloadRun() throws Exception {
        // With no listener the show still completes, and the second download on the same spot must
        // reach ready again.
        AdManager.listener = null;
        AdManager.downloadAd("level_end");
        Idle.until(() -> AdManager.isAdReady("level_end"));
        AdManager.minIntervalSeconds = 0;
        AdManager.showAd("level_end");
        playStartedAd();
        AdManager.downloadAd("level_end");
        Idle.until(() -> AdManager.isAdReady("level_end"));
        assertTrue(AdManager.isAdReady("level_end"));
    }

    /** Shows the ad screen that the Unity Ads stand-in started and lets it play to its end. */
    private static void playStartedAd() {
        // The intent of the activity the Unity Ads library started is used to build that activity,
        // then the main looper clock is advanced by PLAY_MS so the ad plays to its end.
        Intent ad = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(UnityAds.AdActivity.class, ad).setup();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(UnityAds.PLAY_MS));
    }

    private static AdAdapter pass(CachedCount[] ccs, boolean first) throws Exception {
        // waterfall runs on its own thread while this thread idles the main looper, so whatever
        // the providers post there can run before the result is read.
        FutureTask<AdAdapter> task = new FutureTask<>(() -> AdManager.waterfall("start", ccs, first));
        new Thread(task).start();
        Idle.until(task::isDone);
        return task.get();
    }

    @Test
    public void cachedCountsDecideWhichProvidersEachPassTries() throws Exception {
        // The stored count is read unless a reset is asked for, which drops it for the default.
        NetworkUtils.setValue("serverside_start_NA", "7");
        // The storage key is built as name_spot_id, here "serverside_start_NA"; with no reset,
        // refresh reads the stored "7" in place of the constructed count.
        CachedCount none = new CachedCount("serverside", 1, 1, "NA").refresh("start", false);
        assertEquals("serverside_start_NA", none.storageKey);
        assertEquals(7, none.cachedCount);
        none.refresh("start", true);
        assertEquals(1, none.cachedCount);
        assertNull(NetworkUtils.getValue("serverside_start_NA", null));
        // An empty spot leaves the spot part out of the key, giving name_id.
        assertEquals("unityVideo_v", new CachedCount("unityVideo", 1, 1, "v").refresh("", false).storageKey);

        // Built with a count of 0 and refreshed with a reset, so the default it falls back to is
        // also 0.
        CachedCount unity = new CachedCount("unity", 4, 0, "start").refresh("start", true);
        CachedCount[] ccs = {none, unity};
        // First pass: "serverside" is tried and spends its count; "unity" has none left, so it
        // is skipped.
        assertNull(pass(ccs, true));
        assertTrue(none.unfilled);
        assertTrue(unity.ignored);
        // The spent count is written back to storage: 1 becomes "0".
        assertEquals("0", NetworkUtils.getValue("serverside_start_NA", null));
        // Second pass: only what the first skipped is tried.
        assertTrue(pass(ccs, false) instanceof UnityInterstitialAd);
        // Both are now ignored, so the next first pass restores the default counts and tries
        // "serverside" again.
        assertNull(pass(ccs, true));
        assertTrue(none.unfilled);
        // The restored count of 1 was spent again by this pass, leaving 0.
        assertEquals(0, none.cachedCount);
        // A second pass after a first where everything went unfilled tries nothing and clears the marks.
        CachedCount[] one = {none};
        assertNull(pass(one, false));
        assertFalse(none.unfilled);
    }
}
