/*
 * Holds the state shared by frame animations: frames keeps one FrameData row per sequence, indexed
 * by sequence and frameIndex, plus the loop count and the Actor that receives callbacks.
 */
package com.taltavik.core;

import com.taltavik.cache.FrameData;

public abstract class AnimationBase {
    public FrameData[][] frames;

    public Actor owner;
    public int sequence;
    public int frameIndex;
    public int loopsLeft;

    public abstract void start();
    public abstract void advance();
    public void addFrames(FrameData[] list) {}
    public abstract int getFrameWidth();
    public abstract int getFrameHeight();
}
