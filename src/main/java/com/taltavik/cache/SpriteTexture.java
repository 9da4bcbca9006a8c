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
import com.esotericsoftware.spine.SkeletonRenderer;
import com.taltavik.core.GameFont;
import com.taltavik.core.GeometryUtils;

/**
 * Holds one texture and a sprite over it. The static draw helpers share tintColor, game and
 * instance, so these must be set before use.
 */
public final class SpriteTexture {
	public static Game game;
	public static GameFont textRenderer;
	public static Color tintColor;
	public static Sprite sharedSprite;
	public static SpriteTexture instance;

	public Sprite sprite;
	public String path;
	public Texture texture;
	boolean loaded = false;
	static TextureAtlas atlas;
	public static boolean atlasLoaded;
	public SpriteTexture(){

	}

	/**
	 * Path normalisation: "/ui/btn" becomes "ui/btn.png", and "Content/ui/btn.png" becomes
	 * "ui/btn.png". replace strips every "Content/" in the path, not only a leading one.
	 */
	public SpriteTexture(String s){
		if(!s.endsWith(".png")) s += ".png";
		if(s.startsWith("Content/"))
			s = s.replace("Content/", "");

		if(s.startsWith("/")) s = s.substring(1);
		path = s;
		// Off the main thread the texture is built inside a Runnable, and this thread polls loaded
		// every 5 ms. The constructor therefore blocks until that Runnable has run.
		if(Thread.currentThread().getId() == Game.mainThreadId){
			texture = new Texture(Gdx.e.b(s));
			texture.b(TextureFilter.Linear, TextureFilter.Linear);
		}else{
			final String resourcePath = s;
			loaded = false;
			Gdx.a.a(new Runnable() {
				public void run() {
					texture = new Texture(Gdx.e.b(resourcePath));
					texture.b(TextureFilter.Linear, TextureFilter.Linear);
					loaded = true;
				}
			});
			while(!loaded)
				PlatformService.sleepThread(5);		
		}
		// Both branches leave texture set, so the sprite spans the whole image.
		sprite = new Sprite(texture, 0, 0, texture.c(), texture.k());
		sprite.a(false, true);
	}

	public final int getWidth(){
		return (int)sprite.d();
	}

	public final int getHeight(){
		return (int)sprite.e();
	}

	public static void draw(PolygonSpriteBatch batch, SpriteTexture sprite, int x, int y){
		draw(batch, sprite, x, y, 255, 255, 255, 255, 0, 0, 0, 1.0f, 1.0f);
	}

	public static void draw(PolygonSpriteBatch batch, SpriteTexture sprite, int x, int y, int r, int g, int b, int a){
		draw(batch, sprite, x, y, r, g, b, a, 0, 0, 0, 1.0f, 1.0f);
	}

	/**
	 * Floats pass by position. The fourth becomes the x multiplier of the corners and the fifth
	 * the y multiplier.
	 */
	public static void draw(PolygonSpriteBatch batch, SpriteTexture sprite, int x, int y, float scaleX1, float scaleY1, float scaleX2, float scaleY2, float scaleX3){
		draw(batch, sprite, x, y, 255, 255, 255, 255, scaleX1, scaleY1, scaleX2, scaleY2, scaleX3);
	}
	
	
	/**
	 * Passes -1 as the x multiplier, which negates the local x extents and mirrors the sprite.
	 * Fractional x and y are truncated.
	 */
	public static void draw(PolygonSpriteBatch batch, SpriteTexture sprite, float x, float y){
		draw(batch, sprite, (int)x, (int)y, 255, 255, 255, 255, 0, 0, 0, -1.0F, 1.0F);
	}
	
