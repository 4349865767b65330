/*
 * Adapts AsyncTask's varargs doInBackground to a no-argument abstract one; the final override
 * keeps subclasses from replacing the bridge.
 */
package com.appbrain.util;

import android.os.AsyncTask;

/**
 * Runs doInBackground off the main thread and hands its result to onPostExecute on it.
 */
public abstract class BackgroundTask extends AsyncTask<Void, Void, Object> {

  protected abstract Object doInBackground();

  @Override
  protected final Object doInBackground(Void... params) {
    return doInBackground();
  }
}
