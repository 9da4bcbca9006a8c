/*
 * Plays frame sequences on a timer. Each addFrames call appends one sequence, and its frames share
 * about 400 ms. advance moves frameIndex on once the current frame's time has passed since
 * lastFrameTime. When a sequence runs past its end, advance decrements loopsLeft and either wraps
 * to frame 0 or holds the final frame and calls owner.onAnimationEnd. start rewinds to sequence 0
 * with one loop left. The -1 set in the constructor never decrements to zero, so before start the
 * animation loops forever.
 */
package com.taltavik.core;

import com.taltavik.cache.FrameData;

public final class Animation2 extends AnimationBase {
    public int[][] frameDurations = new int[1][];
    public long lastFrameTime = System.currentTimeMillis();

    public Animation2(Actor owner) {
        this.frames = new FrameData[1][];
        this.loopsLeft = -1;
        this.owner = owner;
    }

    @Override
    public final void addFrames(FrameData[] list) {
        // frames starts with one null row, so the first call fills row 0; both arrays are expanded
        // only when the last row is already taken, and the new list then goes in the last row of
        // each.
        if (this.frames[this.frames.length - 1] != null) {
            this.frames = GeometryUtils.expandRectRows(this.frames);
            this.frameDurations = GeometryUtils.expandIntRows(this.frameDurations);
        }
        this.frames[this.frames.length - 1] = list;
        int[] durations = new int[list.length];
        for (int i = 0; i < list.length; i++) {
            // Integer division splits 400 ms evenly, e.g. 3 frames get 133 ms each (399 in total);
            // more than 400 frames get 0 ms each, and an empty list gets an empty durations row.
            durations[i] = 400 / list.length;
        }
        this.frameDurations[this.frameDurations.length - 1] = durations;
    }

    @Override
    public final void start() {
        // The test is true for any sequence, so every call rewinds to frame 0 with one loop left
        // and restarts the frame timer.
        if (this.sequence == 0 || this.sequence != 0) {
            this.frameIndex = 0;
            this.loopsLeft = 1;
            this.lastFrameTime = System.currentTimeMillis();
        }
        this.sequence = 0;
    }

    @Override
    public final void advance() {
        long now = System.currentTimeMillis();
        // A duration of -1 holds the frame indefinitely; otherwise the frame changes only after
        // strictly more than its duration, e.g. more than 133 ms for a 3-frame sequence.
        if (this.frameDurations[this.sequence][this.frameIndex] != -1
                && now - this.lastFrameTime > (long) this.frameDurations[this.sequence][this.frameIndex]) {
            ++this.frameIndex;
            this.lastFrameTime = now;
            if (this.frameIndex >= this.frames[this.sequence].length) {
                --this.loopsLeft;
                // When loopsLeft reaches 0 it is set back to 1 and the index stays on the last
                // frame, so the callback fires again each time that frame's duration runs out.
                if (this.loopsLeft == 0 && this.loopsLeft >= 0) {
                    this.loopsLeft = 1;
                    this.frameIndex = this.frames[this.sequence].length - 1;
                    this.owner.onAnimationEnd();
                } else {
                    // A negative loopsLeft, such as the constructor's -1, keeps decreasing without
                    // hitting 0, so the sequence restarts from its first frame.
                    this.frameIndex = 0;
                }
            }
        }
    }

    @Override
    public final int getFrameWidth() {
        return this.frames[sequence][frameIndex].width;
    }

    @Override
    public final int getFrameHeight() {
        return this.frames[sequence][frameIndex].height;
    }
}
