/*
 * Shows an analog clock that redraws itself about twenty times a second while attached to a
 * window, handing all painting to a ClockRenderer along with a shared Calendar. Attaching calls
 * start(), which schedules the first tick, listens for time-zone changes on the application
 * context and, when shadow is enabled, listens to the accelerometer; detaching calls stop() to
 * undo all three. Each tick refreshes the Calendar and invalidates the view, and onDraw passes the
 * visible clip rectangle and that Calendar to the renderer. Accelerometer tilt is turned into the
 * renderer's parallax.
 */
package com.pixplicity.stationsklok;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.pixplicity.clock.ClockRenderer;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class KlokView extends View implements SensorEventListener {

    /**
     * Guards both directions so the receiver is registered and unregistered at most once per
     * start/stop pair, since unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    private boolean receiverRegistered = false;

    private boolean shadowEnabled;

    /**
     * Written by the tick handler, the time-zone receiver and start(), and read by onDraw.
     */
    private Calendar calendar;

    private Rect clipBounds;

    private ClockRenderer clockFace;

    final BroadcastReceiver timeZoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Resetting the time after changing the zone makes the calendar fields reflect the new
            // zone straight away.
            calendar.setTimeZone(TimeZone.getTimeZone(intent.getStringExtra("time-zone")));
            calendar.setTimeInMillis(System.currentTimeMillis());
        }
    };

    @SuppressLint("HandlerLeak")
    final Handler tickHandler = new Handler() {
        @Override
        public void handleMessage(Message m) {
            switch (m.what) {
                case 0: {
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    invalidate();
                    long timeMs = System.currentTimeMillis();
                    // Waits until the next 50 ms boundary so ticks stay aligned: at a time ending
                    // in 1230 ms, 1230 % 50 = 30, so the delay is 20 ms.
                    long delayMs = (1000 / 20) - (timeMs % (1000 / 20));
                    // The message reschedules itself, so the loop runs until stop() removes the
                    // pending message.
                    tickHandler.sendEmptyMessageDelayed(0, delayMs);
                    break;
                }
            }
        }
    };

    public KlokView(Context context) {
        super(context);
        initialize(null, 0);
    }

    public KlokView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(attrs, 0);
    }

    public KlokView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(attrs, defStyle);
    }

    private void initialize(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.KlokView, defStyle, 0);
        // Defaults to false, so the accelerometer is only used when the attribute is set.
        shadowEnabled = a.getBoolean(R.styleable.KlokView_shadow, false);
        a.recycle();

        calendar = GregorianCalendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        clockFace = new ClockRenderer(getContext());
        clockFace.setShape(0);
        clockFace.setAmbientMode(false, false);
    }

    private void registerSensor() {
        if (shadowEnabled) {
            SensorManager sensorManager = (SensorManager) getContext()
                    .getSystemService(Context.SENSOR_SERVICE);
            sensorManager.registerListener(this, sensorManager
                    .getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    private void unregisterSensor() {
        // Not guarded by shadowEnabled, which may have been turned off since start().
        SensorManager sensorManager = (SensorManager) getContext()
                .getSystemService(Context.SENSOR_SERVICE);
        sensorManager.unregisterListener(this);
    }

    private void registerTimeZoneReceiver() {
        if (!receiverRegistered) {
            receiverRegistered = true;
            IntentFilter intentFilter = new IntentFilter(
                    Intent.ACTION_TIMEZONE_CHANGED);
            // Registered on the application context, so it must be unregistered from that same
            // context, as unregisterTimeZoneReceiver does.
            getContext().getApplicationContext().registerReceiver(
                    timeZoneReceiver, intentFilter);
        }
    }

    private void unregisterTimeZoneReceiver() {
        if (receiverRegistered) {
            receiverRegistered = false;
            getContext().getApplicationContext().unregisterReceiver(
                    timeZoneReceiver);
        }
    }

    public void start() {
        tickHandler.sendEmptyMessage(0);
        registerTimeZoneReceiver();
        // The receiver was not listening while stopped, so the default zone is read again here.
        calendar.setTimeZone(TimeZone.getDefault());
        calendar.setTimeInMillis(System.currentTimeMillis());
        registerSensor();
    }

    public void stop() {
        tickHandler.removeMessages(0);
        unregisterTimeZoneReceiver();
        unregisterSensor();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stop();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The Rect is created once and reused, avoiding an allocation on every frame.
        if (clipBounds == null) {
            clipBounds = new Rect();
        }
        // getClipBounds returns false when the clip is empty, in which case drawing is skipped.
        boolean isVisible = canvas.getClipBounds(clipBounds);
        if (isVisible) {
            clockFace.draw(canvas, clipBounds, calendar);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec with the smaller size is passed for both dimensions, so the view is measured
        // square.
        int smallerSpec = MeasureSpec.getSize(widthMeasureSpec) < MeasureSpec.getSize(heightMeasureSpec)
                ? widthMeasureSpec : heightMeasureSpec;
        // For example, a 800 wide by 600 high offer passes the 600 spec for both, giving a 600 by
        // 600 view.
        super.onMeasure(smallerSpec, smallerSpec);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float max = 3f;
            // values[1] is the acceleration along the device's y axis; dividing by 3 and clamping
            // maps -3..3 to -1..1, so 1.5 gives 0.5 and 9.8 gives 1.
            float parallax = Math.min(1f, Math.max(-1f, event.values[1] / max));
            clockFace.setParallax(parallax);
        }
    }

    public void setSecondHandHidden(boolean hidden) {
        // Takes effect on the next redraw, at most one tick later.
        clockFace.setSecondHandHidden(hidden);
    }

    public void setShadowEnabled(boolean shadowEnabled) {
        // Read only when start() registers the sensor.
        this.shadowEnabled = shadowEnabled;
    }

}
