package com.taltavik.riextensions.admanager;

/**
 * Base for video ads: the spots named video1, video2 ... take their ads from the video orders,
 * and a finished video rewards the user through AdManager.rewardUser.
 */
public abstract class VideoAdProvider extends AdAdapter {
}
