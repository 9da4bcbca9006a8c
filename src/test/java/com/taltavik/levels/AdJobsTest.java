/*
 * Drives the ad flow end to end under Robolectric. Each test builds a GameHost and steps frames
 * with until until the menu and a cached ad appear. Taps, keys and scheduler calls then move it
 * through shows, closes and scene switches. Checks read the shared static state of Game, AdManager
 * and StudioServer, the SharedPreferences store holding consent and spent ad counts, and the
 * RIExtensions log. setUp must run first so the server answers and its record starts empty, and
 * tearDown restores the static minimum interval that several tests lower to zero.
 */
package com.taltavik.levels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.KeyEvent;

import com.taltavik.ads.AdScheduler;
import com.taltavik.cache.PlatformService;
import com.taltavik.core.Game;
import com.taltavik.host.GameHost;
import com.taltavik.host.StudioServer;
import com.taltavik.riextensions.Idle;
import com.taltavik.riextensions.admanager.AdManager;
import com.taltavik.riextensions.admanager.implementations.ServerSideAd;
import com.taltavik.riextensions.admanager.implementations.ServerSideAdActivity;
import com.taltavik.riextensions.utilities.NetworkUtils;
import com.unity3d.ads.UnityAds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.function.BooleanSupplier;

/**
 * The ad jobs through the launcher Activity, with the studio's server stand-in serving
 * stubs/server: its feedback orders "start" from the server-side ad first, then Unity Ads.
 */
@RunWith(RobolectricTestRunner.class)
public class AdJobsTest {
    /**
     * Created by each test or by startToMenu; every helper below acts on it, so it must be set
     * before they run.
     */
    GameHost host;

    @Before
    public void setUp() throws Exception {
        // Idle.studioServer makes the studio server answer the game's requests. Clearing its
        // record afterwards keeps counts such as the start-location requests local to one test.
        Idle.studioServer();
        StudioServer.requests.clear();
        // The consent page's answer, stored as the page stores it.
        prefs().edit().putString("userConsent", "true").commit();
    }

    @After
    public void tearDown() {
        // minIntervalSeconds is static and outlives the test, so a test that set it to zero would
        // otherwise let later tests show ads back to back.
        AdManager.minIntervalSeconds = 60;
    }

