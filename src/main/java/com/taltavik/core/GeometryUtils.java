/*
 * Static helpers for 2D math, array growth, string splitting and Spine hit tests. Degree lookup
 * tables for whole angles 0 to 90 are filled once at class load, while the rotation helpers
 * compute sine and cosine directly. The vector helpers return new Vector2 objects and leave their
 * arguments unchanged.
 */
package com.taltavik.core;

import com.badlogic.gdx.math.Vector2;
import com.esotericsoftware.spine.attachments.Attachment;
import com.taltavik.cache.FrameData;
import com.taltavik.cache.ObjectList;
import com.taltavik.cache.SpineAnimation;

public final class GeometryUtils {
    /**
     * Indexed by whole degree, 0 to 90 inclusive, hence 91 entries.
     */
    static float[] sinTable = new float[91];
    static float[] cosTable = new float[91];
    static float[] tanTable = new float[91];

    static {
        for (int i = 0; i <= 90; ++i) {
            sinTable[i] = (float) Math.sin(i * Math.PI / 180.0);
            cosTable[i] = (float) Math.cos(i * Math.PI / 180.0);
            tanTable[i] = (float) Math.tan(i * Math.PI / 180.0);
        }
    }

    public static int[][] expandIntRows(int[][] originalRows) {
        // The result is one slot longer and holds the same row references; its last slot is null
        // for the caller to fill.
        int[][] expandedRows = new int[originalRows.length + 1][];
        System.arraycopy(originalRows, 0, expandedRows, 0, originalRows.length);
        return expandedRows;
    }

    public static FrameData[][] expandRectRows(FrameData[][] originalRows) {
        FrameData[][] expandedRows = new FrameData[originalRows.length + 1][];
        System.arraycopy(originalRows, 0, expandedRows, 0, originalRows.length);
        return expandedRows;
    }

    public static float lerp(float start, float end, float progress) {
        // progress 0 gives start and 1 gives end, and values outside that range extrapolate:
        // lerp(10, 20, 1.5) is 25.
        return (end - start) * progress + start;
    }

    private static float sinDeg(float angleDegrees) {
        return (float) Math.sin(angleDegrees * Math.PI / 180.0);
    }


    private static float cosDeg(float angleDegrees) {
        return (float) Math.cos(angleDegrees * Math.PI / 180.0);
    }

    public static float rotatePointX(float centerX, float centerY, float pointX, float pointY, float angleDegrees) {
        // Used with rotatePointY: rotating (1, 0) about (0, 0) by 90 degrees gives (0, -1), which
        // is clockwise when y points up.
        return (pointX - centerX) * cosDeg(angleDegrees) + centerX + (pointY - centerY) * sinDeg(angleDegrees);
    }

    public static float rotatePointY(float centerX, float centerY, float pointX, float pointY, float angleDegrees) {
        return centerY - (pointX - centerX) * sinDeg(angleDegrees) + (pointY - centerY) * cosDeg(angleDegrees);
    }

    public static String[] split(String input, String delimiter) {
        ObjectList parts;

        // Each pass takes the text before the first delimiter as a part, then drops that text and
        // the delimiter. Whatever is left becomes the last part. split("a,,b", ",") gives a, an
        // empty string and b, and input without the delimiter gives one element.
        for (parts = new ObjectList(); input.indexOf(delimiter) != -1;
             input = input.substring(input.indexOf(delimiter) + delimiter.length())) {
            parts.add(input.substring(0, input.indexOf(delimiter)));
        }

        parts.add(input);
        String[] result = new String[parts.items.size()];

        for (int i = 0; i < parts.items.size(); ++i) {
            result[i] = (String) parts.get(i);
        }

        return result;
    }

    public static Vector2 add(Vector2 a, Vector2 b) {
        return new Vector2(a.x + b.x, a.y + b.y);
    }

    public static Vector2 subtract(Vector2 a, Vector2 b) {
        return new Vector2(a.x - b.x, a.y - b.y);
    }

    public static Vector2 scale(Vector2 vector, float scalar) {
        return new Vector2(vector.x * scalar, vector.y * scalar);
    }

    public static String attachmentAt(float x, float y, SpineAnimation spineSkeleton) {
        // The bounding-box test runs first and the polygon test only runs inside it. null means no
        // bounding-box attachment contains the point.
        if (spineSkeleton.bounds.aabbContainsPoint(x, y)) {
            Attachment attachment = spineSkeleton.bounds.containsPoint(x, y);
            if (attachment != null) {
                return attachment.getName();
            }

        }
        return null;
    }

    public static float moveTowards(float current, float target, float maxDelta) {
        float value = current;
        if (current != target) {
            float direction;
            if (target < current) {
                direction = -1.0F;
            } else {
                direction = 1.0F;
            }

            // Steps by maxDelta toward target and snaps to it on reaching or passing it:
            // moveTowards(0, 5, 2) gives 2, and moveTowards(4, 5, 2) gives 5.
            value = current + maxDelta * direction;
            if (direction == 1.0F && value >= target || direction == -1.0F && value <= target) {
                value = target;
            }
        }

        return value;
    }

    public static float clamp(float a, float aMin, float aMax) {
        return a < aMin ? aMin : (a > aMax ? aMax : a);
    }
}
