/*
 * Feeds raw libGDX touch and key events into cache.Game and checks the calls the current scene
 * receives, through a Recorder. setUp gives Game empty preferences and a PlatformBridge that
 * answers only defaults. It sizes the window at 1600x960, so every coordinate halves into the
 * 800x480 game space, and marks the device id as ready so touches do not seed it; the last test
 * clears that flag to check the seeding.
 */
package com.taltavik.cache;

import static org.junit.Assert.assertEquals;

import com.badlogic.gdx.Input.Keys;
import com.taltavik.StandIns;
import com.taltavik.StandIns.Recorder;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/** Touches and keys as libGDX hands them to cache.Game, on a 1600x960 window. */
public class TouchInputTest {
    private Game game;
    private Recorder scene;

    @Before
    public void setUp() {
        StandIns.storage();
        // Every PlatformBridge call returns a default, such as null for a string.
        game = new Game(StandIns.of(PlatformBridge.class, (n, a) -> null));
        game.resize(1600, 960);
        PlatformService.createSwipeDetector();
        // Set so that touches in the other tests do not feed the device id seed.
        com.taltavik.core.Game.uuidReady = true;
        // The Recorder becomes the scene that receives all input.
        com.taltavik.core.Game.currentScene = scene = new Recorder(506);
    }

    private static void pause() throws InterruptedException {
        Thread.sleep(3); // the detector keeps at most one sample a millisecond
    }

    /** A gesture from (x0, y0) to (x1, y1) in 800x480 units; returns the swipe codes it sent. */
    private List<String> swipe(int x0, int y0, int x1, int y1) throws InterruptedException {
        scene.calls.clear();
        // Game units are doubled into window pixels here, and the game halves them back.
        game.touchDown(x0 * 2, y0 * 2, 0, 0);
        pause();
        game.touchUp(x1 * 2, y1 * 2, 0, 0);
        List<String> swipes = new ArrayList<>();
        for (String call : scene.calls) if (call.startsWith("swipe")) swipes.add(call);
        return swipes;
    }

    @Test
    public void touchesAreScaledTo800x480AndAFastDragIsASwipe() throws Exception {
        // Window (600, 400) becomes game (300, 200); dragging 200 window pixels left moves 100
        // game units.
        game.touchDown(600, 400, 0, 0);
        pause();
        game.touchDragged(500, 400, 0);
        pause();
        game.touchUp(400, 400, 0, 0);
        // The press, move and release arrive first, and this leftward gesture's swipe is reported
        // only after the release.
        assertEquals(Arrays.asList("press 300 200", "move 250 200", "release 200 200", "swipe 118"), scene.calls);
    }

    @Test
    public void swipeDirectionsThresholdAndOneReportPerGesture() throws Exception {
        // Right, up and down give 119, 120 and 121 here. The fourth gesture moves 80 units on both
        // axes.
        assertEquals(Arrays.asList("swipe 119"), swipe(300, 200, 400, 200));
        assertEquals(Arrays.asList("swipe 120"), swipe(300, 200, 300, 100));
        assertEquals(Arrays.asList("swipe 121"), swipe(300, 200, 300, 300));
        assertEquals(Arrays.asList("swipe 121"), swipe(300, 200, 380, 280)); // a tie goes vertical
        assertEquals(Arrays.asList(), swipe(300, 200, 366, 200)); // 66 is not past the threshold
        // 67 units reports a swipe, so for this gesture the threshold falls between 66 and 67.
        assertEquals(Arrays.asList("swipe 119"), swipe(300, 200, 367, 200));

        // Frames step the detector during a drag; the gesture still reports once.
        scene.calls.clear();
        game.touchDown(600, 400, 0, 0);
        pause();
        game.touchDragged(600, 600, 0);
        // update is called by hand, as a frame would call it, after a 100-unit drag downward.
        game.swipeDetector.update();
        pause();
        game.touchDragged(600, 800, 0);
        game.swipeDetector.update();
        game.touchUp(600, 800, 0, 0);
        // The swipe is reported at the first update, between the two moves, and touchUp adds no
        // second one.
        assertEquals(Arrays.asList("press 300 200", "move 300 300", "swipe 121", "move 300 400", "release 300 400"), scene.calls);
    }

    @Test
    public void keysBecomeTheGameCodes() {
        // Each key reaches the scene as a fixed code, as asserted below, while BACK calls submit
        // instead of a key method.
        game.keyDown(Keys.LEFT);
        game.keyUp(Keys.LEFT);
        game.keyDown(Keys.S);
        game.keyDown(Keys.NUM_5);
        game.keyDown(Keys.BACK);
        assertEquals(Arrays.asList("key 116", "keyUp 116", "key 151", "key 108", "submit"), scene.calls);
    }

    @Test
    public void firstTouchesSeedTheDeviceIdOnce() {
        // Clearing both flags starts seeding from scratch; game.random and a second Random(7)
        // produce the same three numbers.
        com.taltavik.core.Game.uuidReady = false;
        com.taltavik.core.Game.uuidSeed = "";
        game.random = new Random(7);
        Random same = new Random(7);
        // The expected id is the hash of three "300200" touch strings followed by three random
        // numbers below 100, written as decimal text.
        String expected = "" + PlatformService.hashString("300200300200300200" + same.nextInt(100) + same.nextInt(100) + same.nextInt(100));
        game.touchDown(600, 400, 0, 0);
        game.touchDown(600, 400, 0, 0);
        assertEquals(null, GameStorage.readValue("UUID", null)); // 12 characters are not enough
        // The third touch brings the seed to 18 characters, which is enough to store the id under
        // "UUID".
        game.touchDown(600, 400, 0, 0);
        assertEquals(expected, GameStorage.readValue("UUID", null));
        // A later touch at other coordinates leaves the id as stored.
        game.touchDown(10, 10, 0, 0);
        assertEquals(expected, com.taltavik.core.Game.uuid);

        // Fixed inputs pin hashString's results, including one whose arithmetic overflows int.
        assertEquals(19442, PlatformService.hashString("ab"));
        assertEquals(17, PlatformService.hashString(""));
        assertEquals(221514359, PlatformService.hashString("zzzzzzz")); // -221514359 after overflow
    }
}
