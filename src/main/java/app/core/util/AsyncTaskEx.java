package app.core.util;

import android.os.AsyncTask;

/**
 * The app's background task: the platform's AsyncTask does the work.
 */
public abstract class AsyncTaskEx<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
