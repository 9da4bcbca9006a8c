/*
 * Robolectric tests of the two cinematic screens, each started by open() with its two extras. The
 * web screen's test moves the main looper's clock around its 3000 ms timer, then clicks skip on a
 * fresh screen. The video screen's test checks the URI its VideoView got and the skip button's
 * visibility, then calls the completion listener itself instead of waiting for playback.
 */
package com.taltavik.riextensions.ui.Video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.VideoView;

import com.taltavik.riextensions.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CinematicTest {

    /**
     * value2 must be an Integer or a Boolean: any other type fails the Boolean cast with a
     * ClassCastException.
     */
    private static <T extends Activity> T open(Class<T> screen, String key, String value, String key2, Object value2) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(key, value);
        if (value2 instanceof Integer) intent.putExtra(key2, (Integer) value2);
        else intent.putExtra(key2, (Boolean) value2);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void webScreenShowsItsPageAndClosesAfterItsTimerOrOnSkip() {
        String page = "file:///android_asset/permission.html";
        Activity web = open(CinematicWebView.class, "url", page, "timer", 3000);
        assertEquals(page, shadowOf((WebView) web.findViewById(R.id.cinematicView)).getLastLoadedUrl());
        // The skip button shows in the dialog font.
        assertEquals("donotdelete/dialog_font.ttf", shadowOf(((Button) web.findViewById(R.id.skip_btn)).getTypeface()).getFontDescription().getFamilyName());
        // With 2900 ms of the 3000 ms timer gone on the looper's clock, the screen must still be
        // open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertFalse(web.isFinishing());
        // 200 ms more puts the clock at 3100 ms, past the timer, so by now the screen has
        // finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(web.isFinishing());

        web = open(CinematicWebView.class, "url", page, "timer", 3000);
        // The clock is not moved before this click, so this finish comes from the skip button and
        // not from the timer.
        web.findViewById(R.id.skip_btn).performClick();
        assertTrue(web.isFinishing());
    }

    @Test
    public void videoScreenPlaysItsRawVideoAndClosesWhenItEndsOrOnSkip() {
        Activity video = open(CinematicVideoView.CinematicFullVideoView.class, "videoName", "cinematic", "showButton", true);
        VideoView view = video.findViewById(R.id.cinematicFullVideoView);
        assertEquals("android.resource://com.taltavik.app/" + R.raw.cinematic, shadowOf(view).getVideoURIString());
        assertEquals(View.VISIBLE, video.findViewById(R.id.skip_btn).getVisibility());
        video.findViewById(R.id.skip_btn).performClick();
        assertTrue(video.isFinishing());

        video = open(CinematicVideoView.CinematicFullVideoView.class, "videoName", "cinematic", "showButton", false);
        assertEquals(View.INVISIBLE, video.findViewById(R.id.skip_btn).getVisibility());
        view = video.findViewById(R.id.cinematicFullVideoView);
        assertFalse(video.isFinishing());
        // Calls the listener the screen gave its VideoView, as the end of playback would. It gets
        // null for the MediaPlayer, so the listener has to finish the screen without using that
        // argument.
        shadowOf(view).getOnCompletionListener().onCompletion(null);
        assertTrue(video.isFinishing());
    }
}
