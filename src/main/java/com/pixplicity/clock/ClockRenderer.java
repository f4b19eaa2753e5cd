/*
 * Draws an analog clock face onto a Canvas: a background bitmap, then hour, minute and second hand
 * bitmaps rotated about the centre, each with a multiply-blended shadow copy offset to the lower
 * right in interactive mode. The constructor loads the interactive bitmap set, and setAmbientMode
 * recycles every bitmap and reloads the set for the new mode. setShape is read only when bitmaps
 * are loaded, so it takes effect on the next interactive reload, while setParallax changes the
 * shadow offset used by the very next draw. The second hand advances in eased ticks of
 * SECONDS_PER_TIC, and the minute hand bounces into place at the start of each minute.
 */
package com.pixplicity.clock;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;

import java.util.Calendar;

public class ClockRenderer {

    /**
     * Duration of a single second hand tick, in seconds.
     */
    private static final float SECONDS_PER_TIC = 0.975f;

    private final Interpolator bounceInterpolator;
    private final Interpolator accelerateInterpolator;
    /**
     * paint draws the background and hands; shadowPaint multiplies with what is already drawn, so
     * shadows darken the background instead of covering it.
     */
    private final Paint paint, shadowPaint;
    private final Context context;

    /**
     * The second-hand and shadow bitmaps are loaded only in interactive mode; an ambient load
     * leaves these fields holding the bitmaps recycled during the switch, which drawHands does not
     * draw while ambient.
     */
    private Bitmap backgroundBitmap, hourHandBitmap, minuteHandBitmap,
            secondHandBitmap, hourShadowBitmap, minuteShadowBitmap,
            secondShadowBitmap;
    private boolean ambient;
    /**
     * shadowOffsetX stays at a third of shadowDistance, while shadowOffsetY starts at half and is
     * replaced by each setParallax call.
     */
    private float shadowDistance, shadowOffsetX, shadowOffsetY;
    /**
     * Background destination square, computed once in draw and then reused.
     */
    private Rect bounds;
    private boolean hideSecondHand = false;
    /**
     * Selects the interactive background: 0, 1 or 2; any other value assigns no new background. It
     * starts at 0, so the constructor's load uses case 0.
     */
    private int shape;

