/*
 * Writes throwables to the Android error log under one tag.
 */
package app.core.helper;

import android.util.Log;

public class ErrorLogger {
    public static final String TAG = "germanrus";

    public static void logException(Throwable ex) {
        // String.valueOf prints a null message as "null".
        Log.e(TAG, String.valueOf(ex.getMessage()), ex);
    }

    public static void logError(Throwable error) {
        logException(error);
    }
}