	/**
	 * Writes four corners into the sprite's vertex array and submits it. Positions are rebuilt
	 * only while the r flag is set.
	 */
	public static void draw(PolygonSpriteBatch batch, SpriteTexture sprite, int x, int y, int r, int g, int b, int a, float scaleX1, float scaleY1, float scaleX2, float scaleX3, float scaleY2){
		Sprite spriteDisc = sprite.sprite;
		// Negated before use. A 0 becomes -0.0f, which still equals 0, so the axis-aligned branch
		// runs.
		scaleX2 *= -1;
		// tintColor is shared, so every call overwrites the previous tint.
		tintColor.I = r/255f;
		tintColor.J = g/255f;
		tintColor.K = b/255f;
		tintColor.L = a/255f;
		spriteDisc.a(tintColor);
		spriteDisc.b(x, y);

		if (spriteDisc.f() != scaleX1 || spriteDisc.g() != scaleY1)
			spriteDisc.d(scaleX1, scaleY1);

		// Any change to the angle or the multipliers marks the corners dirty, so they are
		// recomputed below.
		if (spriteDisc.o != scaleX2) {
			spriteDisc.o = scaleX2;
			spriteDisc.r = true;
		}

		if (spriteDisc.p != scaleX3 || spriteDisc.q != scaleY2) {
			spriteDisc.p = scaleX3;
			spriteDisc.q = scaleY2;
			spriteDisc.r = true;
		}

		Texture currentTexture = spriteDisc.s;
		if (spriteDisc.r) {
			spriteDisc.r = false;
			float[] spriteVertices = spriteDisc.g;
			float localX = -spriteDisc.m, localY = -spriteDisc.n;
			float localX2 = localX + spriteDisc.k, localY2 = localY + spriteDisc.l;
			float worldOriginX = spriteDisc.i - localX, worldOriginY = spriteDisc.j - localY;

			// Scaling happens relative to worldOrigin, so the sprite scales and flips about that
			// point.
			if (spriteDisc.p != 1 || spriteDisc.q != 1) {
				localX *= spriteDisc.p;
				localY *= spriteDisc.q;
				localX2 *= spriteDisc.p;
				localY2 *= spriteDisc.q;
			}
			if (spriteDisc.o != 0.0F) {
				float cos = MathUtils.d(spriteDisc.o);
				float sin = MathUtils.c(spriteDisc.o);
				float localXCos = localX * cos;
				float localXSin = localX * sin;
				float localY2Cos = cos * localY2;
				float localY2Sin = localY2 * sin;

				float x1 = localXCos - localY * sin + worldOriginX;
				float y1 = localY * cos + localXSin + worldOriginY;
				spriteVertices[0] = x1;
				spriteVertices[1] = y1;

				float x2 = localXCos - localY2Sin + worldOriginX;
				float y2 = localXSin + localY2Cos + worldOriginY;
				spriteVertices[5] = x2;
				spriteVertices[6] = y2;

				float x3 = localX2 * cos - localY2Sin + worldOriginX;
				float y3 = localX2 * sin + localY2Cos + worldOriginY;
				spriteVertices[10] = x3;
				spriteVertices[11] = y3;

				// The fourth corner completes the parallelogram as corner1 + (corner3 - corner2).
				spriteVertices[15] = x3 - x2 + x1;
				spriteVertices[16] = y3 - (y2 - y1);
			} else {
				float x1, y1, x2, y2;
				x1 = localX + worldOriginX;
				y1 = localY + worldOriginY;
				x2 = localX2 + worldOriginX;
				y2 = localY2 + worldOriginY;

				spriteVertices[0] = x1;
				spriteVertices[1] = y1;
				spriteVertices[5] = x1;
				spriteVertices[6] = y2;
				spriteVertices[10] = x2;
				spriteVertices[11] = y2;
				spriteVertices[15] = x2;
				spriteVertices[16] = y1;

			}
		}
		// 20 floats = 4 corners × 5 floats. Indices 0, 5, 10 and 15 hold each corner's x.
		batch.a(currentTexture, spriteDisc.g, 0, 20);
	}

