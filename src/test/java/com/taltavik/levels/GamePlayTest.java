/*
 * Rides levels through the launcher Activity under Robolectric and checks the outcome on the
 * static game state. stored writes the stores before launch, and launch starts a GameHost past the
 * server's dialog. startFromTile then goes to level select and taps a tile until GamePlayView
 * reaches state 1. From there, tests press, hold and tap through the host or feed touches straight
 * to the libGDX view. Each launch first ends the previous host through tearDown, so a test can
 * launch twice and the next test never meets an unfinished start. Private fields are read by
 * reflection.
 */
package com.taltavik.levels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.physics.box2d.Body;
import com.taltavik.cache.GameStorage;
import com.taltavik.core.BodyRegistry;
import com.taltavik.core.DialogBox;
import com.taltavik.core.Game;
import com.taltavik.core.MenuItem;
import com.taltavik.core.SceneManager;
import com.taltavik.host.GameHost;
import com.taltavik.riextensions.Idle;
import com.taltavik.riextensions.analytics.AnalyticsManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Levels ridden through the launcher Activity: level select, load, ride, crash, clear, pause. */
@RunWith(RobolectricTestRunner.class)
public class GamePlayTest {
    /**
     * Null until launch; tearDown skips it when no launch happened.
     */
    private GameHost host;

    /**
     * The stores as the launcher finds them: the consent answered, so the ad library starts, with
     * its interstitial ads off (the ad jobs are tested on their own), and the given level progress
     * blocks s0, s1, ...
     */
    private static void stored(String... progress) {
        // Written before any host is built, since the launcher reads them on start. The consent
        // answer lets the ad library start, and DisableAdsRIExtension keeps its interstitials off.
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("com.taltavik.extension", 0).edit().putString("userConsent", "true")
                .putString("DisableAdsRIExtension", "true").commit();
        SharedPreferences.Editor game = app.getSharedPreferences("com.taltavik.Bike_Trial", 0).edit();
        // Block i goes to key s followed by i, so stored(a, b) fills s0 and s1 and leaves later
        // blocks for the game to fill in.
        for (int i = 0; i < progress.length; i++) game.putString("s" + i, progress[i]);
        game.commit();
    }

    /** Frames until done, for at most the given time. */
    private void until(BooleanSupplier done, long millis) {
        // Unlike a bare wait, a timeout fails the test here.
        assertTrue(Idle.frames(host, done, millis));
    }

    private static GamePlayView play() {
        // Valid only while GamePlayView is the current scene.
        return (GamePlayView) Game.currentScene;
    }

    /** Lets the start's promo loader end, so it does not block the next start. */
    @After
    public void tearDown() {
        if (host != null) Idle.leave(host);
    }

    /** The launcher with the studio's stand-in answering, past the server's dialog. */
    private void launch() throws Exception {
        // Ends a host left from an earlier launch in the same test before the new one starts.
        tearDown();
        Idle.studioServer();
        host = new GameHost();
        Idle.later(host);
    }

    /** The launcher, straight on to level select, then the tile at (x, y) until play can begin. */
    private GamePlayView startFromTile(int x, int y) throws Exception {
        launch();
        // 506 is level select, reached without passing the menu. The wait ends on state 1, the
        // level waiting to be ridden, which next, retry and the crash restart also return to
        // below.
        ScreenManager.requestScreen(506);
        host.tap(x, y);
        until(() -> Game.currentScene instanceof GamePlayView && play().state == 1, 5000);
        return play();
    }

    /** Holds accelerate (the left half) until the level is clear. */
    private void rideToTheClear() {
        // The touch at (200, 300) lies in the left half, and holding it across frames until state
        // 4 carries the bike over the finish.
        touch(MotionEvent.ACTION_DOWN);
        until(() -> play().state == 4, 5000);
        touch(MotionEvent.ACTION_UP);
    }

    private View view() {
        // Events dispatched here reach the game's input without the host's tap helpers, so a press
        // stays down until a matching ACTION_UP is sent.
        return ((AndroidGraphics) host.activity.getGraphics()).getView();
    }

    private void touch(int action) {
        // Times and meta state are zero; the event is recycled after dispatch because
        // MotionEvent.obtain takes it from a pool.
        MotionEvent event = MotionEvent.obtain(0, 0, action, 200, 300, 0);
        view().dispatchTouchEvent(event);
        event.recycle();
    }

