/*
 * Test helpers that poll a condition while keeping Robolectric's main looper, or the game host's
 * frames, running. This lets work handed between background threads, the main thread and the GL
 * thread finish. quiet inspects every live thread's stack for the library's worker methods.
 * studioServer, later and leave build on it and on frames to run one game start after another in
 * the same JVM.
 */
package com.taltavik.riextensions;

import com.taltavik.core.PromoAnimClient;
import android.view.View;

import com.taltavik.host.GameHost;
import com.taltavik.host.StudioServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Waits for the library's background threads while running what they post to the main looper. */
public final class Idle {
    /** Up to 20 s. */
    public static void until(BooleanSupplier done) throws InterruptedException {
        // The deadline is checked only between polls, and a condition still false at 20 s is not
        // reported, so callers that need it must assert it themselves.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            // The 20 ms sleep gives background threads time to run between idles of the main
            // looper.
            Thread.sleep(20);
        }
        // One more idle runs whatever was posted just as the condition turned true or the time ran
        // out.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Until no thread of an earlier start still waits for the server's answer, runs a waterfall or
     * runs AdManager's fail-safe check of a shown ad, so none takes up the answer, the ad spots or
     * the listener a test sets.
     */
    public static void quiet() throws InterruptedException {
        // Each thread's whole stack is turned into one string and searched for the method names,
        // so any frame whose text contains one of them counts as still busy.
        until(() -> Thread.getAllStackTraces().values().stream().map(Arrays::toString).noneMatch(
                s -> s.contains("checkServerNotifications") || s.contains("loadAdOrders") || s.contains("waterfall")
                        || s.contains("isReady")));
    }

    /**
     * For a start after what an earlier one in this JVM left running: quiet, no feedback of the
     * earlier start kept, and the studio's stand-in answering.
     */
    public static void studioServer() throws InterruptedException {
        quiet();
        // Cleared only after quiet, once no thread of the earlier start that might set it is still
        // running.
        ExtensionManager.serverFeedback = null;
        StudioServer.start();
    }

    /** Frames of the host until done, up to 30 s, so what the game posts to its GL thread runs too. */
    public static boolean frames(GameHost host, BooleanSupplier done) {
        return frames(host, done, 30000);
    }

    /** Frames of the host until done, for at most the given time; whether it is done. */
    public static boolean frames(GameHost host, BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        // There is no sleep here: each host frame is the unit of progress, and the final check
        // tells the caller whether the condition was met in time.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end)
            host.frame();
        return done.getAsBoolean();
    }

    /**
     * Frames until the server's dialog (the stand-in's feedback.json holds it) shows, then answers
     * it "Later", as a player does before playing: while it shows, it takes the taps and keys.
     */
    public static void later(GameHost host) {
        // Both checks are needed because getLatestAlertDialog can return a dialog that was already
        // dismissed.
        if (!frames(host, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()))
            throw new AssertionError("no server dialog");
        ArrayList<View> later = new ArrayList<>();
        ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView().findViewsWithText(later, "Later", View.FIND_VIEWS_WITH_TEXT);
        // The first view whose text matches is clicked; an empty list makes get(0) throw.
        later.get(0).performClick();
        // One more frame runs what the click posts.
        host.frame();
    }

    /**
     * Frames until the start's promo loader has ended: it waits for a post to the GL thread, and a
     * host left behind never runs it, so the loader would block the next start's for ever.
     */
    public static void leave(GameHost host) {
        // A null initThread means no loader was started, which counts as done at once.
        frames(host, () -> PromoAnimClient.initThread == null || !PromoAnimClient.initThread.isAlive());
    }
}