	public static void drawPolygon(PolygonSpriteBatch batch, float[] vertices, float x, float y, float rotateAngleX, short[] triangles, SpriteTexture tex){
		SkeletonRenderer skeleton = game.skeletonRenderer;
		Texture t = tex.texture;
		// The skeleton renderer's array is reused and overwritten on every call. It must hold
		// vertices.length floats, and vertices.length must be a multiple of 5.
		for(int i = 0; i < vertices.length; i+=5) {
			skeleton.a[i] = vertices[i] + x;
			skeleton.a[i+1] = vertices[i + 1] + y;
			skeleton.a[i+2] = vertices[i + 2];
			skeleton.a[i+3] = vertices[i + 3];
			skeleton.a[i+4] = vertices[i + 4];

			// Rotation pivots on (x, y), the same point the vertices were offset by.
			if(rotateAngleX != 0) {
				float x1 = skeleton.a[i];
				float y1 = skeleton.a[i+1];
				skeleton.a[i] = GeometryUtils.rotatePointX(x, y, x1, y1, rotateAngleX);
				skeleton.a[i+1] = GeometryUtils.rotatePointY(x, y, x1, y1, rotateAngleX);
			}
		}

		batch.a(t, skeleton.a, vertices.length, triangles, triangles.length);
	}

	public static void draw(PolygonSpriteBatch batch, int x, int y, int scaleX, int scaleY, int r, int g, int b, int a){
		draw(batch, instance, x, y, r, g, b, a, 0, 0, 0, scaleX, scaleY);
	}

	public static void drawText(PolygonSpriteBatch batch, String text, int x, int y, int color1, int color2){
		textRenderer.drawText(text, batch, x, y, 255, color1, color2, 255);
	}

	/**
	 * The result shares tt's Texture object. x, y, w and h are pixels within it.
	 */
	public static SpriteTexture subTexture(SpriteTexture tt, int x, int y, int w, int h){
		SpriteTexture st = new SpriteTexture();
		st.path = tt.path;
		st.texture = tt.texture;
		st.sprite = new Sprite(st.texture, x, y, w, h);
		st.sprite.a(false, true);
		return st;
	}

	public static TextureAtlas loadAtlas(String path){
		// Cleared so the value read below comes only from this call's load.
		atlas = null;
		if(Thread.currentThread().getId() == Game.mainThreadId){
			atlas = new TextureAtlas(Gdx.e.b(path));
		}else{
			atlasLoaded = false;
			Gdx.a.a(new AtlasLoadTask(path));
			while(!atlasLoaded)
				PlatformService.sleepThread(5);
		}
		TextureAtlas textureAtlas = atlas;
		path = path.replace(".atlas", "");
		// With no packages the atlas is returned as loaded. Only the first key whose atlas holds
		// the region is used, in HashMap key order.
		if(packages != null){
			String bitmap = path.replace('\\', '/').replace(".png", "");
			Object[] keys = packages.keys();
			for (int i = 0; i < keys.length; i++) {
				TextureAtlas packageData = (TextureAtlas) packages.get(keys[i]);
				String packagePath = ((String)keys[i]).substring(0, ((String)keys[i]).lastIndexOf("/")+1);
				String regionName = bitmap.replace(packagePath, "");
				if(packageData.a(regionName) != null){
					Logger.log("***Found in package: Bitmap: " + bitmap + ", Package:" + keys[i], Logger.LEVEL_INFO);
					TextureAtlas.AtlasRegion recPositionToAset = packageData.a(regionName);
					// Move every region of the loaded atlas into the package texture, offset by the package region's position
					Array regions = textureAtlas.c;
					for(int j = 0; j < regions.b; j++){
						AtlasRegion r = (AtlasRegion) regions.a(j);
						int newX = r.h() + recPositionToAset.h();
						int newY = r.i() + recPositionToAset.i();
						int w = r.x;
						int h = r.y;
						r.s = recPositionToAset.s;
						r.a(newX, newY, w, h);
					}
					break;
				}
			}
		}
		return textureAtlas;
	}

	static MapWrapper packages;
	public final void setWrapRepeat() {
		// Same handoff as the constructor, polling every 1 ms. TextureWrapTask sets loaded, which
		// releases this loop.
		if(Thread.currentThread().getId() == Game.mainThreadId){
			texture.b(TextureWrap.Repeat, TextureWrap.Repeat);
		}else{
			loaded = false;
			Gdx.a.a(new TextureWrapTask(this));
			while(!loaded)
				PlatformService.sleepThread(1);
		}

	}
}
