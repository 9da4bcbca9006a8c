/*
 * Defines listeners that get an update signal and text messages.
 */
package com.taltavik.core;

public interface Callback {
    void onUpdate();
    void onMessage(String message);
}
