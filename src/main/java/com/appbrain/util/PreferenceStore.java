/*
 * Singleton over the ab_sdk prefs file. Each getPrefs call wraps the file in a new Prefs, and
 * commit writes an editor synchronously, ignoring whether the write succeeded.
 */
package com.appbrain.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own preferences file.
 */
public final class PreferenceStore {

  private static final PreferenceStore instance = new PreferenceStore();

  private PreferenceStore() {
  }

  public static PreferenceStore getInstance() {
    return instance;
  }

  public Prefs getPrefs() {
    return new Prefs(AppContext.get().getSharedPreferences("ab_sdk", Context.MODE_PRIVATE));
  }

  public static void commit(SharedPreferences.Editor editor) {
    editor.commit();
  }
}
