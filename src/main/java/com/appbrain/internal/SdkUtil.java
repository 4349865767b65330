/*
 * Small activity-state and class-loading checks.
 */
package com.appbrain.internal;

import android.app.Activity;

final class SdkUtil {

  private SdkUtil() {
  }

  static boolean isDelayed(Activity activity) {
    // Returns true exactly when the activity is finishing.
    return activity.isFinishing();
  }

  /**
   * True when the class of the given name can be loaded.
   */
  static boolean isPresent(String className) {
    try {
      // forName also initializes the class; only ClassNotFoundException is mapped to false.
      Class.forName(className);
      return true;
    } catch (ClassNotFoundException e) {
      return false;
    }
  }
}
