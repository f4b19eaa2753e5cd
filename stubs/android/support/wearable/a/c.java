package android.support.wearable.a;

import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.WindowInsets;

/**
 * Stand-in for the Wear watch face library's watch face service, under the shrunk names that
 * KlokFace was built against. The Wear system that drives it is not here: the host (Robolectric
 * and the example) calls the engine's callbacks itself.
 */
public abstract class c extends WallpaperService {

    public abstract a b();

    public class a extends WallpaperService.Engine {
        private boolean ambient;
        private boolean visible;
        private d style;

        /** Properties changed. */
        public void a(Bundle properties) {
        }

        /** Ambient mode changed. */
        public void a(boolean inAmbientMode) {
            ambient = inAmbientMode;
        }

        /** Whether in ambient mode. */
        public boolean c() {
            return ambient;
        }

        /** Time tick. */
        public void b() {
        }

        /** Invalidate. */
        public void a() {
        }

        /** Sets the watch face style. */
        public void a(d style) {
            this.style = style;
        }

        /** The style last set, as the host reads it. */
        public d getStyle() {
            return style;
        }

        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
        }

        /** No window attaches the engine here, so visibility is what the host last reported. */
        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
        }

        @Override
        public boolean isVisible() {
            return visible;
        }
    }
}
