/*
 * Runnable that sets a SpriteTexture's wrap mode on the main thread, then sets its loaded flag to
 * release the caller polling in setWrapRepeat.
 */
package com.taltavik.cache;

import com.badlogic.gdx.graphics.Texture;

final class TextureWrapTask implements Runnable {
	final SpriteTexture t;
	final int repeatX, repeatY;
	
	TextureWrapTask(SpriteTexture st){
		t = st;
		// Both are fixed at 1, so run always picks Repeat on both axes.
		repeatX = 1;
		repeatY = 1;
	}
	
	public final void run() {
		t.texture.setWrap(repeatX == 1?Texture.TextureWrap.Repeat: Texture.TextureWrap.ClampToEdge, repeatY == 1?Texture.TextureWrap.Repeat: Texture.TextureWrap.ClampToEdge);
		t.loaded = true;
	}

}
