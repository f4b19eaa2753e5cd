package android.support.wearable.a;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;

/**
 * Stand-in for the Wear watch face library's canvas watch face service, under the shrunk names
 * that KlokFace was built against: its engine draws a frame onto the surface that the host gives.
 */
public abstract class a extends c {

    public abstract a_2 a();

    public abstract class a_2 extends c.a {
        private SurfaceHolder holder;

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            this.holder = holder;
        }

        /** Draws one frame. */
        public abstract void a(Canvas canvas, Rect bounds);

        /** Invalidate: draws a frame onto the holder's surface at once. */
        @Override
        public void a() {
            Canvas canvas = holder == null ? null : holder.lockCanvas();
            if (canvas != null) {
                a(canvas, holder.getSurfaceFrame());
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }
}
