package app.core.util;

import android.graphics.Color;

public class ThemeUtil {

    /**
     * The colour that reads on the given background: WHITE on a dark one, BLACK on a light one.
     */
    public static int brightness(String background) {
        int color = Color.parseColor(background);
        double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return luminance < 128 ? Color.WHITE : Color.BLACK;
    }
}
