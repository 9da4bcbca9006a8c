/*
 * Loads PNG textures and texture atlases through libGDX and draws them with a PolygonSpriteBatch.
 * GL work must run on the main thread, so when a constructor or loader is called from another
 * thread it posts the work with Gdx.app.postRunnable and polls a flag (loaded or atlasLoaded) that
 * the posted task sets. Sprites are flipped vertically on creation. loadAtlas can also rebind a
 * freshly loaded atlas onto a region of an already loaded package atlas held in packages.
 */
package com.taltavik.cache;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.Texture.TextureWrap;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.FloatArray;
import com.esotericsoftware.spine.SkeletonRenderer;
import com.taltavik.core.BitmapFont;
import com.taltavik.core.GeometryUtils;

/**
 * Holds one texture and a sprite over it. The static draw helpers share tintColor, game and
 * pixel, so these must be set before use.
 */
public final class SpriteTexture {
	public static Game game;
	public static BitmapFont textRenderer;
	public static Color tintColor;
	public static Sprite sharedSprite;
	public static SpriteTexture pixel;

	public Sprite sprite;
	public String path;
	public Texture texture;
	/**
	 * Set by the posted tasks; volatile so the polling caller thread sees the write made on the
	 * main thread.
	 */
	volatile boolean loaded = false;
	static TextureAtlas atlas;
	/**
	 * Set true by AtlasLoadTask and TextureFilterTask after their main-thread work; loadAtlas
	 * clears it before posting and waits for it.
	 */
	public static boolean atlasLoaded;
	public static boolean filterApplied;
	/**
	 * Scratch buffer reused by every drawPolygon call; starts with room for 32 floats and grows as
	 * needed.
	 */
	static final FloatArray polygonVertices = new FloatArray(32);
	/**
	 * Empty instance for subTexture to fill in; texture and sprite stay null until then.
	 */
	public SpriteTexture(){

	}

	/**
	 * Normalises the path first: "Content/ui/btn" becomes "ui/btn.png", and a leading slash is
	 * dropped.
	 */
	public SpriteTexture(String s){
		if(!s.endsWith(".png")) s += ".png";
		if(s.startsWith("Content/"))
			s = s.replace("Content/", "");

		if(s.startsWith("/")) s = s.substring(1);
		path = s;
		// Creating a Texture needs the GL context, so the thread id decides between loading
		// directly and handing off to the main thread.
		if(Thread.currentThread().getId() == Game.mainThreadId){
			texture = new Texture(Gdx.files.internal(s));
			texture.setFilter(TextureFilter.Linear, TextureFilter.Linear);
		}else{
			final String resourcePath = s;
			loaded = false;
			Gdx.app.postRunnable(new Runnable() {
				public void run() {
					texture = new Texture(Gdx.files.internal(resourcePath));
					texture.setFilter(TextureFilter.Linear, TextureFilter.Linear);
					loaded = true;
				}
			});
			// Polls in 5 ms steps; texture is read only after the posted runnable has set it.
			while(!loaded)
				PlatformService.sleepThread(5);		
		}
		// The sprite covers the whole texture, and flip(false, true) inverts its texture
		// coordinates vertically.
		sprite = new Sprite(texture, 0, 0, texture.getWidth(), texture.getHeight());
		sprite.flip(false, true);
	}

	/**
	 * Sizes come from the sprite, so for a subTexture they are the sub-region's w and h, not the
	 * whole texture's.
	 */
	public final int getWidth(){
		return (int)sprite.getWidth();
	}

	public final int getHeight(){
		return (int)sprite.getHeight();
	}

	public static void draw(PolygonSpriteBatch batch, SpriteTexture sprite, int x, int y){
		draw(batch, sprite, x, y, 255, 255, 255, 255, 0, 0, 0, 1.0f, 1.0f);
	}

	public static void draw(PolygonSpriteBatch batch, SpriteTexture sprite, int x, int y, int r, int g, int b, int a){
		draw(batch, sprite, x, y, r, g, b, a, 0, 0, 0, 1.0f, 1.0f);
	}