    private static android.content.SharedPreferences prefs() {
        // The same store as the consent answer written in setUp, where the ad code also keeps
        // spent counts such as serverside_start_NA.
        return RuntimeEnvironment.getApplication().getSharedPreferences(NetworkUtils.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Frames until done, for up to 25 s. */
    private void until(BooleanSupplier done) {
        // The boolean that Idle.frames returns is not checked here, so a wait that runs out only
        // shows up in the assertion after it.
        Idle.frames(host, done, 25000);
    }

    /** Starts the game and waits for the menu and the "start" ad. */
    private void startToMenu() {
        host = new GameHost();
        // Both conditions are needed: the menu can be current before the start ad has been cached,
        // and the tests below depend on that ad being ready.
        until(() -> Game.currentScene instanceof MenuScreen && AdManager.isAdReady("start"));
        assertTrue(AdManager.isAdReady("start"));
        // Idle.later takes the host past the server's dialog so the following taps reach the menu.
        Idle.later(host);
    }

    /** Play, then level 1's tile. */
    private void tapLevelOne() {
        // The first tap is Play on the menu; the second lands on level 1's tile once level select
        // is current, and the extra frame lets that tap take effect.
        host.tap(424, 192);
        until(() -> Game.currentScene instanceof LevelSelectScreen);
        host.tap(140, 160);
        host.frame();
    }

    /** BACK on the menu, then "Yes" once the dialog has faded in. */
    private void answerExitDialogYes() {
        host.key(KeyEvent.KEYCODE_BACK);
        // A second of frames lets the dialog fade in before Yes is tapped.
        host.run(1000);
        host.tap(335, 325);
    }

    private static String log() {
        StringBuilder all = new StringBuilder();
        // Entries are joined with newlines so a single contains check can find a message in any of
        // them.
        ShadowLog.getLogsForTag("RIExtensions").forEach(entry -> all.append(entry.msg).append('\n'));
        return all.toString();
    }

    @Test
    public void levelOneShowsTheServerSideAdAndItsCloseSwitchesScreensWhileTheIntervalHoldsBackTheNext() {
        startToMenu();
        // With the interval at zero, the show on entering level 1 cannot be refused for timing.
        AdManager.minIntervalSeconds = 0;
        tapLevelOne();
        // The ad is shown with its image and its beacons are sent; the switch waits for it.
        assertTrue(host.front instanceof ServerSideAdActivity);
        assertEquals("Bike trial: new levels", host.front.getIntent().getStringExtra("text"));
        assertEquals(400, ServerSideAd.pendingBitmap.getWidth());
        until(() -> StudioServer.received("beacon/view?ad=bike-trial").size() > 0);
        assertFalse(StudioServer.received("beacon/impression?ad=bike-trial").isEmpty());
        assertNull(Game.currentScene);
        // A tap on the image opens the click URL and closes the ad; gameplay is switched to.
        host.tap(400, 240);
        // The click URL is read from Robolectric's record of Activities started by the launcher.
        assertEquals("http://ads.example/click/bike-trial", shadowOf(host.activity).getNextStartedActivity().getDataString());
        // 502 is the command queued for gameplay once the ad has closed.
        until(() -> Game.pendingCommand == 502);
        assertNull(host.front);
        assertEquals(502, Game.pendingCommand);

        // Back to the menu within the minimum interval: "middle" is ready, but the show is refused
        // and the menu comes at once.
        AdManager.minIntervalSeconds = 60;
        // Waiting for the middle ad to be cached first means the refusal below comes from the
        // interval and not from a missing ad.
        until(() -> Game.currentScene != null && AdManager.isAdReady("middle"));
        // Gameplay's screen id, which the return to the menu reads.
        Game.currentScene.id = 502;
        // The count of started Activities is taken before the menu is requested. An unchanged
        // count afterwards shows no ad Activity was launched, and middle still being ready shows
        // it was not spent.
        int started = host.started.size();
        // Requesting 501 from gameplay is the return to the menu on which the middle ad's show is
        // tried and refused.
        ScreenManager.requestScreen(501);
        until(() -> Game.currentScene instanceof MenuScreen);
        assertTrue(Game.currentScene instanceof MenuScreen);
        assertEquals(started, host.started.size());
        assertTrue(AdManager.isAdReady("middle"));
    }

    @Test
    public void spentCachedCountsAreStoredAndTheNextStartAdComesFromUnity() {
        startToMenu();
        // The server-side ad filled "start" and spent its one count; Unity was not tried.
        assertEquals("0", prefs().getString("serverside_start_NA", null));
        assertNull(prefs().getString("unity_start_start", null));
        AdManager.minIntervalSeconds = 0;
        tapLevelOne();
        host.key(KeyEvent.KEYCODE_BACK);
        assertNull(host.front);
        // Counting the start-location requests before re-caching means an equal count afterwards
        // proves the server was not asked again once its count was spent.
        int asked = StudioServer.received("adLocation=start").size();
        // showAllAds caches ads again. With the server-side count at zero, the start ad must come
        // from Unity, whose own count is then stored as zero.
        AdScheduler.showAllAds();
        until(() -> AdManager.isAdReady("start"));
        assertTrue(AdManager.isAdReady("start"));
        assertEquals(asked, StudioServer.received("adLocation=start").size());
        assertEquals("0", prefs().getString("unity_start_start", null));
    }

    @Test
    public void exitDialogYesShowsTheEndAdAndThenEndsTheGame() {
        startToMenu();
        // As entering gameplay does.
        AdScheduler.scheduleAd("end");
        until(() -> AdManager.isAdReady("end"));
        AdManager.minIntervalSeconds = 0;
        answerExitDialogYes();
        // The end ad's Activity takes the front before the game ends, and the launcher stays alive
        // behind it until BACK closes the ad.
        until(() -> host.front != null);
        assertTrue(host.front instanceof ServerSideAdActivity);
        assertFalse(host.activity.isFinishing());
        host.key(KeyEvent.KEYCODE_BACK);
        until(() -> host.activity.isFinishing());
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void exitDialogYesEndsTheGameAtOnceWithAdsDisabled() {
        // With this key set, the exit waits on no ad, so no Activity is started at all.
        prefs().edit().putString("DisableAdsRIExtension", "true").commit();
        host = new GameHost();
        until(() -> Game.currentScene instanceof MenuScreen);
        Idle.later(host);
        answerExitDialogYes();
        until(() -> host.activity.isFinishing());
        assertTrue(host.activity.isFinishing());
        assertTrue(host.started.isEmpty());
    }

    @Test
    public void videoAdRewardsACompletedViewAndReportsASkippedOne() {
        startToMenu();
        // video1 is cached on its own, so the test waits for it even though the menu is already
        // up.
        until(() -> AdManager.isAdReady("video1"));
        AdManager.showAd("video1");
        host.frame();
        assertTrue(host.front instanceof UnityAds.AdActivity);
        // Running a little past UnityAds.PLAY_MS lets the video play to its end, which reports
        // COMPLETED and closes the ad Activity.
        host.run(UnityAds.PLAY_MS + 200);
        assertNull(host.front);
        assertTrue(log().contains("onUnityAdsFinish(video1,COMPLETED)"));
        assertFalse(log().contains("Ad skipped"));

        // The shown video is spent, so it is cached again before the second show.
        AdScheduler.showAllAds();
        until(() -> AdManager.isAdReady("video1"));
        AdManager.showAd("video1");
        host.frame();
        // BACK during playback closes the ad before it completes, which is what logs the skip.
        host.key(KeyEvent.KEYCODE_BACK);
        assertNull(host.front);
        assertTrue(log().contains("Ad skippedUnityVideoAd"));
    }

    @Test
    public void feedbackOrdersReplaceTheDefaultsAndErrorReportsArePosted() {
        startToMenu();
        // The feedback request brings the server's ad order, which is why start asked the
        // server-side ad and not Unity.
        assertFalse(StudioServer.received("games-backend.example/feedback.php").isEmpty());
        // By default "start" asks Unity first; the server's order asks the server-side ad first.
        assertFalse(StudioServer.received("adLocation=start").isEmpty());
        assertFalse(log().contains("Caching unity ad with spot = start"));

        PlatformService.reportError("AdJobsTest", new Exception("test report 1+1"));
        // Waiting until the first report has been posted means the next one is made while that
        // batch is in flight.
        until(() -> !StudioServer.received("reporterror.php").isEmpty());
        // Reported while the first batch is on its way: it goes with the next one.
        PlatformService.reportError("AdJobsTest later", new Exception("second"));
        // The first batch holds only the first report: its fields carry index 0, reportCount is 1,
        // and its stack trace begins in this test method.
        String report = StudioServer.received("errors.studio.example/misc/reporterror.php").get(0);
        assertTrue(report, report.contains("title0=AdJobsTest&") && report.contains("reportCount=1"));
        assertTrue(report, report.contains("innerexception0=test report 1+1&")
                && report.contains("stacktrace0=[com.taltavik.levels.AdJobsTest.feedbackOrders"));
        // The later report arrives as a batch of its own.
        until(() -> StudioServer.received("reporterror.php").size() > 1);
        assertTrue(StudioServer.received("reporterror.php").get(1).contains("title0=AdJobsTest later&"));
    }
}
