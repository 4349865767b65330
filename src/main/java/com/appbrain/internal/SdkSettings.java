/*
 * Reports whether the host app is debuggable; AppContext must already be set.
 */
package com.appbrain.internal;

import android.content.pm.ApplicationInfo;

import com.appbrain.util.AppContext;

/**
 * Settings that come from the host app.
 */
public final class SdkSettings {

  private static final SdkSettings instance = new SdkSettings();

  private SdkSettings() {
  }

  public static SdkSettings getInstance() {
    return instance;
  }

  /**
   * True when the host app is debuggable.
   */
  public boolean isDebugMode() {
    // The flags are read on every call, so a flag changed at runtime counts at once.
    return (AppContext.get().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
  }
}
