/*
 * Checks how the number of stars for a level 1 clear depends on the time already on the timer.
 * Each call rebuilds a Box2D world from the level map, binds the bodies through the private
 * bindBodies method, presets state and timer, then spins the rear wheel until the level reports a
 * clear. The test method sets the static game, display and sound state once, then probes each side
 * of every limit.
 */
package com.taltavik.levels;

import static org.junit.Assert.assertEquals;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.World;
import com.taltavik.StandIns;
import com.taltavik.core.BodyRegistry;
import com.taltavik.core.CameraController;
import com.taltavik.core.Game;
import com.taltavik.core.MapLoader;

import org.junit.Test;

import java.lang.reflect.Method;

/** The stars a clear earns: whole seconds of the ride against the level's limits. */
public class StarsByTimeTest {

    /** Level 1 ridden with accelerate held from a timer already at the given time; its stars. */
    private static int clearAfter(int elapsedMs) throws Exception {
        GamePlayView play = StandIns.bare(GamePlayView.class);
        BodyRegistry.init();
        World world = new World(new Vector2(0, -50), true);
        world.setContactListener(play);
        // The level is loaded into the same world whose contact listener is the view, so contacts
        // during the ride reach play.
        play.level = new MapLoader("/maps/map1.map", world);
        // bindBodies is private, so it is reached by reflection, and only after play.level is set.
        Method bind = GamePlayView.class.getDeclaredMethod("bindBodies");
        bind.setAccessible(true);
        bind.invoke(play);
        LevelData.setLevelThresholds();
        // The loop below runs only while state is 1, and the assertion afterwards expects 4, the
        // state of a cleared ride.
        play.state = 1;
        // elapsedTime is given in milliseconds; the star count is read from it once the ride ends.
        play.elapsedTime = elapsedMs;
        // At most 300 frames of 0.016 s, about 4.8 s of simulated ride; the loop stops on the
        // first frame whose step changes state.
        for (int frame = 0; frame < 300 && play.state == 1; frame++) {
            play.rearWheelBody.applyAngularImpulse(-GamePlayView.initialSpeed, true);
            world.step(0.016f, 8, 3);
        }
        // The world is disposed before the assertion, so a failed clear still frees it.
        world.dispose();
        assertEquals(4, play.state);
        return play.starCount;
    }

    @Test
    public void levelOneGivesThreeStarsUpToSevenSecondsTwoUpToTenAndOneUpToTwelve() throws Exception {
        StandIns.gdx();
        StandIns.storage();
        Game.width = 800;
        Game.height = 480;
        Game.display = new CameraController(null);
        ScreenManager.soundEnabled = false;
        ScreenManager.adsDisabled = true;
        LevelData.loadLevelData();

        // Each pair straddles one limit: 7999 ms is 7 whole seconds and earns three stars, while
        // 8000 is 8 and earns two; 10999/11000 and 12999/13000 do the same for two/one and
        // one/none.
        assertEquals(3, clearAfter(7999));
        assertEquals(2, clearAfter(8000));
        assertEquals(2, clearAfter(10999));
        assertEquals(1, clearAfter(11000));
        assertEquals(1, clearAfter(12999));
        assertEquals(0, clearAfter(13000));
    }
}
