/*
 * Runs a watch face whose engine draws each frame with ClockRenderer, after setting a shared
 * Calendar to the current time. onCreate builds the renderer and calendar that every later
 * callback uses. Visibility and mode changes register or unregister the time zone receiver and the
 * accelerometer listener, then restart the periodic tick through updateTicking. Accelerometer
 * readings are turned into a parallax value for the shadows, and window insets choose a round or
 * square background.
 */
package com.pixplicity.stationsklok;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.service.wallpaper.WallpaperService;
import android.support.wearable.a.c;
import android.support.wearable.a.d;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import com.pixplicity.clock.ClockRenderer;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class KlokFace extends android.support.wearable.a.a {

    /**
     * Handler message id for updating the time periodically in interactive mode.
     */
    private static final int MSG_UPDATE_TIME = 0;

    @Override
    public WallpaperService.Engine onCreateEngine() {
        return createEngine();
    }

    @Override
    public c.a b() {
        return createEngine();
    }

    @Override
    public a_2 a() {
        return createEngine();
    }

    /**
     * Each of the three factory overrides returns a new ClockEngine from here.
     */
    public ClockEngine createEngine() {
        return new ClockEngine();
    }

    private class ClockEngine extends a_2 implements SensorEventListener {
        final BroadcastReceiver timeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Takes the zone from the "time-zone" extra and resets the calendar to now.
                calendar.setTimeZone(TimeZone.getTimeZone(intent.getStringExtra("time-zone")));
                calendar.setTimeInMillis(System.currentTimeMillis());
            }
        };
        @SuppressLint("HandlerLeak")
        final Handler tickHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_UPDATE_TIME:
                        a();
                        if (shouldTick()) {
                            //synchronize with ticks instead of exact milis
                            long nextMilis = 50 - (System.currentTimeMillis() % 50);
                            tickHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, nextMilis);
                        }
                        break;
                }
            }
        };
        private ClockRenderer renderer;
        /**
         * Whether the display supports fewer bits for each color in ambient mode. When true, we
         * disable bitmap filtering in ambient mode.
         */
        private boolean lowBitAmbient;
        /**
         * Whether the watch face is currently in ambient mode.
         */
        private boolean ambient;
        /**
         * Guards against registering the receiver twice or unregistering it when it is not
         * registered.
         */
        private boolean receiverRegistered = false;

        /**
         * Created in onCreate and set to the current time before each draw.
         */
        private Calendar calendar;

        private void registerSensor() {
            SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }

        private void unregisterSensor() {
            SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            sensorManager.unregisterListener(this);
        }

        private void registerTimeZoneReceiver() {
            if (!receiverRegistered) {
                receiverRegistered = true;
                IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
                KlokFace.this.registerReceiver(timeZoneReceiver, filter);
            }
        }

        private void unregisterTimeZoneReceiver() {
            if (receiverRegistered) {
                receiverRegistered = false;
                KlokFace.this.unregisterReceiver(timeZoneReceiver);
            }
        }

        /**
         * Removing pending messages first keeps at most one chain of ticks running; the new chain
         * starts at once.
         */
        private void updateTicking() {
            tickHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTick()) {
                tickHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        private boolean shouldTick() {
            // True only while the engine is visible and c() returns false.
            return isVisible() && !c();
        }

        @Override
        public void a(Canvas canvas, Rect bounds) {
            calendar.setTimeInMillis(System.currentTimeMillis());
            renderer.draw(canvas, bounds, calendar);
        }

        @Override
        public void a(Bundle properties) {
            super.a(properties);
            // The flag comes from the "low_bit_ambient" key and defaults to false.
            lowBitAmbient = properties.getBoolean("low_bit_ambient", false);
        }

        @Override
        public void a(boolean inAmbientMode) {
            super.a(inAmbientMode);
            // Acting only on a real change matters because setAmbientMode recycles and reloads
            // every bitmap.
            if (ambient != inAmbientMode) {
                ambient = inAmbientMode;
                renderer.setAmbientMode(ambient, lowBitAmbient);
                // Shadows are only drawn in interactive mode, so parallax is only needed there
                if (inAmbientMode) {
                    unregisterSensor();
                } else if (isVisible()) {
                    registerSensor();
                }
                a();
            }
            updateTicking();
        }

        @Override
        public void b() {
            super.b();
            a();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            super.onApplyWindowInsets(insets);
            // Shape 1 is round and 2 is square; the renderer uses it at its next interactive
            // bitmap load.
            renderer.setShape(insets.isRound() ? 1 : 2);
            a(new d.a(KlokFace.this).c(0).b(0).a(1).h(Gravity.START | Gravity.TOP).
                    d(0).a(false).b(true).
                    g(insets.isRound() ? Gravity.CENTER_VERTICAL : Gravity.END | Gravity.TOP).e(1).c(true).a());
        }

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            renderer = new ClockRenderer(KlokFace.this);
            // Starts in the default time zone, which onVisibilityChanged refreshes on each
            // showing.
            calendar = GregorianCalendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
        }

        @Override
        public void onDestroy() {
            // Clears pending ticks so the handler stops calling into the engine after destruction.
            tickHandler.removeMessages(MSG_UPDATE_TIME);
            super.onDestroy();
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // values[1] is the y-axis acceleration in m/s²; dividing by 3 and clamping means 3
                // m/s² or more saturates. For example 1.5 gives 0.5, a shadow offset of half
                // shadowDistance.
                float value = event.values[1] / 3;
                if (value < -1) {
                    value = -1;
                } else if (value > 1) {
                    value = 1;
                }
                renderer.setParallax(value);
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);

            if (visible) {
                registerTimeZoneReceiver();

                // Zone changes while hidden were not received, so the default zone is read again
                // here.
                calendar.setTimeZone(TimeZone.getDefault());
                calendar.setTimeInMillis(System.currentTimeMillis());

                if (!ambient) {
                    registerSensor();
                }
            } else {
                unregisterTimeZoneReceiver();
                // Unregistered in either mode; unregisterListener removes this listener from every
                // sensor.
                unregisterSensor();
            }

            updateTicking();
        }
    }

}
