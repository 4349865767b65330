/*
 * Static holder of the application context; get returns null until set has been called, and set
 * replaces any earlier value.
 */
package com.appbrain.util;

import android.content.Context;

/**
 * Holds the application context that the start keeps.
 */
public final class AppContext {

  private static Context context;

  private AppContext() {
  }

  public static void set(Context applicationContext) {
    context = applicationContext;
  }

  public static Context get() {
    return context;
  }
}
