/*
 * Hands work to AsyncTask's shared thread pool, so tasks may run concurrently and in any order.
 */
package com.appbrain.util;

import android.os.AsyncTask;

/**
 * Runs work off the main thread.
 */
public final class BackgroundExecutor {

  private BackgroundExecutor() {
  }

  public static void execute(Runnable runnable) {
    AsyncTask.THREAD_POOL_EXECUTOR.execute(runnable);
  }
}
