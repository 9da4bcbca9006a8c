/*
 * A plain colour with red, green, blue and alpha stored as shorts on a 0 to 255 scale, plus shared
 * preset colours. Both constructors make the colour fully opaque, and the no-argument one gives
 * white.
 */
package com.taltavik.core;

public final class RgbColor {

    public static final RgbColor white = new RgbColor(255, 255, 255);
    public static final RgbColor red = new RgbColor(255, 0, 0);
    public static final RgbColor blue = new RgbColor(0, 0, 255);
    public static final RgbColor skyBlue = new RgbColor(115, 194, 251);
    public static final RgbColor yellow = new RgbColor(255, 255, 0);
    public static final RgbColor lightGray = new RgbColor(211, 211, 211);
    public static final RgbColor MAROON = new RgbColor(128, 0, 0);
    public static final RgbColor green = new RgbColor(0, 255, 0);
    public static final RgbColor black = new RgbColor(0, 0, 0);

    public short alpha;
    public short blueChannel;
    public short greenChannel;
    public short redChannel;

    public RgbColor() {
        this.alpha = 255;
        this.blueChannel = 255;
        this.greenChannel = 255;
        this.redChannel = 255;
    }

    public RgbColor(int red, int green, int blue) {
        // Values are cast straight to short without clamping, so callers must pass 0 to 255.
        this.redChannel = (short) red;
        this.greenChannel = (short) green;
        this.blueChannel = (short) blue;
        this.alpha = 255;
    }
}
