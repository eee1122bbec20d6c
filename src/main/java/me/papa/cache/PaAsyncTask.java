package me.papa.cache;

import android.os.AsyncTask;

/**
 * AsyncTask used by the image cache and the lists around it. Loaded early by SplashActivity so its
 * class initialises on the main thread.
 */
public abstract class PaAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
