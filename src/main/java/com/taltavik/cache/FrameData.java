/*
 * Holds one frame's size, offset and texture as plain mutable fields.
 */
package com.taltavik.cache;

public final class FrameData {
	public int width;
	public int height;
	public int left;
	public int top;
	public SpriteTexture image;
}
