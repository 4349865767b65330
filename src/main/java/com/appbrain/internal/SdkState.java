/*
 * start wires the SDK into the host app. It keeps the application context for AppContext, sends
 * activity create, resume and pause events to one ComebackTracker, marks the shared SdkState
 * enabled, and asks EventSender for an immediate update. isEnabled stays false until start has
 * run. Each call registers one more callback set with its own tracker.
 */
package com.appbrain.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.appbrain.util.AppContext;

/**
 * Whether the SDK is started, and the start that a host app calls once.
 */
public final class SdkState {

  private static SdkState instance;

  private boolean enabled;

  public static synchronized SdkState getInstance() {
    if (instance == null) {
      instance = new SdkState();
    }
    return instance;
  }

  /**
   * Starts the SDK: keeps the application context, follows the activity lifecycle and fetches
   * the server's settings.
   */
  public static synchronized void start(Context context) {
    // The context's application context must be an Application, otherwise this cast throws.
    Application application = (Application) context.getApplicationContext();
    // Set first, since code reached later through AppContext.get would otherwise see null.
    AppContext.set(application);
    final ComebackTracker tracker = new ComebackTracker();
    application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
      @Override
      public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        tracker.onCreate(activity, savedInstanceState);
      }

      @Override
      public void onActivityStarted(Activity activity) {
      }

      @Override
      public void onActivityResumed(Activity activity) {
        tracker.onResume(activity);
      }

      @Override
      public void onActivityPaused(Activity activity) {
        tracker.onPause(activity);
      }

      @Override
      public void onActivityStopped(Activity activity) {
      }

      @Override
      public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
      }

      @Override
      public void onActivityDestroyed(Activity activity) {
      }
    });
    getInstance().enabled = true;
    // A delay of 0 with an empty queue still sends one update request, which fetches and stores
    // the server's settings.
    EventSender.getInstance().scheduleUpdate(0L);
  }

  public boolean isEnabled() {
    return enabled;
  }
}
