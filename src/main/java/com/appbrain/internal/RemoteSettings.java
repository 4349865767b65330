/*
 * Stores the whole last ServerResponse as Base64 in the ab_remote prefs file and parses it again
 * on every read, so readers see an update at once. A missing or unparseable record reads as the
 * default response, which gives empty settings and empty event configs. getInt is static while
 * event configs go through Holder.INSTANCE; both read the same record.
 */
package com.appbrain.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.appbrain.proto.AdProtos.EventConfig;
import com.appbrain.proto.AppProtos.ServerResponse;
import com.appbrain.util.AppContext;
import com.appbrain.util.PreferenceStore;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.List;
import java.util.Map;

/**
 * The settings and event configs of the server's last response, kept in prefs.
 */
final class RemoteSettings {

  /** The prefs key of the stored response. */
  private static final String RESPONSE_KEY = "response";

  static final class Holder {
    /**
     * Lazy holder: the instance is created on first use of Holder.
     */
    static final RemoteSettings INSTANCE = new RemoteSettings();
  }

  private RemoteSettings() {
  }

  private static SharedPreferences getPrefs() {
    return AppContext.get().getSharedPreferences("ab_remote", Context.MODE_PRIVATE);
  }

  private static ServerResponse getResponse() {
    String stored = getPrefs().getString(RESPONSE_KEY, null);
    if (stored != null) {
      try {
        return ServerResponse.parseFrom(Base64.decode(stored, Base64.DEFAULT));
      } catch (InvalidProtocolBufferException e) {
        // A record that cannot be parsed counts as no response.
      }
    }
    return ServerResponse.getDefaultInstance();
  }

  /**
   * Returns the server's setting as an int, or def when it is missing or not a number.
   */
  static int getInt(String key, int def) {
    Map<String, String> settings = getResponse().getSettingsMap();
    try {
      // Example: with settings {timeout: 12}, key timeout gives 12, a value of abc gives def, and
      // an absent key gives def.
      return settings.containsKey(key) ? Integer.parseInt(settings.get(key)) : def;
    } catch (NumberFormatException e) {
      return def;
    }
  }

  List<EventConfig> getEventConfigs() {
    return getResponse().getEventConfigList();
  }

  void update(ServerResponse response) {
    // Replaces the whole stored response; commit writes synchronously, so the next read parses the
    // new response.
    PreferenceStore.commit(getPrefs().edit()
        .putString(RESPONSE_KEY, Base64.encodeToString(response.toByteArray(), Base64.DEFAULT)));
  }
}
