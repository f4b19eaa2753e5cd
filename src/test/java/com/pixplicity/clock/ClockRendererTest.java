/*
 * Draws ClockRenderer frames into bitmaps at chosen times of day and checks them by colour through
 * the Frames helpers. Each hand's angle comes from the mean position of its colour, each shadow is
 * counted by region, and the background square is checked at its edges.
 */
package com.pixplicity.clock;

import static com.pixplicity.clock.Frames.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ClockRendererTest {

    /**
     * Calendar.set with six fields leaves the milliseconds from getInstance in place, so they are
     * set separately; the date is fixed so that only the time of day varies.
     */
    private static Bitmap draw(int width, int height, int hour, int minute, int second, int millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2026, Calendar.MARCH, 1, hour, minute, second);
        calendar.set(Calendar.MILLISECOND, millis);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new ClockRenderer(RuntimeEnvironment.getApplication())
                .draw(new Canvas(bitmap), new Rect(0, 0, width, height), calendar);
        return bitmap;
    }

    @Test
    public void handsTurnOnceIn12HoursAnd60Minutes() {
        Bitmap face = draw(200, 200, 13, 45, 19, 500);
        // Hour 13 is 1 on the dial, which is 30°, and 45 minutes add 0.5° each, giving 52.5°, so
        // the hour hand moves with the minutes.
        assertAngle(52.5, face, HOUR);
        assertAngle(270, face, MINUTE);
        // 19.5 s is the end of the 20th 0.975 s tick.
        assertAngle(120, face, SECOND);
    }

    @Test
    public void eachHandLiesOverItsShadow() {
        // The hour hand points at 8, the minute hand at 2 and the second hand at 4.
        Bitmap face = draw(200, 200, 20, 10, 19, 500);
        // The default face is ROUNDER, so a shadow there is mid grey multiplied over it. The three
        // regions are the left part, the upper right and the lower right, one for each hand.
        int shadow = shadowOver(ROUNDER);
        assertTrue(count(face, shadow, new Rect(0, 0, 90, 200)) > 0);
        assertTrue(count(face, shadow, new Rect(105, 0, 200, 95)) > 0);
        assertTrue(count(face, shadow, new Rect(105, 105, 200, 200)) > 0);
    }

    @Test
    public void minuteHandBouncesInOnAMinutesFirstTickAndSecondHandRestsAtAFullTurn() {
        // At 0 ms the minute hand still shows 84°, one 6° step short of 15 minutes. By 500 ms it
        // rests at 90°.
        assertAngle(84, draw(200, 200, 10, 15, 0, 0), MINUTE);
        assertAngle(90, draw(200, 200, 10, 15, 0, 500), MINUTE);
        // Past 58.5 s the sixty ticks are done.
        assertAngle(0, draw(200, 200, 10, 15, 59, 900), SECOND);
    }

    @Test
    public void backgroundIsASquareOfTheLongerSideCentredOnTheHands() {
        Calendar calendar = Calendar.getInstance();
        for (Rect bounds : new Rect[]{new Rect(0, 0, 100, 150), new Rect(0, 0, 150, 100)}) {
            // The face is drawn in the middle of a larger bitmap, where its 150 px square spans 25 to 175.
            Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Centres the bounds on the bitmap's middle. For example, 100×150 shifts by (50, 25).
            canvas.translate(100 - bounds.width() / 2f, 100 - bounds.height() / 2f);
            new ClockRenderer(RuntimeEnvironment.getApplication()).draw(canvas, bounds, calendar);
            assertTrue(near(bitmap.getPixel(25, 25), ROUNDER) && near(bitmap.getPixel(174, 174), ROUNDER));
            // Zero is a fully transparent pixel, so nothing is drawn one pixel outside the square.
            assertEquals(0, bitmap.getPixel(24, 24));
            assertEquals(0, bitmap.getPixel(175, 175));
        }
    }
}
