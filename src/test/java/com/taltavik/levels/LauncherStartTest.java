/*
 * Runs a first start from splash to menu under Robolectric, then checks the menu music, the sound
 * button and the exit dialog on the shared static game state. The loop frames in wall-clock time,
 * and the later taps only work after Idle.later has moved past the server's dialog.
 */
package com.taltavik.levels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.badlogic.gdx.audio.Music;
import com.taltavik.cache.MusicTrack;
import com.taltavik.core.DialogBox;
import com.taltavik.core.Game;
import com.taltavik.host.GameHost;
import com.taltavik.riextensions.Idle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LauncherStartTest {

    /**
     * The track's Music sits in a private field, so it is read by reflection to ask the player
     * itself whether it plays.
     */
    private static boolean playing(MusicTrack track) throws Exception {
        Field music = MusicTrack.class.getDeclaredField("music");
        music.setAccessible(true);
        return ((Music) music.get(track)).isPlaying();
    }

    @Test
    public void splashThenMenuWithMusicThenSoundButtonAndBackKey() throws Exception {
        Idle.studioServer();
        long start = System.currentTimeMillis();
        GameHost host = new GameHost();
        assertTrue(Game.currentScene instanceof SplashScreen);
        // The consent page, then the server's dialog, take the taps and keys until answered.
        host.consent(true);

        while (!(Game.currentScene instanceof MenuScreen) && System.currentTimeMillis() - start < 20000)
            host.frame();
        assertTrue(Game.currentScene instanceof MenuScreen);
        // Reaching the menu must take at least three seconds of real time, so the splash is not
        // skipped.
        assertTrue(System.currentTimeMillis() - start >= 3000);
        assertTrue(playing(MenuScreen.menuMusic));
        Idle.later(host);

        // The sound button at the menu's top right turns sound, and with it the music, off and on.
        host.tap(768, 28);
        // The button toggles ScreenManager.soundEnabled, and the menu music follows it both ways.
        assertFalse(ScreenManager.soundEnabled);
        assertFalse(playing(MenuScreen.menuMusic));
        host.tap(768, 28);
        assertTrue(ScreenManager.soundEnabled);
        assertTrue(playing(MenuScreen.menuMusic));

        // Back opens the exit dialog over the menu; the menu stays current.
        host.key(KeyEvent.KEYCODE_BACK);
        // The dialog is added as the menu's only child instead of replacing the scene.
        assertEquals(1, Game.currentScene.getChildren().items.size());
        assertTrue(Game.currentScene.getChildren().get(0) instanceof DialogBox);
        assertTrue(Game.currentScene instanceof MenuScreen);
        // Idle.leave lets the start's work end so it does not block later tests.
        Idle.leave(host);
    }
}
