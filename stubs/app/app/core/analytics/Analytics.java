package app.core.analytics;

import android.util.Log;

import app.core.constant.Constants;

/**
 * Stand-in for the analytics service the app reports its screens to. That service is not rebuilt
 * here: this only logs the screen.
 */
public class Analytics {

    public void trackScreen(Constants.ScreenType screen) {
        Log.i("Analytics", "screen " + screen);
    }
}
