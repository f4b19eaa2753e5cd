/*
 * Shows a KlokView as an activity's content at 10:10:30 UTC with an accelerometer present. Its
 * redraw timer is checked through Robolectric's invalidation flag, and its drawing by colour in
 * 200×200 bitmaps. The tests exercise attaching and detaching, start() and stop(), the shadow
 * attribute and setter, the second-hand setting and measuring. Sensor registration is read from
 * the shadow sensor manager.
 */
package com.pixplicity.stationsklok;

import static com.pixplicity.clock.Frames.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.TimeZone;

/** The project's classes are instrumented so that they read Robolectric's clock: 10:10:30 UTC. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.pixplicity")
public class KlokViewTest {
    private Activity activity;
    private SensorManager sensors;

    @Before
    public void setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        SystemClock.setCurrentTimeMillis((10 * 3600 + 10 * 60 + 30) * 1000L);
        activity = Robolectric.setupActivity(Activity.class);
        sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    /** Shows a KlokView, as a layout would with its shadow attribute. */
    private KlokView show(boolean shadow) {
        KlokView view = new KlokView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.shadow, String.valueOf(shadow)).build());
        activity.setContentView(view);
        return view;
    }

    /**
     * view.draw needs no window surface, so a frame can be taken at any point, with the latest
     * sensor reading and time.
     */
    private static Bitmap frame(View view) {
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private void tilt(float y) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[]{0, y, 9.8f}).build());
    }

    @Test
    public void redrawsEvery50MsWhileAttachedAndStopsWhenDetached() {
        KlokView view = show(false);
        // Each 50 ms of fake time must bring its own invalidate, twenty times over one second.
        for (int tick = 0; tick < 20; tick++) {
            shadowOf(view).clearWasInvalidated();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            assertTrue(shadowOf(view).wasInvalidated());
        }
        ((ViewGroup) view.getParent()).removeView(view);
        shadowOf(view).clearWasInvalidated();
        // Once detached the timer is stopped, so a whole second passes with no invalidate.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(shadowOf(view).wasInvalidated());
    }

    @Test
    public void shadowAttributeOrSetterMakesStartListenToTheAccelerometerWhoseYMovesTheShadows() {
        KlokView view = show(true);
        // Attached with the shadow attribute set to true, the view already listens without a
        // start() call.
        assertTrue(shadowOf(sensors).hasListener(view));
        int shadow = shadowOver(ROUNDER);
        tilt(3);
        float down = meanY(frame(view), shadow);
        tilt(30);
        // A reading of 30 is clamped to 3, so the shadows stay where they were to the pixel; -3
        // then lifts them by more than 4 px.
        assertEquals(down, meanY(frame(view), shadow), 0);
        tilt(-3);
        assertTrue(down - meanY(frame(view), shadow) > 4);

        KlokView plain = show(false);
        assertFalse(shadowOf(sensors).hasListener(plain));
        plain.setShadowEnabled(true);
        // When shadows are turned on after the view is attached, start() registers the listener.
        plain.start();
        assertTrue(shadowOf(sensors).hasListener(plain));
        plain.setShadowEnabled(false);
        ((ViewGroup) plain.getParent()).removeView(plain);
        // Detaching unregisters the listener.
        assertFalse(shadowOf(sensors).hasListener(plain));
    }

    @Test
    public void secondHandHiddenHidesTheSecondHandAndItsShadow() {
        KlokView view = show(false);
        // This counts the shadow pixels with all three hands. Hiding the second hand removes its
        // shadow too, and showing it again restores the same count.
        int shadows = count(frame(view), shadowOver(ROUNDER));
        view.setSecondHandHidden(true);
        assertEquals(0, count(frame(view), SECOND));
        assertTrue(count(frame(view), shadowOver(ROUNDER)) < shadows);
        view.setSecondHandHidden(false);
        assertTrue(count(frame(view), SECOND) > 0);
        assertEquals(shadows, count(frame(view), shadowOver(ROUNDER)));
    }

    @Test
    public void timeZoneBroadcastsMoveTheFaceWhileStarted() {
        KlokView view = show(false);
        activity.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "Asia/Kolkata"));
        shadowOf(Looper.getMainLooper()).idle();
        // UTC+5:30 makes 15:40:30, which puts the hour hand at 110.25°. After stop and start it is
        // back at 305°, in the default UTC zone.
        assertAngle(110, frame(view), HOUR);
        view.stop();
        view.start();
        assertAngle(305, frame(view), HOUR);
    }

    @Test
    public void measuresSquareFromTheSmallerSpec() {
        KlokView view = new KlokView(activity);
        // Both sides take the smaller size, 200, even when the larger spec is EXACTLY.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }
}
