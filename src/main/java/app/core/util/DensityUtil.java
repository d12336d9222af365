/*
 * Offers dp-to-pixel conversion as toPx, which calls DisplayUtils.dpToPx unchanged.
 */
package app.core.util;

import android.content.Context;

import app.core.helper.DisplayUtils;

public class DensityUtil extends DisplayUtils {

    public static int toPx(Context context, float dp) {
        return dpToPx(context, dp);
    }
}
