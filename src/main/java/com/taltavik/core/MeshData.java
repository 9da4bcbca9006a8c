/*
 * Packs a tile's polygon into one interleaved float array for rendering, turns the triangle list
 * into short indices, and works out how far the texture is stretched over the tile's size box.
 * Everything happens in the constructor, which also keeps the passed arrays, texture and
 * attributes by reference in public fields.
 */
package com.taltavik.core;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.taltavik.cache.MapWrapper;
import com.taltavik.cache.SpriteTexture;
import com.taltavik.levels.LevelData;

public final class MeshData {
    public float[] position;
    public float[] size;
    public Vector2[] texCoords;
    public short[] indices;
    public float[] vertices;
    public SpriteTexture texture;
    public MapWrapper attributes;
    public float scaleX, scaleY;


    /**
     * The narrowing cast keeps only the low 16 bits, so an index above 32767 comes out as a
     * negative short.
     */
    private static short[] toShortArray(int[] array) {
        short[] sArray = new short[array.length];
        for (int i = 0; i < array.length; i++) {
            sArray[i] = (short) array[i];
        }
        return sArray;
    }

    /**
     * texCoords needs at least points.length entries; each Vector3's z is dropped. Four
     * vertices give 20 floats.
     */
    public MeshData(float[] position, float[] size, Vector3[] points, int[] triangles, Vector2[] texCoords, SpriteTexture texture, MapWrapper attributes) {
        this.position = position;
        this.size = size;
        // Five floats per vertex: x, y, packed color, u, v
        float[] vertexData = new float[points.length * 5];
        int index = 0;
        for (int i = 0; i < points.length; i++) {
            vertexData[index++] = points[i].x;
            vertexData[index++] = points[i].y;
            // Every vertex gets the same packed color, read from LevelData.themeColors when the
            // mesh is built, so a later change to the theme does not reach existing meshes.
            vertexData[index++] = Color.toFloatBits(LevelData.themeColors[0], LevelData.themeColors[1], LevelData.themeColors[2], LevelData.themeColors[3]);
            vertexData[index++] = texCoords[i].x;
            vertexData[index++] = texCoords[i].y;

        }
        this.vertices = vertexData;
        this.indices = toShortArray(triangles);
        this.texCoords = texCoords;
        this.texture = texture;
        // The texture is used right here, so a null texture throws a NullPointerException during
        // construction.
        this.texture.setWrapRepeat();
        // Drawn as one sprite, the texture is stretched over the tile's dimension box.
        this.scaleX = this.size[0] / this.texture.getWidth();
        // For example, a size of 64 by 32 over a 32 by 32 texture gives scaleX 2 and scaleY 1.
        this.scaleY = this.size[1] / this.texture.getHeight();
        this.attributes = attributes;
    }
}
