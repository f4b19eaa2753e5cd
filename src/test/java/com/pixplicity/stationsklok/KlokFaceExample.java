/*
 * Runs the KlokFace engine against a mocked SurfaceHolder, and a KlokView inside a Robolectric
 * activity, after adding a shadow accelerometer, and saves PNGs of their frames under target/ for
 * viewing. The engine's callbacks are called by hand in turn: create, round insets, low-bit
 * property, visible, then ambient on with a tick, ambient off, hidden and destroyed.
 */
package com.pixplicity.stationsklok;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.wearable.a.a;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

/**
 * Starts the watch face and the control with Robolectric doing the part of Wear OS and of an app,
 * and writes what they draw to target/. Run it with: mvn -q test -Dtest=KlokFaceExample
 */
@RunWith(RobolectricTestRunner.class)
public class KlokFaceExample {

    /**
     * Registers an accelerometer with Robolectric's sensor manager, so that the face and the view
     * find a default accelerometer to listen to.
     */
    private static void addAccelerometer(Context context) {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    /**
     * Runs the main looper's due tasks over one second of fake time, so that scheduled redraws
     * fire.
     */
    private static void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * FileOutputStream throws an IOException if target/ does not exist. PNG is lossless, so the
     * quality of 100 is ignored.
     */
    private static void write(Bitmap bitmap, String name) throws IOException {
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file + ", showing " + new SimpleDateFormat("HH:mm:ss").format(new Date()));
    }

    @Test
    public void watchFace() throws IOException {
        KlokFace service = Robolectric.setupService(KlokFace.class);
        addAccelerometer(service);
        // The host's surface: a canvas over a bitmap.
        Bitmap screen = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        // lockCanvas returns the same canvas over screen on every call, so each frame the engine
        // posts lands in that bitmap.
        SurfaceHolder holder = mock(SurfaceHolder.class);
        when(holder.lockCanvas()).thenReturn(new Canvas(screen));
        when(holder.getSurfaceFrame()).thenReturn(new Rect(0, 0, 320, 320));

        // The engine is the stub's a.a_2, whose a() draws straight onto the holder.
        a.a_2 engine = (a.a_2) service.onCreateEngine();
        engine.onCreate(holder);
        engine.onApplyWindowInsets(new WindowInsets.Builder().setRound(true).build());
        Bundle properties = new Bundle();
        properties.putBoolean("low_bit_ambient", true);
        engine.a(properties);
        engine.onVisibilityChanged(true);
        // One second of visible time lets the repeating redraws run, so screen holds a current
        // interactive frame.
        tick();
        write(screen, "klokface.png");
        // Entering ambient posts one frame, and the tick b() redraws it, so screen shows the
        // ambient look.
        engine.a(true);
        engine.b();
        write(screen, "klokface-ambient.png");
        // Leaving ambient reloads the interactive look; after the round insets this shows the
        // round background.
        engine.a(false);
        write(screen, "klokface-round.png");
        // Hiding and then destroying the engine unregisters its receiver and its sensor listener
        // before the test ends.
        engine.onVisibilityChanged(false);
        engine.onDestroy();
    }

    @Test
    public void control() throws IOException {
        // setup() takes the activity through create, start and resume, so the view is attached
        // once it is set as content.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        addAccelerometer(activity);
        // The shadow attribute makes the view listen to the accelerometer, which is why the sensor
        // was added first.
        KlokView view = new KlokView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.shadow, "true").build());
        activity.setContentView(view);
        // Idling lets layout run, so getWidth and getHeight give the view's laid-out size for the
        // bitmap.
        tick();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        write(bitmap, "klokview.png");
    }
}
