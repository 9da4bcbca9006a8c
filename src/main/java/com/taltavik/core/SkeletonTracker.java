/*
 * Wraps a Spine skeleton with bounds computed on construction. Call update after the skeleton's
 * pose changes so the bounding polygons follow it.
 */
package com.taltavik.core;

import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonBounds;

public final class SkeletonTracker {
    private Vec3 slotsA;
    private Vec3 slotsB;
    private Vec3 slotsC;
    private Vec3 slotsD;
    SkeletonBounds bounds;
    Skeleton skeleton;

    public SkeletonTracker(Skeleton skeleton) {
        this.slotsA = new Vec3();
        this.slotsB = new Vec3();
        this.slotsC = new Vec3();
        this.slotsD = new Vec3();
        this.bounds = new SkeletonBounds();
        this.skeleton = skeleton;
        update();
    }

    public final void update() {
        // Passing true also refreshes the axis-aligned box around all the polygons.
        this.bounds.update(this.skeleton, true);
    }
}
