/*
 * Gives the app's tasks one common base over AsyncTaskEx, adding nothing.
 */
package app.core.common;

import app.core.util.AsyncTaskEx;

public abstract class BaseTask<Params, Progress, Result> extends AsyncTaskEx<Params, Progress, Result> {
}
