/*
 * Parses colour strings via Color.parseColor; an unknown string throws IllegalArgumentException.
 */
package app.core.helper;

import android.graphics.Color;

public class ColorUtils {

    public static int parseColor(String color) {
        return Color.parseColor(color);
    }
}
