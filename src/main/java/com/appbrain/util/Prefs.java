/*
 * Read access plus an editor for one SharedPreferences. Only its own package can create one, and a
 * key holding another type makes the getters throw ClassCastException.
 */
package com.appbrain.util;

import android.content.SharedPreferences;

/**
 * Read access to a preferences file, and its editor.
 */
public final class Prefs {

  private final SharedPreferences prefs;

  Prefs(SharedPreferences prefs) {
    this.prefs = prefs;
  }

  public long getLong(String key, long defValue) {
    return prefs.getLong(key, defValue);
  }

  public int getInt(String key, int defValue) {
    return prefs.getInt(key, defValue);
  }

  public SharedPreferences.Editor edit() {
    return prefs.edit();
  }
}
