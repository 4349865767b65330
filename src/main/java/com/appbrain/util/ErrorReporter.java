/*
 * Logs a recovered error as a warning under a fixed log tag, with the caller's tag as the message.
 */
package com.appbrain.util;

import android.util.Log;

/**
 * Logs errors that the SDK recovers from.
 */
public final class ErrorReporter {

  private ErrorReporter() {
  }

  public static void report(String tag, Throwable error) {
    Log.w("ErrorReporter", tag, error);
  }
}