    public ClockRenderer(Context context) {
        this.context = context;
        loadBitmaps(false);

        paint = new Paint();
        paint.setAntiAlias(false);
        paint.setFilterBitmap(true);

        shadowPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        shadowPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));

        accelerateInterpolator = new AccelerateDecelerateInterpolator();
        bounceInterpolator = new BounceInterpolator();

        // Converts 4 dp to pixels; at density 2 this gives 8 px, so the shadow is offset 2.67 px
        // right and 4 px down.
        shadowDistance = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.0f, context.getResources().getDisplayMetrics());
        shadowOffsetX = shadowDistance / 3;
        shadowOffsetY = shadowDistance / 2;
    }

    private void drawHands(Canvas canvas, float centerX, float centerY, Rect dstRect, Calendar calendar) {
        // Apply transforms for all the watch hands.
        final int hours = calendar.get(Calendar.HOUR);
        final int minutes = calendar.get(Calendar.MINUTE);
        // For example 12 s 500 ms gives 12.5.
        final float secondAndMillis = calendar.get(Calendar.SECOND) + calendar.get(Calendar.MILLISECOND) / 1000f;
        // 12.5 / 0.975 = 12.82 gives tick 12. Since a tick is shorter than a second, the count
        // reaches 61 late in the minute.
        final int secondsTicks = (int) (secondAndMillis / SECONDS_PER_TIC);
        // Progress within the current tick, 0 to 1: (12.5 - 11.7) / 0.975 = 0.82, then eased so
        // the hand speeds up and slows down.
        final float secondInterpolatorIn = (secondAndMillis - secondsTicks * SECONDS_PER_TIC) / SECONDS_PER_TIC;
        final float secondInterpolatorOut = accelerateInterpolator.getInterpolation(secondInterpolatorIn);
        float secondOvershoot = 0;
        // Only during the first tick of a minute and the first half of its eased motion: the
        // bounce input runs 0 to 1 and the overshoot runs from -1 to 0, so the minute hand starts
        // one minute back and bounces forward, reaching 0 exactly at the midpoint.
        if (secondsTicks < 1 && secondInterpolatorOut <= .5f) {
            final float bounceInterpolatorIn = secondInterpolatorOut * 2;
            final float bounceInterpolatorOut = bounceInterpolator.getInterpolation(bounceInterpolatorIn);
            secondOvershoot = bounceInterpolatorOut - 1;
        }
        // Thirty ticks make π, so sixty make a full turn at 58.5 s; the min holds the hand at 2π
        // for the rest of the minute instead of passing twelve.
        final float secondRot = Math.min((secondsTicks + secondInterpolatorOut) / 30f * (float) Math.PI, (float) (2 * Math.PI));
        final float minRot = (minutes + secondOvershoot) / 30f * (float) Math.PI;
        // Twelve hours make 2π; at 3:30 this is 3.5 / 6 π, or 105 degrees.
        final float hrRot = (hours + minutes / 60f) / 6f * (float) Math.PI;
        // Draw drawables
        if (!ambient) {
            // Each shadow is drawn before its hand, and the hands go hour, minute, second, so
            // later hands and their shadows lie on top of earlier ones.
            canvas.save();
            canvas.translate(centerX + shadowOffsetX, centerY + shadowOffsetY);
            canvas.rotate((float) Math.toDegrees(hrRot));
            // dstRect is relative to the translated, rotated origin, so one rectangle serves every
            // hand.
            canvas.drawBitmap(hourShadowBitmap, null, dstRect, shadowPaint);
            canvas.restore();
        }
        canvas.save();
        canvas.translate(centerX, centerY);
        canvas.rotate((float) Math.toDegrees(hrRot));
        canvas.drawBitmap(hourHandBitmap, null, dstRect, paint);
        canvas.restore();

        if (!ambient) {
            canvas.save();
            canvas.translate(centerX + shadowOffsetX, centerY + shadowOffsetY);
            canvas.rotate((float) Math.toDegrees(minRot));
            canvas.drawBitmap(minuteShadowBitmap, null, dstRect, shadowPaint);
            canvas.restore();
        }
        canvas.save();
        canvas.translate(centerX, centerY);
        canvas.rotate((float) Math.toDegrees(minRot));
        canvas.drawBitmap(minuteHandBitmap, null, dstRect, paint);
        canvas.restore();

        if (!ambient && !hideSecondHand) {
            canvas.save();
            canvas.translate(centerX + shadowOffsetX, centerY + shadowOffsetY);
            canvas.rotate((float) Math.toDegrees(secondRot));
            canvas.drawBitmap(secondShadowBitmap, null, dstRect, shadowPaint);
            canvas.restore();

            canvas.save();
            canvas.translate(centerX, centerY);
            canvas.rotate((float) Math.toDegrees(secondRot));
            canvas.drawBitmap(secondHandBitmap, null, dstRect, paint);
            canvas.restore();
        }
    }

    /**
     * Ambient mode replaces only the background, hour and minute bitmaps; interactive mode also
     * loads the second hand and all three shadows.
     */
    private void loadBitmaps(boolean ambient) {
        Resources res = context.getResources();
        if (ambient) {
            backgroundBitmap = BitmapFactory.decodeResource(res, R.drawable.background_ambient);
            hourHandBitmap = BitmapFactory.decodeResource(res, R.drawable.hand_ambient_hour);
            minuteHandBitmap = BitmapFactory.decodeResource(res, R.drawable.hand_ambient_minute);
        } else {
            switch (shape) {
                case 0:
                    backgroundBitmap = BitmapFactory.decodeResource(res, R.drawable.background_rounder);
                    break;
                case 1:
                    backgroundBitmap = BitmapFactory.decodeResource(res, R.drawable.background_round);
                    break;
                case 2:
                    backgroundBitmap = BitmapFactory.decodeResource(res, R.drawable.background_square);
                    break;
                default:
                    break;
            }
            hourHandBitmap = BitmapFactory.decodeResource(res, R.drawable.hand_hour);
            minuteHandBitmap = BitmapFactory.decodeResource(res, R.drawable.hand_minute);
            secondHandBitmap = BitmapFactory.decodeResource(res, R.drawable.hand_second);
            hourShadowBitmap = BitmapFactory.decodeResource(res, R.drawable.hand_hour_shadow);
            minuteShadowBitmap = BitmapFactory.decodeResource(res, R.drawable.hand_minute_shadow);
            secondShadowBitmap = BitmapFactory.decodeResource(res, R.drawable.hand_second_shadow);
        }
    }

    public void setParallax(float value) {
        // The caller clamps value to [-1, 1], so the shadow moves between one shadowDistance above
        // and one below the hand.
        shadowOffsetY = shadowDistance * value;
    }

    public void setShape(int shape) {
        this.shape = shape;
    }

    public void setSecondHandHidden(boolean hidden) {
        hideSecondHand = hidden;
    }

    public void draw(Canvas canvas, Rect bounds, Calendar calendar) {
        int width = bounds.width();
        int height = bounds.height();

        // The background fills a square whose side is the longer dimension, centred on the
        // hands. For 320x360, delta 40 gives (-20, 0, 340, 360), cropping 20 on each side. This
        // square is computed on the first draw only, and later bounds reuse it.
        int size = Math.max(width, height);
        if (this.bounds == null) {
            if (width < height) {
                int delta = height - width;
                this.bounds = new Rect(-delta / 2, 0, -delta / 2 + size, size);
            } else {
                int delta = width - height;
                this.bounds = new Rect(0, -delta / 2, size, -delta / 2 + size);
            }
        }
        // Draws over whatever is on the canvas, so the background must cover the whole face before
        // the hands are drawn.
        canvas.drawBitmap(backgroundBitmap, null, this.bounds, paint);

        // Find the center. Ignore the window insets so that, on round watches
        // with a "chin", the watch face is centered on the entire screen, not
        // just the usable portion.
        float centerX = width / 2f;
        float centerY = height / 2f;

        // Scales the hand so its height equals the longer side. For 320x320 and a 40x640 bitmap,
        // scale 0.5 gives (-10, -160, 10, 160), centred on the pivot.
        float scale = (float) size / hourHandBitmap.getHeight();
        Rect dstRect = new Rect(
                (int) (-scale * hourHandBitmap.getWidth() / 2),
                (int) -centerY,
                (int) (scale * hourHandBitmap.getWidth() / 2),
                (int) (-centerY + scale * hourHandBitmap.getHeight()));
        drawHands(canvas, centerX, centerY, dstRect, calendar);
    }

    public void setAmbientMode(boolean isAmbient, boolean lowBitAmbient) {
        ambient = isAmbient;

        // Every current bitmap is recycled before loadBitmaps replaces it, so draw must not run
        // between these steps.
        backgroundBitmap.recycle();
        hourHandBitmap.recycle();
        minuteHandBitmap.recycle();
        // These four fields are left untouched by an ambient load, so on leaving ambient they
        // still hold the bitmaps recycled on entry; the checks skip those.
        if (!secondHandBitmap.isRecycled()) {
            secondHandBitmap.recycle();
        }
        if (!hourShadowBitmap.isRecycled()) {
            hourShadowBitmap.recycle();
        }
        if (!minuteShadowBitmap.isRecycled()) {
            minuteShadowBitmap.recycle();
        }
        if (!secondShadowBitmap.isRecycled()) {
            secondShadowBitmap.recycle();
        }

        loadBitmaps(ambient);

        // Filtering changes only on low-bit displays: off while ambient, on otherwise. Without the
        // flag it stays as the constructor set it.
        if (lowBitAmbient) {
            paint.setFilterBitmap(!isAmbient);
        }
    }
}
