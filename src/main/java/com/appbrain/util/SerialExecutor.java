/*
 * Each instance owns one worker thread, so order holds only among tasks given to the same
 * instance.
 */
package com.appbrain.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the main thread, one at a time, in call order.
 */
public final class SerialExecutor {

  private final ExecutorService executor = Executors.newSingleThreadExecutor();

  public void execute(Runnable runnable) {
    executor.execute(runnable);
  }
}