    private void key(int action, int keyCode) {
        view().dispatchKeyEvent(new KeyEvent(action, keyCode));
    }

    private static Object field(Object owner, String name) throws Exception {
        return field(owner.getClass(), owner, name);
    }

    /**
     * With a null owner this reads a static field, as done for AnalyticsManager's event
     * parameters; setAccessible lets private fields be read.
     */
    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void levelSelectTurnsPagesAndOpensOnlyUnlockedLevels() throws Exception {
        stored();
        launch();
        until(() -> Game.currentScene instanceof MenuScreen, 6000);
        host.tap(424, 192); // Play
        until(() -> Game.currentScene instanceof LevelSelectScreen, 3000);
        LevelSelectScreen select = (LevelSelectScreen) Game.currentScene;
        // Tile 16 sits 800 pixels, one screen width, right of tile 1, so it starts the second
        // page.
        assertEquals(50, select.levelTiles.length);
        assertEquals(1, select.levelTiles[0].value);
        assertEquals(16, select.levelTiles[15].value);
        assertEquals(select.levelTiles[0].origin.posX + 800, select.levelTiles[15].origin.posX, 0.5f);

        host.tap(276, 160); // level 2 is locked
        host.run(100);
        assertSame(select, Game.currentScene);

        host.tap(756, 452); // next page: the tiles slide one screen width left
        host.run(500);
        // After the slide, tile 16 stands where tile 1 stood on page 1.
        assertEquals(96, select.levelTiles[15].origin.posX, 0.5f);
        Game.handleSwipe(119); // a swipe to the right goes back a page
        host.tap(400, 20); // the swipe's own release
        host.run(500);
        assertEquals(96, select.levelTiles[0].origin.posX, 0.5f);
        // Swipe 118 turns forward again, so the back button below first returns to page 1 and only
        // a second press leaves for the menu.
        Game.handleSwipe(118);
        host.tap(400, 20);
        host.run(500);
        host.tap(44, 452); // back: page 1 again
        host.run(500);
        assertSame(select, Game.currentScene);
        host.tap(44, 452); // back on page 1: the menu
        host.run(100);
        assertTrue(Game.currentScene instanceof MenuScreen);

        host.tap(424, 192);
        until(() -> Game.currentScene instanceof LevelSelectScreen, 3000);
        host.tap(148, 160); // level 1 is always open 
        until(() -> Game.currentScene instanceof GamePlayView, 5000);
        assertEquals(1, LevelData.currentLevel);
    }

    @Test
    public void levelOneLoadsThenAccelerateRidesToTheClearAndItsButtonsWork() throws Exception {
        stored();
        GamePlayView play = startFromTile(148, 160);
        // The map's ground and finish and the bike's parts are bound by name.
        assertNotNull(play.groundBody);
        assertNotNull(play.clearFixture);
        assertNotNull(play.frameFixture);
        assertNotNull(play.frontWheelJoint);
        assertNotNull(play.rearWheelJoint);
        assertFalse(play.running); // "TOUCH TO START"
        assertEquals(1, play.level.tiles.items.size());
        // Taken before the first press, to measure how far accelerate moves the bike.
        float startX = play.frameBody.getPosition().x;

        // Accelerate spins the rear wheel backwards (clockwise) and the bike moves on; braking
        // stops the wheel.
        host.hold(200, 300, 200);
        assertTrue(play.running);
        // A rate below -20 is the clockwise spin of accelerate; braking on the right half at (600,
        // 300) must bring it back above -15.
        assertTrue(play.rearWheelBody.getAngularVelocity() < -20);
        assertTrue(play.frameBody.getPosition().x > startX + 0.3f);
        host.hold(600, 300, 100);
        assertTrue(play.rearWheelBody.getAngularVelocity() > -15);

        rideToTheClear();
        // Level 1's three stars are saved in LevelData as well as on the view.
        assertEquals(3, play.starCount);
        assertEquals(3, LevelData.getStarCount((byte) 1));
        assertEquals(4, LevelData.getStarCount((byte) 2)); // unlocked
        assertNotNull(LevelData.getBestTimeText());
        assertTrue(play.clearSound.playing);
        // The clear sound plays and no idle sound remains.
        assertNull(play.idleSound);

        // Next resets the same GamePlayView object for level 2, so play stays valid for the
        // asserts that follow.
        host.tap(560, 440); // next
        assertEquals(1, play.state);
        assertEquals(2, LevelData.currentLevel);
        assertFalse(play.running);
        rideToTheClear();
        host.tap(400, 440); // replay
        assertEquals(1, play.state);
        assertEquals(2, LevelData.currentLevel);
        // Replay restarts the level on the same object with the clock back at zero.
        assertEquals(0, play.elapsedTime);
        rideToTheClear();
        host.tap(240, 440); // exit
        until(() -> Game.currentScene instanceof MenuScreen, 5000);
    }

