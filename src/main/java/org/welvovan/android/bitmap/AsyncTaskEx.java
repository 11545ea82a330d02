package org.welvovan.android.bitmap;

import android.os.AsyncTask;

/**
 * The project's AsyncTask: the same API as android.os.AsyncTask, including its Status.
 */
public abstract class AsyncTaskEx<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
