/*
 * Loads a Spine skeleton from an atlas and a JSON file, with the JSON scaled by scaleMod and the
 * skeleton flipped on Y. Each update call advances the animation by a fixed step, applies it and
 * refreshes the bounds. update reports a completed animation once, and Spine events go to the
 * owner's onFling. The static draw uses a renderer taken from Game.instance.
 */
package com.taltavik.cache;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.esotericsoftware.spine.Animation;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.AnimationStateData;
import com.esotericsoftware.spine.Event;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonBounds;
import com.esotericsoftware.spine.SkeletonJson;
import com.esotericsoftware.spine.SkeletonRenderer;
import com.taltavik.core.Scene;

public final class SpineAnimation {
	// Skeleton parts
	public TextureAtlas atlas;
	public SkeletonJson skeletonJson;

	public Skeleton skeleton;
	public AnimationStateData stateData;
	public AnimationState animationState;

	boolean animationCompleted;

	/**
	 * Read when the class is first initialized; each constructor reassigns it, so draw uses the
	 * renderer current at the last construction.
	 */
	static SkeletonRenderer renderer = Game.instance.skeletonRenderer;
	public SkeletonBounds bounds = new SkeletonBounds();

	String fileName;

	public Scene owner;

	public SpineAnimation(String path, String fileName, float scaleMod, Scene owner) {
		this.fileName = fileName;
		renderer = Game.instance.skeletonRenderer;
		// With path "anim" and fileName "hero" this loads anim/hero.atlas and anim/hero.json.
		atlas = SpriteTexture.loadAtlas(path + "/" + fileName + ".atlas");
		skeletonJson = new SkeletonJson(atlas);
		skeletonJson.setScale(scaleMod);
		skeleton = new Skeleton(skeletonJson.readSkeletonData(Gdx.files.internal(path + "/" + fileName + ".json")));
		skeleton.setFlipY(true);

		stateData = new AnimationStateData(skeleton.getData());
		animationState = new AnimationState(stateData);
		animationState.addListener(new AnimationState.AnimationStateAdapter() {

			@Override
			public void complete(AnimationState.TrackEntry entry) {
				// Consumed by update, which reports it once.
				animationCompleted = true;

			}

			@Override
			public void event(AnimationState.TrackEntry entry, Event event) {
				if (SpineAnimation.this.owner != null) {
					// Passes the event's int value on; when owner is null the event is ignored.
					SpineAnimation.this.owner.onFling(event.getInt());
				}

			}
		});

		animationCompleted = false;
		this.owner = owner;
	}

	public void setMix(String animationFrom, String animationTo) {
		AnimationStateData data = stateData;
		Animation from = data.getSkeletonData().findAnimation(animationFrom);
		if (from == null) {
			throw new IllegalArgumentException("Animation not found: " + animationFrom);
		}
		Animation to = data.getSkeletonData().findAnimation(animationTo);
		if (to == null) {
			throw new IllegalArgumentException("Animation not found: " + animationTo);
		}
		if (from == null) {
			throw new IllegalArgumentException("from cannot be null.");
		}
		if (to == null) {
			throw new IllegalArgumentException("to cannot be null.");
		}
		// Cross-fades for about 0.6 s whenever animationTo follows animationFrom.
		data.setMix(from, to, 0.59999996f);
	}

	public void setAnimation(String animationName, boolean loop) {
		Animation animation = animationState.getData().getSkeletonData().findAnimation(animationName);
		if (animation != null) {
			// Uses track 0 only; a new call replaces what plays there, blended by any mix set with
			// setMix.
			animationState.setAnimation(0, animation, loop);
		} else {
			throw new IllegalArgumentException("Animation not found: " + animationName);
		}

	}

	public boolean update() {
		skeleton.updateWorldTransform();
		// Advances a fixed 1/60 s per call whatever the real elapsed time, so at 30 calls per
		// second the animation plays at half speed.
		animationState.update(0.016666668f);
		animationState.apply(skeleton);
		bounds.update(skeleton, true);

		if (animationCompleted) {
			animationCompleted = false;
			return true;
		}

		return false;
	}

	public static void draw(PolygonSpriteBatch spriteBatch, Skeleton skeleton) {
		renderer.draw(spriteBatch, skeleton);
	}
}
