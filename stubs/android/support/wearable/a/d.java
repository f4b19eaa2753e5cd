/*
 * The builder's setters each store one value and return the builder, and a() copies the values
 * into final fields; the builder's context goes unused here.
 */
package android.support.wearable.a;

import android.content.Context;

/**
 * Stand-in for the Wear watch face library's watch face style, under the shrunk names that
 * KlokFace was built against: it holds the values that its builder was given.
 */
public class d {
    public final int a, b, c, d, e, g, h;
    public final boolean flagA, flagB, flagC;

    private d(a builder) {
        a = builder.a;
        b = builder.b;
        c = builder.c;
        d = builder.d;
        e = builder.e;
        g = builder.g;
        h = builder.h;
        flagA = builder.flagA;
        flagB = builder.flagB;
        flagC = builder.flagC;
    }

    public static class a {
        private int a, b, c, d, e, g, h;
        private boolean flagA, flagB, flagC;

        public a(Context context) {
        }

        public a a(int value) {
            a = value;
            return this;
        }

        public a b(int value) {
            b = value;
            return this;
        }

        public a c(int value) {
            c = value;
            return this;
        }

        public a d(int value) {
            d = value;
            return this;
        }

        public a e(int value) {
            e = value;
            return this;
        }

        public a g(int value) {
            g = value;
            return this;
        }

        public a h(int value) {
            h = value;
            return this;
        }

        public a a(boolean value) {
            flagA = value;
            return this;
        }

        public a b(boolean value) {
            flagB = value;
            return this;
        }

        public a c(boolean value) {
            flagC = value;
            return this;
        }

        public d a() {
            return new d(this);
        }
    }
}
