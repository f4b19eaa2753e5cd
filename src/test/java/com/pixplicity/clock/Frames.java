package com.pixplicity.clock;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

/** Reads drawn frames by the placeholder art's colours. */
public final class Frames {
    public static final int HOUR = 0xff1428a0, MINUTE = 0xff148228, SECOND = 0xffdc1414, AMBIENT_HAND = 0xffc8c8c8;
    public static final int ROUNDER = 0xfffff0be, ROUND = 0xffc8e1ff, SQUARE = 0xffcdf5cd, AMBIENT = 0xff101010;

    /** A mid grey shadow multiplied over this background. */
    public static int shadowOver(int background) {
        return Color.rgb(Color.red(background) * 128 / 255, Color.green(background) * 128 / 255,
                Color.blue(background) * 128 / 255);
    }

    public static boolean near(int pixel, int color) {
        return Math.abs(Color.red(pixel) - Color.red(color)) <= 3 && Math.abs(Color.green(pixel) - Color.green(color)) <= 3
                && Math.abs(Color.blue(pixel) - Color.blue(color)) <= 3;
    }

    /** How many pixels in the region have this colour, and their mean x and y. */
    private static float[] scan(Bitmap bitmap, int color, Rect region) {
        float n = 0, x = 0, y = 0;
        for (int py = region.top; py < region.bottom; py++) {
            for (int px = region.left; px < region.right; px++) {
                if (near(bitmap.getPixel(px, py), color)) {
                    n++;
                    x += px;
                    y += py;
                }
            }
        }
        return new float[]{n, x / n, y / n};
    }

    private static float[] scan(Bitmap bitmap, int color) {
        return scan(bitmap, color, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
    }

    public static int count(Bitmap bitmap, int color) {
        return (int) scan(bitmap, color)[0];
    }

    public static int count(Bitmap bitmap, int color, Rect region) {
        return (int) scan(bitmap, color, region)[0];
    }

    public static float meanY(Bitmap bitmap, int color) {
        return scan(bitmap, color)[2];
    }

    /** Asserts that the pixels of this colour lie at this angle, in degrees clockwise from 12. */
    public static void assertAngle(double expected, Bitmap bitmap, int color) {
        float[] s = scan(bitmap, color);
        double angle = Math.toDegrees(Math.atan2(s[1] - bitmap.getWidth() / 2f, bitmap.getHeight() / 2f - s[2]));
        assertEquals("angle " + angle, 0, (angle - expected + 540) % 360 - 180, 2.5);
    }
}
