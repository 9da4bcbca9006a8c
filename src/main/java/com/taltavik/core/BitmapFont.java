/*
 * Loads a bitmap font from a text sprite list (path + ".sprites") and a sheet image (path +
 * ".png"). The constructor scans the list by plain string search and stores one glyph per
 * single-character name, holding its sub-image, advance and vertical offset. The "B" glyph
 * supplies the fallback advance and the baseline. measureWidth, drawText and drawTextScaled then
 * walk a string one character at a time, using defaultAdvance for characters that have no glyph.
 */
package com.taltavik.core;

import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.taltavik.cache.MapWrapper;
import com.taltavik.cache.ResourceReader;
import com.taltavik.cache.SpriteTexture;

import java.io.IOException;

public final class BitmapFont {
    public int defaultAdvance, glyphHeight, baselineOffset;
    public final int lineHeight = 50;
    public MapWrapper<String, FontGlyph> glyphs = new MapWrapper<>();

    public BitmapFont(String path) throws IOException {
        String xml = ResourceReader.readText(path + ".sprites");
        int searchFrom = 0, totalGlyphs = 0;
        // Counting starts searching at index 1, and the loop ends with searchFrom at -1, which
        // indexOf treats as 0 for the first entry search below.
        while ((searchFrom = xml.indexOf("<spr", searchFrom + 1)) != -1)
            ++totalGlyphs;

        SpriteTexture sheet = new SpriteTexture(path + ".png");
        String name;
        int xOffset, yOffset;
        int endOffset;
        int charW;
        int charH;
        for (int i = 0; i < totalGlyphs; ++i) {
            // 11 is the length of the opening text up to and including the quote that starts the
            // name.
            searchFrom = xml.indexOf("<spr name=\"", searchFrom) + 11;
            // The name ends at the last quote before the next "x=", so names are taken as the text
            // between the name's quotes.
            endOffset = xml.indexOf("x=", searchFrom);
            endOffset = xml.lastIndexOf('"', endOffset);
            name = xml.substring(searchFrom, endOffset);


            // An empty name stands for the double-quote glyph; names that are only whitespace are
            // skipped, so a space gets defaultAdvance.
            if (name.equals(""))
            {
                name = "\"";
            } else {
                if (name.trim().equals("")) {
                    continue;
                }
            }

            // Each search starts where the previous one stopped, so the attributes must come in
            // the order x, y, w, h, fx, fy within each entry.
            searchFrom = xml.indexOf("x=\"", searchFrom) + 3;
            endOffset = xml.indexOf('"', searchFrom);
            xOffset = Integer.parseInt(xml.substring(searchFrom, endOffset));

            searchFrom = xml.indexOf("y=\"", searchFrom) + 3;
            endOffset = xml.indexOf('"', searchFrom);
            yOffset = Integer.parseInt(xml.substring(searchFrom, endOffset));

            searchFrom = xml.indexOf("w=\"", searchFrom) + 3;
            endOffset = xml.indexOf('"', searchFrom);
            charW = Integer.parseInt(xml.substring(searchFrom, endOffset));

            searchFrom = xml.indexOf("h=\"", searchFrom) + 3;
            endOffset = xml.indexOf('"', searchFrom);
            charH = Integer.parseInt(xml.substring(searchFrom, endOffset));

            searchFrom = xml.indexOf("fx=\"", searchFrom) + 4;
            endOffset = xml.indexOf('"', searchFrom);
            int advance = Integer.parseInt(xml.substring(searchFrom, endOffset));

            searchFrom = xml.indexOf("fy=\"", searchFrom) + 4;
            endOffset = xml.indexOf('"', searchFrom);
            int baseline = Integer.parseInt(xml.substring(searchFrom, endOffset));

            // Zero-sized sprites are parsed but not stored, so they measure and draw like unknown
            // characters.
            if (charW != 0 && charH != 0) {
                FontGlyph gly = new FontGlyph();
                gly.region = SpriteTexture.subTexture(sheet, xOffset, yOffset, charW, charH);
                gly.advanceWidth = advance;
                gly.offsetY = baseline;
                glyphs.put(name, gly);
            }
        }
        // All three font metrics come from the "B" glyph, so the sheet needs one for construction
        // to finish.
        defaultAdvance = glyphs.get("B").region.getWidth();
        glyphHeight = glyphs.get("B").region.getHeight();
        baselineOffset = glyphs.get("B").offsetY;
    }

    /**
     * Returns one entry per char, with null where no glyph has that name.
     */
    public final FontGlyph[] getGlyphs(String text) {
        FontGlyph[] glys = new FontGlyph[text.length()];
        for (int i = 0; i < text.length(); ++i)
            glys[i] = glyphs.get(String.valueOf(text.charAt(i)));

        return glys;
    }

    /**
     * Sums advances, e.g. "AB" with advances 20 and 22 gives 42; an unknown character adds
     * defaultAdvance, which is B's image width, not its advance.
     */
    public final int measureWidth(String text) {
        int width = 0;
        FontGlyph gly;
        for (int i = 0; i < text.length(); ++i) {
            gly = glyphs.get(String.valueOf(text.charAt(i)));
            if (gly == null)
                width += defaultAdvance;
            else
                width += gly.advanceWidth;
        }
        return width;
    }

    public final void drawText(String text, PolygonSpriteBatch g, int x, int y, int r, int green, int b, int alpha) {
        int xOffset = 0;
        FontGlyph[] glyphs = getGlyphs(text);
        for (int n = 0; n < glyphs.length; ++n)
            if (glyphs[n] == null)
                xOffset += defaultAdvance;
            else {
                // Offsets are taken relative to B's offsetY so that all glyphs share one baseline.
                SpriteTexture.draw(g, glyphs[n].region, x + xOffset, y + glyphs[n].offsetY - baselineOffset, r, green, b, alpha);
                xOffset += glyphs[n].advanceWidth;
            }
    }

    public final void drawTextScaled(String text, PolygonSpriteBatch g, float x, float y, int r, int green, int b, int alpha, float scale) {
        float xOffset = 0;
        FontGlyph[] glyphs = getGlyphs(text);
        for (int n = 0; n < glyphs.length; ++n)
            if (glyphs[n] == null)
                xOffset += defaultAdvance * scale;
            else {
                // Advances and offsets are scaled, and xOffset accumulates as a float, so
                // truncating each glyph's x to int does not add up along the line.
                SpriteTexture.draw(g, glyphs[n].region, (int) (x + xOffset),
                        (int) (y + glyphs[n].offsetY * scale - baselineOffset * scale),
                        r, green, b, alpha,
                        0f, 0f,
                        0f, scale, scale);
                xOffset += glyphs[n].advanceWidth * scale;
            }
    }
}
