/*
 * Value serves a stored value at once and refreshes it in the background when it is stale. get
 * reads the value and compares the write time kept under key with maxAgeMillis. If the value is
 * stale and no refresh is running, get calls compute, whose callback writes the result and a new
 * time and then clears the in-memory computing flag.
 */
package com.appbrain.util;

import android.content.SharedPreferences;

/**
 * Values kept in the SDK's preferences and rebuilt when they grow old.
 */
public final class CachedPrefs {

  private CachedPrefs() {
  }

  /**
   * A stored value; key holds the time it was written.
   */
  public abstract static class Value {

    private final String key;
    private final long maxAgeMillis;
    private boolean computing;

    protected Value(String key, long maxAgeMillis) {
      this.key = key;
      this.maxAgeMillis = maxAgeMillis;
    }

    /**
     * Returns the stored value and, when it is older than the max age, starts one rebuild.
     */
    public final Object get() {
      final Prefs prefs = PreferenceStore.getInstance().getPrefs();
      Object value = read(prefs);
      synchronized (this) {
        // A missing time reads as 0, which makes a never-written value stale unless maxAgeMillis
        // exceeds the current epoch millis. With a max age of 3600000 and a write at time t, a
        // refresh starts only after t + 3600000.
        if (computing || System.currentTimeMillis() - prefs.getLong(key, 0L) <= maxAgeMillis) {
          return value;
        }
        computing = true;
      }
      // compute runs outside the lock and must call finish, since computing stays true until then
      // and blocks any other refresh; the old value is returned meanwhile.
      compute(new Callback() {
        @Override
        public void accept(Object result) {
          SharedPreferences.Editor editor = prefs.edit();
          write(editor, result);
          editor.putLong(key, System.currentTimeMillis());
          PreferenceStore.commit(editor);
          synchronized (Value.this) {
            computing = false;
          }
        }
      });
      return value;
    }

    protected abstract Object read(Prefs from);

    protected abstract void write(SharedPreferences.Editor to, Object data);

    protected abstract void compute(Callback finish);
  }
}
