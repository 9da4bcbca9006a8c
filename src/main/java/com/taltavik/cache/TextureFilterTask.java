/*
 * Runnable that sets linear filtering on a SpriteTexture's texture, then raises
 * SpriteTexture.atlasLoaded as its completion flag.
 */
package com.taltavik.cache;

import com.badlogic.gdx.graphics.Texture;

public final class TextureFilterTask implements Runnable {
	final SpriteTexture texture;
	
	public TextureFilterTask(SpriteTexture s){
		texture = s;
	}
	
	public final void run() {
		texture.texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		SpriteTexture.atlasLoaded = true;
	}

}
