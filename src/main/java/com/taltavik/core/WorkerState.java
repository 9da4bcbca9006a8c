/*
 * Global busy flag, false at class load, and a worker thread slot for background work.
 */
package com.taltavik.core;

public final class WorkerState {

    public static boolean busy;
    public static Thread worker;

    static {
        WorkerState.busy = false;
    }

}
