package com.taltavik.core;

import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.AnimationStateData;
import com.esotericsoftware.spine.Event;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonBounds;
import com.esotericsoftware.spine.SkeletonData;
import com.esotericsoftware.spine.SkeletonRenderer;
import com.taltavik.cache.Game;
import com.taltavik.cache.Logger;
import com.taltavik.cache.PlatformService;

/**
 * Wraps one Spine skeleton with its animation state, and counts completions so a non-looping
 * animation can be replayed a set number of times.
 */
public final class SpineAnimation {

    /**
     * Shared by every instance; each constructor reassigns it from Game.instance, so draw uses the
     * renderer fetched by the latest construction.
     */
    static SkeletonRenderer renderer = Game.instance.skeletonRenderer;
    public String animationName;
    public SkeletonBounds bounds;
    public AnimationState animationState;
    public AnimationStateData animationStateData;
    public Skeleton skeleton;
    public TextureAtlas atlas;
    public float timeScale;
    public int animationId;
    boolean active;
    Callback eventListener;
    boolean finished;
    int completedLoops;
    int repeatCount;

    public SpineAnimation(Callback callback, TextureAtlas textureAtlas, SkeletonData skeletonData) {
        this.active = false;
        this.bounds = new SkeletonBounds();
        renderer = Game.instance.skeletonRenderer;
        this.atlas = textureAtlas;
        this.skeleton = new Skeleton(skeletonData);
        this.skeleton.j = true;
        this.animationStateData = new AnimationStateData(this.skeleton.a);
        this.animationState = new AnimationState(this.animationStateData);
        this.animationState.a(new AnimationState.AnimationStateListener() {
            // Replays a non-looping animation until the requested repeat count is reached
            @Override
            public final void a() {
                // A repeatCount of -1 means the animation loops, so completions are not counted.
                if (repeatCount != -1) {
                    completedLoops++;
                    if (completedLoops < repeatCount) {
                        animationState.a(animationId, false);
                    } else if (completedLoops == repeatCount) {
                        finished = true;
                    }
                }
            }

            @Override
            public final void a(Event event) {
                // Spine events are dropped when no callback was given.
                if (eventListener != null) {
                    eventListener.onMessage(event.c);
                }
            }
        });
        this.timeScale = 1.0f;
        this.eventListener = callback;
    }

    /**
     * The animation is keyed by the hash of its name. With loop false, repeatCount is 1, so the
     * first completion sets finished.
     */
    public final void setAnimation(String animation, boolean loop) {
        this.animationName = animation;
        int hashString = PlatformService.hashString(animation);
        // -1 marks looping and is also turned into the loop flag passed below.
        int n = loop ? -1 : 1;
        this.animationId = hashString;
        this.repeatCount = n;
        // Restarts the completion count for the new animation.
        this.completedLoops = 0;
        animationState.a(animationId, n == -1);
    }

    public static void draw(PolygonSpriteBatch polygonSpriteBatch, Skeleton skeleton) {
        renderer.a(polygonSpriteBatch, skeleton);
    }

    @Override
    protected final void finalize() {
        Logger.log("GC : " + this.toString(), (short)1);
    }
}
