package app.core.util;

import android.graphics.Color;

public class ColorShade {

    /**
     * The colour with each channel moved toward black by the given fraction.
     */
    public static int darken(int color, double fraction) {
        double keep = 1 - fraction;
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * keep),
                (int) (Color.green(color) * keep), (int) (Color.blue(color) * keep));
    }
}
