/*
 * Lays out text as wrapped, centred lines when it is built and draws them with a bitmap font. A
 * line is drawn in one call in one colour, or glyph by glyph when it has colour ranges. Line
 * positions are offsets around the point given to draw.
 */
package com.taltavik.core;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.taltavik.cache.ObjectList;
import com.taltavik.cache.SpriteTexture;

public final class StyledText {

	public BitmapFont font;

	public float width;
	public float height;
	public int fontSize;
	int lineCount;
	public int totalHeight;
	public ObjectList<String> tokens;

	private final int paddingTop;
	private final int paddingLeft;
	private final int paddingRight;
	private BitmapFont fontMetrics;

	float scale;

	private WrappedLine[] lines;
	private Vec3 style;
	private Color[] lineColors;
	private String[] lineStrings;
	private String text;

	private int startIndex;
	private int endIndex;
   
	private StyledText() {
		paddingLeft = 0;
		paddingTop = 0;
		paddingRight = 0;
	}

	/**
	 * size is the largest scaled line width. totalHeight gives each line glyph height plus 5,
	 * scaled, so 3 lines of 20-pixel glyphs at scale 1 give 75.
	 */
	public StyledText(BitmapFont font, int size, String text, float scale) {
		fontMetrics = font;
		fontSize = size;
		this.scale = scale;
		lineStrings = null;
		lineColors = null;
		lines = WrappedLine.wrapLines(text, font, size, scale);
		totalHeight = (int) (scale * (lines.length * (font.glyphHeight + 5)));
		// The private constructor, used only by clone, leaves these paddings at 0.
		paddingLeft = 1;
		paddingTop = 1;
		paddingRight = 5;
	}

	/**
	 * Shallow copy: tokens, style and lines are shared with the original. The colour arrays are
	 * not copied.
	 */
	@Override
	public final Object clone() {
		StyledText copy = new StyledText();
		copy.text = text;
		copy.font = font;
		copy.tokens = tokens;
		copy.width = width;
		copy.height = height;
		copy.fontSize = fontSize;
		copy.totalHeight = totalHeight;
		copy.lineCount = lineCount;
		copy.startIndex = startIndex;
		copy.endIndex = endIndex;
		copy.style = style;
		copy.lines = lines;
		copy.fontMetrics = fontMetrics;
		copy.scale = scale;
		return copy;
	}

	/**
	 * The scale passed in multiplies the scale given at construction. green, blue and alpha apply
	 * only to lines without ranges, with red at 255.
	 */
	public void draw(PolygonSpriteBatch spriteBatch, float x, float y, float scale, int green, int blue, int alpha) {
		for (int i = 0, length = lines.length; i < length; ++i) {
			// Lines without colour ranges are drawn in one call, and the rest glyph by glyph
			// below.
			if (lines[i].ranges == null)
				fontMetrics.drawTextScaled(lines[i].text, spriteBatch, x + lines[i].x, y + lines[i].y, 255, green, blue, alpha, scale * this.scale);
			else {
				// Ranges hold groups of six ints: first index, last index, then r, g, b, a
				int[] range = lines[i].ranges;
				float scaleY = scale * this.scale;
				BitmapFont ourFont = fontMetrics;
				String fontText = lines[i].text;
				float origX = x + lines[i].x;
				float origY = y + lines[i].y;
				float scaleX = scale * this.scale;
				FontGlyph[] glyphs = ourFont.getGlyphs(fontText);
				float startX = 0;
				int textColorIndex = 0;

				for (int cIndex = 0; cIndex < glyphs.length; ++cIndex) {
					// A null glyph only moves startX on by the font's default advance, scaled,
					// without drawing or checking the colour range.
					if (glyphs[cIndex] == null)
						startX += ourFont.defaultAdvance * scaleX;
					else {
						int textColorR = 255;
						int textColorG = 255;
						int textColorB = 255;
						int textColorA = 255;

						// Only the current range is checked, so ranges must be in ascending order
						// and must not overlap. At a range's last index the cursor moves to the
						// next group of six, if there is one. With no null glyphs,
						// {0,2,255,0,0,255, 5,6,0,0,255,255} draws glyphs 0 to 2 red, 3 to 4 white
						// and 5 to 6 blue.
						if (cIndex >= range[textColorIndex] && cIndex <= range[textColorIndex + 1]) {
							textColorR = range[textColorIndex + 2];
							textColorG = range[textColorIndex + 3];
							textColorB = range[textColorIndex + 4];
							textColorA = range[textColorIndex + 5];

							if (cIndex == range[textColorIndex + 1] && range.length > textColorIndex + 6)
								textColorIndex += 6;
						}

						// Each EMPTY glyph advances startX by 50 units without drawing.
						if (glyphs[cIndex] == FontGlyph.EMPTY) {
							startX += 50;
						} else {
							// Positions are cut to whole pixels, and y adds the glyph's scaled
							// offset and subtracts the font's scaled baseline offset.
							SpriteTexture.draw(spriteBatch, glyphs[cIndex].region, (int) (origX + startX),
									(int) (origY + scaleY * glyphs[cIndex].offsetY - ourFont.baselineOffset * scaleY), textColorR,
									textColorG, textColorB, textColorA, 0.0f, 0.0f, 0.0f, scaleX, scaleY);
							startX += glyphs[cIndex].advanceWidth * scaleX;
						}
					}
				}
			}
		}
	}
}
