/*
 * JUnit checks on core rules: how FrameTimer counts ticks, the GeometryUtils sliding, rotating and
 * splitting helpers, and how ScreenManager.update drops actors and tweens during a pass. The actor
 * and tween tests share ScreenManager's static lists and flag. Each of those tests builds a new
 * ScreenManager before filling the lists, and the counts asserted afterwards depend on the lists
 * starting empty.
 */
package com.taltavik.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CoreRulesTest {

    @Test
    public void frameTimerFiresOnceItsTicksPassTheDurationThenCountsAgain() {
        FrameTimer timer = new FrameTimer(0.5f);
        assertFalse(timer.tick()); // not started
        timer.running = true;
        // With a 0.5 duration the first 30 running ticks stay false and the 31st fires. The count
        // then starts over, so the next firing is again on the 31st tick.
        for (int i = 0; i < 30; i++) assertFalse(timer.tick());
        assertTrue(timer.tick());
        for (int i = 0; i < 30; i++) assertFalse(timer.tick());
        assertTrue(timer.tick());
        timer.reset();
        // Reset also stops the timer: a running one would have fired by the 31st of these 40
        // ticks.
        for (int i = 0; i < 40; i++) assertFalse(timer.tick());
    }

    @Test
    public void slidingAndRotatingHelpers() {
        assertEquals(0.3f, GeometryUtils.moveTowards(0, 1, 0.3f), 1e-6f);
        assertEquals(1f, GeometryUtils.moveTowards(0.9f, 1, 0.3f), 1e-6f);
        assertEquals(-800f, GeometryUtils.moveTowards(-780, -800, 40), 1e-6f);
        assertEquals(5f, GeometryUtils.moveTowards(5, 5, 40), 1e-6f);
        // Clockwise with y up: (1, 0) turns to (0, -1) about the origin, (11, 5) to (10, 4) about (10, 5).
        assertEquals(0f, GeometryUtils.rotatePointX(0, 0, 1, 0, 90), 1e-6f);
        assertEquals(-1f, GeometryUtils.rotatePointY(0, 0, 1, 0, 90), 1e-6f);
        assertEquals(10f, GeometryUtils.rotatePointX(10, 5, 11, 5, 90), 1e-5f);
        assertEquals(4f, GeometryUtils.rotatePointY(10, 5, 11, 5, 90), 1e-5f);
        // Unlike String.split, empty pieces are kept, including the trailing one left by the
        // separator at the end.
        assertEquals(Arrays.asList("a", "", "b", ""), Arrays.asList(GeometryUtils.split("a),(),(b),(", "),(")));
    }

    @Test
    public void actorsThatAskForRemovalLeaveWithoutSkippingTheNext() {
        List<String> updated = new ArrayList<>();
        // Building a ScreenManager first leaves the static actor list empty, which the final size
        // of 2 relies on.
        new ScreenManager();
        for (String name : new String[] {"bike", "explosion", "smoke"}) {
            ScreenManager.actors.add(new Actor() {
                public void update() {
                    updated.add(name);
                    // Every actor writes the one shared flag, so ScreenManager has to read it
                    // straight after each update; only the explosion leaves it true.
                    ScreenManager.removeRequested = name.equals("explosion");
                }
                public void draw(PolygonSpriteBatch g) {}
                public void onAnimationEnd() {}
            });
        }
        ScreenManager.update();
        ScreenManager.update();
        // The explosion is updated once and removed, and smoke still runs in that same pass, so
        // the removal does not skip the next actor.
        assertEquals(Arrays.asList("bike", "explosion", "smoke", "bike", "smoke"), updated);
        assertEquals(2, ScreenManager.actors.items.size());
    }

    @Test
    public void anExpiredTweenLeavesWithoutStoppingTheOthers() {
        new ScreenManager();
        long now = System.currentTimeMillis();
        for (int ms : new int[] {60000, 0, 60000}) {
            Movement m = new Movement();
            m.position = new Vec3();
            m.velocity = new Vec3(1, 0);
            m.remainingMs = ms;
            m.lastUpdateTime = now;
            ScreenManager.tweens.movements.add(m);
        }
        List<Object> tweens = new ArrayList<>(ScreenManager.tweens.movements.items);
        ScreenManager.update();
        assertEquals(Arrays.asList(tweens.get(0), tweens.get(2)), ScreenManager.tweens.movements.items);
        // The middle tween, with 0 ms left, is dropped, and in that same update the third still
        // moves by its velocity of 1.
        assertEquals(1f, ((Movement) tweens.get(2)).position.posX, 0);
    }
}
