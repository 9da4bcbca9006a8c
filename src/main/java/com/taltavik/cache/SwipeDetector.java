/*
 * Detects four-way swipes for up to four pointers at once. Game feeds touch positions through
 * addSample, which claims a slot per pointer id via findSlot, and calls update every fixed step
 * and again on touch up. update compares each slot's first and latest samples; when the larger
 * axis moves over 66 units it calls core.Game.handleSwipe with a direction code, clears the
 * history and locks the slot for 500 ms.
 */
package com.taltavik.cache;

public final class SwipeDetector
{
    /**
     * Measured in 800x480 units, since Game passes scaled coordinates.
     */
    int swipeThreshold;
    /**
     * A gesture whose first sample is older than this many milliseconds is dropped instead of
     * judged.
     */
    final int timeoutMs;
    final int sampleCapacity;
    /**
     * Four slots; -1 marks a free slot.
     */
    int[] pointerIds;
    /**
     * Indexed by slot, then sample, then 0 for x or 1 for y.
     */
    public int[][][] positionHistory;
    public long[][] timeHistory;
    /**
     * The shown code only ever sets this to 0, so comparisons always start from the slot's first
     * sample.
     */
    int[] startIndex;
    /**
     * -1 means the slot has no samples yet.
     */
    int[] lastIndex;
    /**
     * 0 lets the next sample through the one-millisecond check.
     */
    long[] lastSampleTime;
    boolean[] swipeDetected;
    long[] swipeStartTime;

	public SwipeDetector() {
		this.swipeThreshold = 66;
        this.timeoutMs = 1000;
        this.sampleCapacity = 1100;
        this.pointerIds = new int[]{-1, -1, -1, -1};
        this.positionHistory = new int[this.pointerIds.length][this.sampleCapacity][2];
        this.timeHistory = new long[this.pointerIds.length][this.sampleCapacity];
        this.startIndex = new int[this.pointerIds.length];
        this.lastIndex = new int[this.pointerIds.length];
        for (int i = 0; i < this.lastIndex.length; i++) {
            this.lastIndex[i] = -1;
        }
        this.lastSampleTime = new long[this.pointerIds.length];
        this.swipeDetected = new boolean[this.pointerIds.length];
        this.swipeStartTime = new long[this.pointerIds.length];
	}

	public final void addSample(int pointerId, int x, int y) {
        int slot = findSlot(pointerId);
        if (slot == -1) {
            return;
        }
        // Keeps at most one sample per millisecond per slot.
        if (System.currentTimeMillis() - this.lastSampleTime[slot] >= 1) {
            this.lastIndex[slot] += 1;
            this.positionHistory[slot][this.lastIndex[slot]][0] = x;
            this.positionHistory[slot][this.lastIndex[slot]][1] = y;
            this.timeHistory[slot][this.lastIndex[slot]] = this.lastSampleTime[slot] = System.currentTimeMillis();
        }
    }

    // Returns the slot of the pointer, claiming a free one if needed; -1 when all are taken
    final int findSlot(int pointerId) 
    {
        int length = this.pointerIds.length;
        for (int i = 0; i < length; i++) 
        {
            if (pointerId == this.pointerIds[i]) 
            {
                return i;
            }
        }
        for (int i2 = 0; i2 < length; i2++) 
        {
            if (this.pointerIds[i2] == -1) 
            {
                this.pointerIds[i2] = pointerId;
                return i2;
            }
        }
        return -1;
    }

    public final void update() {
        long now = System.currentTimeMillis();
        for (int i = 0; i < this.pointerIds.length; i++) {
            // Free slots and slots without samples are skipped.
            if (this.pointerIds[i] != -1 && this.lastIndex[i] != -1) {
                if (this.swipeDetected[i]) {
                    // A detected swipe holds the slot for 500 ms, then the slot is freed.
                    if (now - this.swipeStartTime[i] > 500) {
                        this.startIndex[i] = 0;
                        this.lastIndex[i] = -1;
                        this.lastSampleTime[i] = 0;
                        this.pointerIds[i] = -1;
                        this.swipeDetected[i] = false;
                    }
                } else if (this.timeHistory[i][this.startIndex[i]] == 0 || now - this.timeHistory[i][this.startIndex[i]] <= this.timeoutMs) {
                    int swipeX = this.positionHistory[i][this.startIndex[i]][0] - this.positionHistory[i][this.lastIndex[i]][0];
                    int swipeY = this.positionHistory[i][this.startIndex[i]][1] - this.positionHistory[i][this.lastIndex[i]][1];
                    // Equal magnitudes fall through to the vertical test.
                    if (Math.abs(swipeX) > Math.abs(swipeY)) {
                        if (Math.abs(swipeX) > this.swipeThreshold) 
                        {
                            if (swipeX > 0) 
                            {
                            	// Positive swipeX means x decreased, that is leftward movement.
                            	com.taltavik.core.Game.handleSwipe(118);
                                this.swipeDetected[i] = true;
                                this.swipeStartTime[i] = now;
                                this.startIndex[i] = 0;
                                this.lastIndex[i] = -1;
                                this.lastSampleTime[i] = 0;
                            } 
                            else 
                            {
                            	com.taltavik.core.Game.handleSwipe(119);
                                this.swipeDetected[i] = true;
                                this.swipeStartTime[i] = now;
                                this.startIndex[i] = 0;
                                this.lastIndex[i] = -1;
                                this.lastSampleTime[i] = 0;
                            }
                        }
                    } 
                    else if (Math.abs(swipeY) > this.swipeThreshold) 
                    {
                        if (swipeY > 0) 
                        {
                        	// Positive swipeY means y decreased, that is upward, since touch y
                        	// grows downward.
                        	com.taltavik.core.Game.handleSwipe(120);
                            this.swipeDetected[i] = true;
                            this.swipeStartTime[i] = now;
                            this.startIndex[i] = 0;
                            this.lastIndex[i] = -1;
                            this.lastSampleTime[i] = 0;
                        } 
                        else 
                        {
                            com.taltavik.core.Game.handleSwipe(121);
                            this.swipeDetected[i] = true;
                            this.swipeStartTime[i] = now;
                            this.startIndex[i] = 0;
                            this.lastIndex[i] = -1;
                            this.lastSampleTime[i] = 0;
                        }
                    }
                } 
                else 
                {
                    // The gesture is older than timeoutMs, so the slot is freed without a swipe.
                    this.startIndex[i] = 0;
                    this.lastIndex[i] = -1;
                    this.lastSampleTime[i] = 0;
                    this.pointerIds[i] = -1;
                    this.swipeDetected[i] = false;
                }
            }
        }
    }
}
