package com.taltavik.riextensions;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/** Waits for the library's background threads while running what they post to the main looper. */
public final class Idle {
    /** Up to 20 s. */
    public static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Until no thread of an earlier start still waits for the server's answer, runs a waterfall or
     * runs AdManager's fail-safe check of a shown ad, so none takes up the answer, the ad spots or
     * the listener a test sets.
     */
    public static void quiet() throws InterruptedException {
        until(() -> Thread.getAllStackTraces().values().stream().map(Arrays::toString).noneMatch(
                s -> s.contains("checkServerNotifications") || s.contains("loadAdOrders") || s.contains("waterfall")
                        || s.contains("isReady")));
    }
}
