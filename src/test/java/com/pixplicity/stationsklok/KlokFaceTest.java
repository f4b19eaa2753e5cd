/*
 * Drives a KlokFace engine through the stub Wear callbacks against a mocked SurfaceHolder whose
 * canvas draws into one 200×200 bitmap. The tests check that frame by colour and count posted
 * frames from Mockito's record of unlockCanvasAndPost calls. Each test starts at 10:10:30 UTC with
 * an accelerometer present and the engine created. Tests then call onVisibilityChanged, the
 * ambient callback a(boolean), the property callback a(Bundle) or the tick b() in turn, and read
 * the frame after each call. Time passes only when the main looper is idled over fake time.
 */
package com.pixplicity.stationsklok;

import static com.pixplicity.clock.Frames.*;
import static org.junit.Assert.*;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.wearable.a.a;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.TimeZone;

/** The project's classes are instrumented so that they read Robolectric's clock: 10:10:30 UTC. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.pixplicity")
public class KlokFaceTest {
    /**
     * The holder hands out one canvas over this bitmap, so each frame overwrites it.
     */
    private final Bitmap frame = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
    private final SurfaceHolder holder = mock(SurfaceHolder.class);
    private KlokFace service;
    private SensorManager sensors;
    /**
     * The stub engine's a() draws straight to the holder, so tests call it to get a frame on
     * demand.
     */
    private a.a_2 engine;

    @Before
    public void setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // 10 h 10 min 30 s after midnight is 36,630,000 ms. The instrumented project classes read
        // this clock.
        SystemClock.setCurrentTimeMillis((10 * 3600 + 10 * 60 + 30) * 1000L);
        service = Robolectric.setupService(KlokFace.class);
        sensors = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        when(holder.lockCanvas()).thenReturn(new Canvas(frame));
        when(holder.getSurfaceFrame()).thenReturn(new Rect(0, 0, 200, 200));
        engine = (a.a_2) service.onCreateEngine();
        engine.onCreate(holder);
    }

    /**
     * Counts the frames posted since the last call, then clears the mock's record so that the next
     * call starts from zero. Tests also call it only to discard earlier frames.
     */
    private long framesSinceLastLook() {
        long frames = mockingDetails(holder).getInvocations().stream()
                .filter(invocation -> invocation.getMethod().getName().equals("unlockCanvasAndPost")).count();
        clearInvocations(holder);
        return frames;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private boolean listening() {
        // The engine itself is the sensor listener, so this tells whether it is registered.
        return shadowOf(sensors).hasListener((SensorEventListener) engine);
    }

    /**
     * Sends one reading with gravity on z; tests vary only y.
     */
    private void tilt(float y) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[]{0, y, 9.8f}).build());
    }

    @Test
    public void eachFactoryGivesANewEngineThatDrawsTheFaceAtTheTime() {
        // Each factory, onCreateEngine, a() and b(), gives a new object on every call.
        assertNotSame(service.onCreateEngine(), service.onCreateEngine());
        assertNotSame(service.a(), service.a());
        assertNotSame(service.b(), service.b());
        engine.a();
        assertTrue(near(frame.getPixel(0, 0), ROUNDER));
        // 10 h is 300°, and 10.5 minutes add 5.25°, which gives 305.25°. The minute hand stays at
        // 10 × 6 = 60° rather than 63°, so it moves only on whole minutes.
        assertAngle(305, frame, HOUR);
        assertAngle(60, frame, MINUTE);
        assertTrue(count(frame, SECOND) > 0);
        assertTrue(count(frame, shadowOver(ROUNDER)) > 0);
        // Multiplied shadows dim the face and leave no holes in it.
        assertEquals(0, count(frame, Color.TRANSPARENT));
    }

    @Test
    public void ticksEvery50MsWhileVisibleAndStopsWhenHiddenAmbientOrDestroyed() {
        engine.onVisibilityChanged(true);
        idle(1000);
        long frames = framesSinceLastLook();
        // At a 50 ms period one second holds 20 ticks; the bound also admits one more frame.
        assertTrue(frames + " frames", frames >= 20 && frames <= 21);
        engine.onVisibilityChanged(false);
        idle(1000);
        assertEquals(0, framesSinceLastLook());
        engine.onVisibilityChanged(true);
        engine.a(true);
        // Entering ambient posts a frame of its own, which is discarded here so that only the
        // timer's frames are counted.
        framesSinceLastLook();
        idle(1000);
        assertEquals(0, framesSinceLastLook());
        engine.a(false);
        engine.onDestroy();
        // Leaving ambient posts a frame before onDestroy; that frame is discarded too.
        framesSinceLastLook();
        idle(1000);
        assertEquals(0, framesSinceLastLook());
    }

    @Test
    public void ambientSwapsToTheAmbientLookAndBackOnlyOnARealChange() {
        engine.onVisibilityChanged(true);
        engine.a(true);
        // Entering ambient draws exactly one frame at once and unregisters the sensor listener.
        assertEquals(1, framesSinceLastLook());
        assertTrue(near(frame.getPixel(0, 0), AMBIENT));
        assertTrue(count(frame, AMBIENT_HAND) > 0);
        assertEquals(0, count(frame, SECOND));
        assertEquals(0, count(frame, shadowOver(AMBIENT)));
        assertFalse(listening());
        engine.a(true);
        // A second true is no change, so nothing is drawn.
        assertEquals(0, framesSinceLastLook());
        engine.a(false);
        assertEquals(1, framesSinceLastLook());
        assertTrue(near(frame.getPixel(0, 0), ROUNDER));
        assertTrue(count(frame, SECOND) > 0);
        assertTrue(listening());
    }

    @Test
    public void lowBitAmbientDrawsUnfilteredWhileAmbient() {
        engine.a(true);
        // Without the low-bit property, some ambient pixels are neither the background nor the
        // hand colour.
        assertTrue(count(frame, AMBIENT) + count(frame, AMBIENT_HAND) < 200 * 200);
        engine.a(false);
        Bundle properties = new Bundle();
        properties.putBoolean("low_bit_ambient", true);
        // The property is set outside ambient. The next ambient frame has every one of its 40,000
        // pixels in one of the two colours.
        engine.a(properties);
        engine.a(true);
        assertEquals(200 * 200, count(frame, AMBIENT) + count(frame, AMBIENT_HAND));
    }

    @Test
    public void timeTickRedraws() {
        engine.a(true);
        framesSinceLastLook();
        engine.b();
        // In ambient the timer is stopped, so the one frame counted here comes from the tick.
        assertEquals(1, framesSinceLastLook());
    }

    @Test
    public void insetsPickTheBackgroundOfTheNextInteractiveLoadAndTheStyle() {
        engine.onApplyWindowInsets(new WindowInsets.Builder().setRound(true).build());
        assertEquals(Gravity.CENTER_VERTICAL, engine.getStyle().g);
        // The insets take effect on the next interactive load, so ambient is entered and left to
        // reload the face. The style's gravity centres vertically on round screens and sits at end
        // and top on square ones.
        engine.a(true);
        engine.a(false);
        assertTrue(near(frame.getPixel(0, 0), ROUND));
        engine.onApplyWindowInsets(new WindowInsets.Builder().setRound(false).build());
        assertEquals(Gravity.END | Gravity.TOP, engine.getStyle().g);
        engine.a(true);
        engine.a(false);
        assertTrue(near(frame.getPixel(0, 0), SQUARE));
    }

    @Test
    public void accelerometerMovesTheShadowsUpToThreeMetresPerSecondSquared() {
        engine.onVisibilityChanged(true);
        int shadow = shadowOver(ROUNDER);
        tilt(3);
        engine.a();
        float down = meanY(frame, shadow);
        tilt(30);
        engine.a();
        // The y reading is clamped to ±3 m/s², so 30 draws the same shadows as 3, to the pixel.
        assertEquals(down, meanY(frame, shadow), 0);
        tilt(-3);
        engine.a();
        float up = meanY(frame, shadow);
        // Positive y moves the shadows down. Going from +3 to -3 lifts their mean row by more than
        // 4 px.
        assertTrue(down - up > 4);
        tilt(-30);
        engine.a();
        assertEquals(up, meanY(frame, shadow), 0);
    }

    @Test
    public void timeZoneBroadcastsMoveTheFaceWhileVisible() {
        engine.onVisibilityChanged(true);
        service.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "Asia/Kolkata"));
        // The broadcast is delivered on the main looper, so the looper is idled before drawing. At
        // UTC+5:30, 10:10:30 reads 15:40:30: the hour hand is at 3 × 30 + 40.5 × 0.5 = 110.25°,
        // and the minute hand at 40 × 6 = 240°.
        shadowOf(Looper.getMainLooper()).idle();
        engine.a();
        assertAngle(110, frame, HOUR);
        assertAngle(240, frame, MINUTE);
        engine.onVisibilityChanged(false);
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(Intent.ACTION_TIMEZONE_CHANGED)));
        assertFalse(listening());
        engine.onVisibilityChanged(true);
        engine.a();
        // After hiding and showing again, the hour hand is back at 305°, so the zone from the
        // broadcast is not kept past hiding.
        assertAngle(305, frame, HOUR);
    }
}