    @Test
    public void leaningBackWhileAcceleratingFlipsTheBikeThenItExplodesAndTheLevelRestarts() throws Exception {
        stored();
        GamePlayView play = startFromTile(148, 160);
        Body firstFrame = play.frameBody;
        // One-element arrays let the afterFrame lambda update values the test reads afterwards.
        float[] steepest = {0};
        boolean[] exploded = {false};
        host.afterFrame = () -> {
            // The steepest angle is recorded only before the crash, so the tumble after it does
            // not count.
            if (!play.crashed) steepest[0] = Math.max(steepest[0], play.frameBody.getAngle());
            // The explosion counts only when its actor is on stage and its sound is playing in the
            // same frame.
            exploded[0] |= com.taltavik.core.ScreenManager.actors.items.contains(play.explosion) && play.explosionSound.playing;
        };
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT); // lean back
        host.hold(200, 300, 1500);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(steepest[0] > 0.8f); // the front went up
        assertTrue(exploded[0]);
        // Once the explosion has played the level starts again with a new bike.
        until(() -> !play.crashed, 2000);
        assertEquals(1, play.state);
        assertEquals(0, play.elapsedTime);
        assertFalse(play.running);
        assertNotSame(firstFrame, play.frameBody);
        assertEquals(0, play.frameBody.getAngle(), 0.05f);
        assertTrue(com.taltavik.core.ScreenManager.actors.items.isEmpty());
    }

    @Test
    public void zoomBeforeTheStartThenPauseContinueRetryAndQuit() throws Exception {
        stored();
        GamePlayView play = startFromTile(148, 160);
        Game.pause(); // the app is paused before the run starts: the level still waits
        host.run(200);
        assertFalse(play.running);
        assertEquals(0, play.elapsedTime);
        float from = play.level.posX;
        // The button at (40, 24) switches BodyRegistry.renderMode from 5 to 9 and, while panning,
        // moves the level's position more than 100 pixels.
        host.tap(40, 24); // zoom out: the camera pans along the level
        host.run(200);
        assertTrue(play.zoomed);
        assertEquals(9, BodyRegistry.renderMode);
        assertTrue(play.level.posX > from + 100);
        host.tap(40, 24); // and back to the bike
        assertFalse(play.zoomed);
        assertEquals(5, BodyRegistry.renderMode);
        // Zooming back restores the position to within one pixel.
        assertEquals(from, play.level.posX, 1);

        // A short hold starts the run so the pause button has a running level to stop; pausing
        // gives state 6 and continue returns to 1.
        host.hold(200, 300, 150);
        host.tap(760, 24); // pause
        assertEquals(6, play.state);
        assertFalse(play.running);
        host.tap(424, 184); // continue
        assertEquals(1, play.state);
        assertTrue(play.running);
        host.key(KeyEvent.KEYCODE_BACK); // back pauses, and back again plays on
        assertEquals(6, play.state);
        host.key(KeyEvent.KEYCODE_BACK);
        assertEquals(1, play.state);

        host.tap(760, 24);
        // Retry from the pause overlay resets like replay: state 1, zero time, and not running
        // until touched.
        host.tap(424, 264); // retry
        assertEquals(1, play.state);
        assertEquals(0, play.elapsedTime);
        assertFalse(play.running);
        host.hold(200, 300, 150);
        host.tap(760, 24);
        host.tap(424, 344); // quit
        until(() -> Game.currentScene instanceof MenuScreen, 5000);
    }

    @Test
    public void levelTenClearAsksForARatingAndFiveStarsOpenTheStore() throws Exception {
        // Levels 1 to 9 already hold three stars and level 10 is unlocked, so level 10's clear is
        // the one that asks for a rating.
        stored(" 333333333", "4000000000");
        GamePlayView play = startFromTile(660, 272); // level 10: second row, last column
        assertEquals(10, LevelData.currentLevel);
        rideToTheClear();
        // rateAppVisible and eventParams are private, hence the reflection; the map is read again
        // after each submit.
        assertTrue((Boolean) field(play, "rateAppVisible"));
        @SuppressWarnings("unchecked")
        Map<String, String> sent = (Map<String, String>) field(AnalyticsManager.class, null, "eventParams");

        host.tap(467, 231); // the fourth star
        host.tap(400, 332); // submit: thanks, and the overlay stays
        assertEquals(Map.of("UserRating", "4"), sent);
        // The thanks dialog is the overlay's only child, with id 701. Its OK item is taken from
        // SceneManager.queue so its centre can be tapped after the fade.
        DialogBox thanks = (DialogBox) play.getChildren().get(0);
        assertEquals(701, thanks.id);
        assertTrue((Boolean) field(play, "rateAppVisible"));
        MenuItem ok = (MenuItem) SceneManager.queue.get(0);
        host.run(400); // the dialog fades in
        host.tap((int) ok.itemData.getCenterX(), (int) ok.itemData.getCenterY());
        until(() -> play.getChildren().items.isEmpty(), 1000);
        assertFalse((Boolean) field(play, "rateAppVisible"));
        // Storing appRated marks the rating as done; overwriting it below makes the next clear ask
        // again.
        assertEquals("appRated", GameStorage.readValue("rateApp", null));

        // Asked again on a later clear, five stars open the store page.
        GameStorage.writeValue("rateApp", "---");
        host.tap(400, 440); // replay
        rideToTheClear();
        assertTrue((Boolean) field(play, "rateAppVisible"));
        host.tap(535, 231);
        host.tap(400, 332);
        assertEquals(Map.of("UserRating", "5"), sent);
        // Five stars start the store page for this package, read from Robolectric's record of
        // started Activities, and close the overlay.
        Intent store = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=" + RuntimeEnvironment.getApplication().getPackageName(), store.getDataString());
        assertFalse((Boolean) field(play, "rateAppVisible"));
    }

    @Test
    public void nextAfterLevelFiftyShowsTheVictoryThenTheCredits() throws Exception {
        // Blocks s0 to s4 give every level up to 49 three stars, and s5 unlocks level 50.
        stored(" 333333333", "3333333333", "3333333333", "3333333333", "3333333333", "4000000000");
        launch();
        LevelData.currentLevel = 50; // as its tile on the last page sets it
        // 502 opens gameplay for the level set just above.
        ScreenManager.requestScreen(502);
        until(() -> play().state == 1, 5000);
        rideToTheClear();
        host.tap(560, 440); // next
        // Next after the last level moves to state 8 instead of loading another level; a tap there
        // opens the credits.
        assertEquals(8, play().state);
        host.tap(400, 240);
        assertTrue(Game.currentScene instanceof CreditsScreen);
    }

    @Test
    public void starsAndUnlockedLevelsAreShownAgainWhenTheLauncherStartsAgain() throws Exception {
        stored();
        // Level 1 is cleared and the game exited, so the second launch must rebuild progress from
        // the stores alone.
        startFromTile(148, 160);
        rideToTheClear();
        host.tap(240, 440); // exit

        launch();
        ScreenManager.requestScreen(506);
        LevelSelectScreen select = (LevelSelectScreen) Game.currentScene;
        // The new start begins on level 2, the last unlocked one. Its tile shows zero stars even
        // though its stored count is 4, and level 3 stays locked.
        assertEquals(2, LevelData.currentLevel);
        assertEquals(3, select.levelTiles[0].stars);
        assertFalse(select.levelTiles[1].locked);
        assertEquals(0, select.levelTiles[1].stars);
        assertTrue(select.levelTiles[2].locked);
        host.tap(276, 160); // level 2 opens now
        until(() -> Game.currentScene instanceof GamePlayView, 5000);
    }
}
