/*
 * Runnable posted to the main thread that loads an atlas file into SpriteTexture.atlas, then
 * raises atlasLoaded so the waiting loader stops spinning.
 */
package com.taltavik.cache;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;

final class AtlasLoadTask implements Runnable {
	final String path;
	
	AtlasLoadTask(String path){
		this.path = path;
	}
	
	public final void run() {
		SpriteTexture.atlas = new TextureAtlas(Gdx.files.internal(path));
		SpriteTexture.atlasLoaded = true;
	}

}
