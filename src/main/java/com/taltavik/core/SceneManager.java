/*
 * Keeps global static state for handlers that can be started and stopped: one current handler, a
 * queue of waiting ones and a deferred list that flush moves into the queue. switchTo stops the
 * old current handler, then stops and starts the new one and resets the shared timer. The queue is
 * created at class load, and both enqueue methods recreate it if it is null.
 */
package com.taltavik.core;

import com.taltavik.cache.IteratorCursor;
import com.taltavik.cache.Logger;
import com.taltavik.cache.ObjectList;

public final class SceneManager {

    public static ObjectList<PromoAnimHandler> queue;
    public static ObjectList<PromoAnimHandler> deferred;

    public static PromoAnimHandler current;
    public static PromoAnimHandler pending;

    public static boolean busy;
    public static boolean dirty;

    static float timer;

    private static boolean locked;
    private static int count;

    static PromoAnimHandler initial;

    static {
        SceneManager.queue = new ObjectList<>();
        SceneManager.deferred = new ObjectList<>();
        SceneManager.busy = false;
        SceneManager.dirty = false;
        SceneManager.count = 0;
        SceneManager.initial = SceneManager.current;
    }

    // Replaces the queue with the deferred handlers and empties the deferred list
    public static void flush() {
        // The two logs print the deferred and queue sizes, tab-separated, before and after the
        // move.
        Logger.log(SceneManager.deferred.items.size() + "\t" + SceneManager.queue.items.size(), (short) 1);
        // Clearing first means old queue entries are dropped rather than merged, and busy is reset
        // as well.
        clearQueue();
        SceneManager.busy = false;

        IteratorCursor iteratorCursor = SceneManager.deferred.iterator();
        while (iteratorCursor.advance()) {
            ((ObjectList) SceneManager.queue).add(iteratorCursor.current);
        }

        Logger.log(SceneManager.deferred.items.size() + "\t" + SceneManager.queue.items.size(), (short) 1);
        SceneManager.deferred.items.clear();
    }

    public static void unlock() {
        SceneManager.locked = false;
    }

    public static void enqueueItem(Vec3 item) {
        // A null item is ignored, unlike enqueue, which adds whatever it is given.
        if (item != null) {
            if (SceneManager.queue == null) {
                SceneManager.queue = new ObjectList<>();
            }

            SceneManager.queue.add(item);
        }
    }

    public static void enqueue(PromoAnimHandler handler) {
        if (SceneManager.queue == null) {
            SceneManager.queue = new ObjectList<>();
        }

        SceneManager.queue.add(handler);
    }

    public static void switchTo(PromoAnimHandler newCurrent) {
        if (SceneManager.current != null) {
            SceneManager.current.stop();
            SceneManager.current = null;
        }

        if (newCurrent != null) {
            SceneManager.current = newCurrent;
            // stop runs before start even on the new handler, so each switch begins it from the
            // state stop leaves.
            SceneManager.current.stop();
            SceneManager.current.start();
            SceneManager.timer = 0.0F;
        }

    }

    public static void clearQueue() {
        if (SceneManager.queue != null) {
            SceneManager.queue.items.clear();
        }
    }
}
