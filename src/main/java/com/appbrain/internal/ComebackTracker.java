package com.appbrain.internal;

import android.app.Activity;
import android.os.Bundle;

import com.appbrain.proto.AdProtos.EventConfig;
import com.appbrain.util.PreferenceStore;
import com.appbrain.util.Prefs;
import com.appbrain.util.SerialExecutor;

import java.util.HashSet;
import java.util.Set;

/**
 * Sends ad event when user comes back to the app
 */
final class ComebackTracker {
  /**
   * Every callback runs on this one serial executor, in call order, so the plain HashSet below is
   * never touched concurrently.
   */
  private final SerialExecutor worker = new SerialExecutor();
  private final Set resumedActivities = new HashSet();

  final void onResume(final Activity activity) {
    // Read on the calling thread, before the work is queued.
    final boolean delayed = SdkUtil.isDelayed(activity);
    worker.execute(new Runnable() {
      @Override
      public void run() {
        Prefs prefs = PreferenceStore.getInstance().getPrefs();
        long timestamp = prefs.getLong("usrcmbtr_timestamp", 0L);
        // A stored value of 0 means no pause was recorded, so the absence counts as 0 and the
        // 5-second floor blocks the event. Example: paused at t=10000, resumed at t=17000 gives
        // 7000 ms.
        long timeUserWasAbsent = timestamp == 0 ? 0 : System.currentTimeMillis() - timestamp;
        resumedActivities.add(activity);
        // Cleared after reading, so the next last-pause records a fresh time.
        resetTimestamp();
        if (!delayed) {
          EventTrigger.getInstance().trigger(activity, EventConfig.Trigger.USER_COMEBACK,
              new EventTrigger.Condition() {
                @Override
                public boolean isMet(EventConfig event) {
                  // The user must have been absent for at least the configured time,
                  // but no less than 5 seconds.
                  long maxAbsentTime = Math.max(event.getTiming().getMinDelayMillis(), 5000L);
                  return timeUserWasAbsent >= maxAbsentTime;
                }
              });
        }
      }
    });
  }

  final void onPause(final Activity activity) {
    worker.execute(new Runnable() {
      @Override
      public void run() {
        resumedActivities.remove(activity);
        if (resumedActivities.isEmpty()) {
          // After the last activity has paused, store the current time.
          Prefs prefs = PreferenceStore.getInstance().getPrefs();
          // Written only when no time is stored yet, so an earlier pause time is kept.
          if (prefs.getLong("usrcmbtr_timestamp", 0L) == 0L) {
            PreferenceStore.commit(
                prefs.edit().putLong("usrcmbtr_timestamp", System.currentTimeMillis()));
          }
        }
      }
    });
  }

  final void onCreate(Activity activity, final Bundle data) {
    worker.execute(new Runnable() {
      @Override
      public void run() {
        // Queued before onResume's work, so a fresh launch clears the time first and does not
        // count as a comeback.
        if (data == null) {
          // If the system recreates the activity, the passed on data won't be null.
          resetTimestamp();
        }
      }
    });
  }

  private static void resetTimestamp() {
    Prefs prefs = PreferenceStore.getInstance().getPrefs();
    if (prefs.getLong("usrcmbtr_timestamp", 0L) != 0L) {
      PreferenceStore.commit(prefs.edit().remove("usrcmbtr_timestamp"));
    }
  }
}
