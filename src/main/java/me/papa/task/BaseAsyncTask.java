package me.papa.task;

import android.os.AsyncTask;

/**
 * The project's AsyncTask base. execute() keeps the platform's serial order; originalExecute (and
 * start) runs the task on the shared thread pool, so a slow task does not hold up the others.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    public final AsyncTask<Params, Progress, Result> originalExecute(Params... params) {
        return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /**
     * The older name of originalExecute.
     */
    public final AsyncTask<Params, Progress, Result> start(Params... params) {
        return originalExecute(params);
    }
}
