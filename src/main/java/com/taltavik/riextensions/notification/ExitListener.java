package com.taltavik.riextensions.notification;

/**
 * Marker type; a non-null exitListener stops exit actions from finishing the activity.
 */
public interface ExitListener {
}