	public static void draw(PolygonSpriteBatch batch, SpriteTexture sprite, int x, int y, float originX, float originY, float rotation, float scaleX, float scaleY){
		draw(batch, sprite, x, y, 255, 255, 255, 255, originX, originY, rotation, scaleX, scaleY);
	}
	
	
	/**
	 * Unlike the int overloads, this passes scaleX -1, mirroring the sprite horizontally around
	 * origin (0,0); the floats are truncated toward zero, so 3.7 becomes 3.
	 */
	public static void draw(PolygonSpriteBatch batch, SpriteTexture sprite, float x, float y){
		draw(batch, sprite, (int)x, (int)y, 255, 255, 255, 255, 0, 0, 0, -1.0F, 1.0F);
	}
	
	/**
	 * Writes four corners into the sprite's vertex array and submits it. Positions are rebuilt
	 * only while the sprite is dirty.
	 */
	public static void draw(PolygonSpriteBatch batch, SpriteTexture sprite, int x, int y, int r, int g, int b, int a, float originX, float originY, float rotation, float scaleX, float scaleY){
		Sprite spriteDisc = sprite.sprite;
		// The angle is negated before it is compared with the sprite's stored rotation, so callers
		// pass the opposite sign of Sprite's own convention.
		rotation *= -1;
		// Channels in 0..255 map to 0..1, so 128 becomes about 0.502; tintColor must be non-null
		// and is overwritten on every call.
		tintColor.r = r/255f;
		tintColor.g = g/255f;
		tintColor.b = b/255f;
		tintColor.a = a/255f;
		spriteDisc.setColor(tintColor);
		spriteDisc.setPosition(x, y);

		// The origin is updated only when it differs, so repeated draws with the same origin keep
		// the cached corners.
		if (spriteDisc.getOriginX() != originX || spriteDisc.getOriginY() != originY)
			spriteDisc.setOrigin(originX, originY);

		// Any change to the angle or the multipliers marks the corners dirty, so getVertices()
		// recomputes them.
		if (spriteDisc.getRotation() != rotation) {
			spriteDisc.setRotation(rotation);
		}

		if (spriteDisc.getScaleX() != scaleX || spriteDisc.getScaleY() != scaleY) {
			spriteDisc.setScale(scaleX, scaleY);
		}

		// A sprite's vertex array holds 4 corners of 5 floats each (x, y, packed colour, u, v),
		// hence the count of 20.
		batch.draw(spriteDisc.getTexture(), spriteDisc.getVertices(), 0, 20);
	}

	public static void drawPolygon(PolygonSpriteBatch batch, float[] vertices, float x, float y, float rotateAngleX, short[] triangles, SpriteTexture tex){
		// setSize returns the backing array, which may be longer than vertices.length; only the
		// first vertices.length floats go to the batch.
		float[] polygon = polygonVertices.setSize(vertices.length);
		Texture t = tex.texture;
		// The polygonVertices array is reused and overwritten on every call; it grows to hold
		// vertices.length floats, and vertices.length must be a multiple of 5.
		for(int i = 0; i < vertices.length; i+=5) {
			// Only x and y are shifted by the draw position; colour and texture coordinates are
			// copied unchanged. Local (2, 3) drawn at (100, 50) lands at (102, 53) before
			// rotation.
			polygon[i] = vertices[i] + x;
			polygon[i+1] = vertices[i + 1] + y;
			polygon[i+2] = vertices[i + 2];
			polygon[i+3] = vertices[i + 3];
			polygon[i+4] = vertices[i + 4];

			if(rotateAngleX != 0) {
				// x1 and y1 are saved first because polygon[i] is overwritten before rotatePointY
				// needs the old x; the pivot is the draw position (x, y).
				float x1 = polygon[i];
				float y1 = polygon[i+1];
				polygon[i] = GeometryUtils.rotatePointX(x, y, x1, y1, rotateAngleX);
				polygon[i+1] = GeometryUtils.rotatePointY(x, y, x1, y1, rotateAngleX);
			}
		}

		// triangles index vertices, not floats, so each index must be below vertices.length / 5.
		batch.draw(t, polygon, 0, vertices.length, triangles, 0, triangles.length);
	}

	/**
	 * Scales the shared pixel texture by scaleX and scaleY around origin (0,0), so with a
	 * one-pixel texture they become the rectangle's width and height.
	 */
	public static void draw(PolygonSpriteBatch batch, int x, int y, int scaleX, int scaleY, int r, int g, int b, int a){
		draw(batch, pixel, x, y, r, g, b, a, 0, 0, 0, scaleX, scaleY);
	}

