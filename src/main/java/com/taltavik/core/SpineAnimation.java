/*
 * Owns one Spine skeleton instance, its animation state on track 0, and a listener that turns
 * Spine events into callback messages. setAnimation either loops an animation or plays it a set
 * number of times. The completion listener counts finished runs and sets a flag when the count is
 * met. Drawing goes through the skeleton renderer held by the game instance.
 */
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

public final class SpineAnimation {

    /**
     * Read again in every constructor, so it tracks the game instance's current renderer.
     */
    static SkeletonRenderer renderer = Game.instance.skeletonRenderer;
    public String animationName;
    public SkeletonBounds bounds;
    public AnimationState state;
    public AnimationStateData animationStateData;
    public Skeleton skeleton;
    public TextureAtlas atlas;
    public float timeScale;
    public int animationId;
    boolean active;
    Callback listener;
    boolean animationCompleted;
    int completedLoops;
    int repeatCount;

    public SpineAnimation(Callback callback, TextureAtlas textureAtlas, SkeletonData skeletonData) {
        this.active = false;
        this.bounds = new SkeletonBounds();
        renderer = Game.instance.skeletonRenderer;
        this.atlas = textureAtlas;
        this.skeleton = new Skeleton(skeletonData);
        this.skeleton.setFlipY(true);
        this.animationStateData = new AnimationStateData(this.skeleton.getData());
        this.state = new AnimationState(this.animationStateData);
        this.state.addListener(new AnimationState.AnimationStateAdapter() {
            // Replays a non-looping animation until the requested repeat count is reached
            @Override
            public final void complete(AnimationState.TrackEntry entry) {
                // -1 marks a looping animation, so a loop's completions are never counted.
                if (repeatCount != -1) {
                    completedLoops++;
                    if (completedLoops < repeatCount) {
                        // Restarting without looping makes completion fire again. With repeatCount
                        // 1, as setAnimation sets it, the first completion makes completedLoops 1
                        // and only sets animationCompleted.
                        state.setAnimation(0, animationName, false);
                    } else if (completedLoops == repeatCount) {
                        animationCompleted = true;
                    }
                }
            }

            @Override
            public final void event(AnimationState.TrackEntry entry, Event event) {
                if (listener != null) {
                    // Only the event's string value is passed on, and nothing is sent when no
                    // callback was given.
                    listener.onMessage(event.getString());
                }
            }
        });
        this.timeScale = 1.0f;
        this.listener = callback;
    }

    public final void setAnimation(String animation, boolean loop) {
        this.animationName = animation;
        this.animationId = PlatformService.hashString(animation);
        // Only -1, for looping, or 1, for a single play, comes from here.
        this.repeatCount = loop ? -1 : 1;
        this.completedLoops = 0;
        state.setAnimation(0, animationName, repeatCount == -1);
    }

    public static void draw(PolygonSpriteBatch polygonSpriteBatch, Skeleton skeleton) {
        renderer.draw(polygonSpriteBatch, skeleton);
    }

    @Override
    protected final void finalize() {
        Logger.log("GC : " + this.toString(), (short)1);
    }
}