	/**
	 * Red and alpha are fixed at 255; only green and blue vary.
	 */
	public static void drawText(PolygonSpriteBatch batch, String text, int x, int y, int green, int blue){
		textRenderer.drawText(text, batch, x, y, 255, green, blue, 255);
	}

	/**
	 * The new instance shares tt's Texture object; its sprite covers the w by h region starting at
	 * (x, y) in texture pixels and is flipped like the constructor's.
	 */
	public static SpriteTexture subTexture(SpriteTexture tt, int x, int y, int w, int h){
		SpriteTexture st = new SpriteTexture();
		st.path = tt.path;
		st.texture = tt.texture;
		st.sprite = new Sprite(st.texture, x, y, w, h);
		st.sprite.flip(false, true);
		return st;
	}

	public static TextureAtlas loadAtlas(String path){
		atlas = null;
		if(Thread.currentThread().getId() == Game.mainThreadId){
			atlas = new TextureAtlas(Gdx.files.internal(path));
		}else{
			// Cleared before posting so the loop waits for this load's task rather than an earlier
			// one.
			atlasLoaded = false;
			Gdx.app.postRunnable(new AtlasLoadTask(path));
			while(!atlasLoaded)
				PlatformService.sleepThread(5);
		}
		// Captured locally because atlas is a static field that a later load replaces.
		TextureAtlas textureAtlas = atlas;
		// The lookup name drops ".atlas", then below ".png" and backslashes, so "pkg\\hero.atlas"
		// yields "pkg/hero".
		path = path.replace(".atlas", "");
		// When packages is null the atlas is returned exactly as loaded.
		if(packages != null){
			String bitmap = path.replace('\\', '/').replace(".png", "");
			Object[] keys = packages.keys();
			for (int i = 0; i < keys.length; i++) {
				TextureAtlas packageData = (TextureAtlas) packages.get(keys[i]);
				// The package key's directory, up to and including its last slash, is cut from the
				// name: key "gfx/pack.atlas" and bitmap "gfx/hero" give region "hero"; a key with
				// no slash leaves the name unchanged.
				String packagePath = ((String)keys[i]).substring(0, ((String)keys[i]).lastIndexOf("/")+1);
				String regionName = bitmap.replace(packagePath, "");
				// The first package holding the region wins; the loop breaks after rebinding.
				if(packageData.findRegion(regionName) != null){
					Logger.log("***Found in package: Bitmap: " + bitmap + ", Package:" + keys[i], Logger.LEVEL_INFO);
					TextureAtlas.AtlasRegion packageRegion = packageData.findRegion(regionName);
					// Move every region of the loaded atlas into the package texture, offset by the package region's position
					Array regions = textureAtlas.getRegions();
					for(int j = 0; j < regions.size; j++){
						AtlasRegion r = (AtlasRegion) regions.get(j);
						// Each region keeps its size but is shifted by the package region's
						// corner: a region at (10, 20) inside a package region at (256, 0) becomes
						// (266, 20) on the package texture.
						int newX = r.getRegionX() + packageRegion.getRegionX();
						int newY = r.getRegionY() + packageRegion.getRegionY();
						int w = r.getRegionWidth();
						int h = r.getRegionHeight();
						r.setTexture(packageRegion.getTexture());
						r.setRegion(newX, newY, w, h);
					}
					break;
				}
			}
		}
		return textureAtlas;
	}

	/**
	 * loadAtlas casts keys to String and values to TextureAtlas, so entries must have those types.
	 */
	static MapWrapper packages;
	/**
	 * Sets repeat wrapping on both axes; off the main thread it posts a TextureWrapTask and waits
	 * on loaded, polling every 1 ms.
	 */
	public final void setWrapRepeat() {
		if(Thread.currentThread().getId() == Game.mainThreadId){
			texture.setWrap(TextureWrap.Repeat, TextureWrap.Repeat);
		}else{
			loaded = false;
			Gdx.app.postRunnable(new TextureWrapTask(this));
			while(!loaded)
				PlatformService.sleepThread(1);
		}

	}
}
