/*
 * Keeps mediation configs per ad slot in memory and in a private preference file. A stored config
 * is served while it is fresh; otherwise one is fetched on a background task. Records are stored
 * as "<expiry millis>_<Base64 proto>". The constructor reads back only fresh records, and each
 * successful fetch rewrites the whole file from the in-memory map. Freshness is capped at one day,
 * or 30 seconds in debug mode.
 */
package com.appbrain.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.appbrain.AdId;
import com.appbrain.internal.AdRequester;
import com.appbrain.internal.SdkSettings;
import com.appbrain.util.BackgroundTask;
import com.appbrain.util.PreferenceStore;
import com.appbrain.util.AppContext;
import com.appbrain.util.Callback;
import com.appbrain.messages.Mediation;
import com.appbrain.model.Ads;
import com.appbrain.errors.ServiceException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * A cache that keeps track of mediation configurations
 * and can perform fetch operations.
 */
public class ConfigCache {
    private static ConfigCache instance;
    /**
     * Maps a "TYPE/index" key to its CachedConfig. It may still hold expired entries, which
     * loadConfig treats as misses but still uses for their cache token.
     */
    private final Map entries;
    private final AdRequester client = AdRequester.getInstance();
    private final SharedPreferences prefs;

    private static final long DAY_MILLIS = TimeUnit.DAYS.toMillis(1);
    private static final long SHORT_TTL_MILLIS = TimeUnit.SECONDS.toMillis(30);

    /**
     * A cached mediation config together with its expiry time.
     */
    private static final class CachedConfig {
        private final Mediation.Config config;
        /** Determines when the entry expires. */
        private final long expiry;

        private CachedConfig(Mediation.Config config, long expiry) {
            this.config = config;
            this.expiry = expiry;
        }
    }

    /**
     * An expiry counts as fresh only when it is in the future and no further ahead than the
     * current TTL. For example, in debug mode a record expiring an hour from now gives diff
     * 3,600,000 > 30,000 and counts as stale, as do long-lived entries after the clock moves back.
     */
    private static boolean isFresh(long expiry) {
        long diff = expiry - System.currentTimeMillis();
        return diff > 0 && diff <= getTtl();
    }

    /**
     * Reads every network and weight entry of the config and discards the values; a null config
     * does nothing.
     */
    private static void resolveAll(Mediation.Config config) {
        if (config != null) {
            for (int i = 0; i < config.getNetworkCount(); ++i) {
                config.getNetwork(i);
                config.getWeight(i);
            }
        }
    }

    private static long getTtl() {
        return SdkSettings.getInstance().isDebugMode() ? SHORT_TTL_MILLIS : DAY_MILLIS;
    }

    /**
     * Stored records are read at construction, so the first getInstance call reads the preference
     * file on the calling thread.
     */
    private ConfigCache() {
        prefs = AppContext.get().getSharedPreferences("ab_mediation_cfg", Context.MODE_PRIVATE);
        entries = loadFromPrefs();
    }

    public static ConfigCache getInstance() {
        if (instance == null) {
            instance = new ConfigCache();
        }
        return instance;
    }

    private Map loadFromPrefs() {
        Map result = new HashMap();
        for (Map.Entry e : prefs.getAll().entrySet()) {
            try {
                // The limit of 2 splits only at the first underscore. Any malformed value (not a
                // string, no separator, bad number, bad proto) throws and is skipped, but it stays
                // in the file until the next rewrite.
                String[] parts = ((String) e.getValue()).split("_", 2);
                long ttl = Long.parseLong(parts[0]);
                if (isFresh(ttl)) {
                    Mediation.Config config = Mediation.Config.parseFrom(Base64.decode(parts[1], Base64.DEFAULT));
                    result.put(e.getKey(), new CachedConfig(config, ttl));
                }
            } catch (Exception e2) {
                // Skip entries that cannot be decoded.
            }
        }
        return result;
    }

    public final void loadConfig(AdId adId, Ads.AdInfo.Type type, final Callback callback) {
        final Ads.AdInfo adInfo = AdInfoResolver.resolve(adId, type);
        if (adInfo == null) {
            callback.accept(null);
            return;
        }
        // Slots of different ad types with the same index get separate entries.
        final String key = type.name() + "/" + adId.getIndex();
        final CachedConfig res = (CachedConfig) entries.get(key);
        // A fresh hit calls back synchronously on the calling thread; a miss or a stale entry
        // falls through to a network fetch.
        if (res != null && isFresh(res.expiry)) {
            resolveAll(res.config);
            callback.accept(res.config);
            return;
        }

        new BackgroundTask() {
            private Mediation.Config fetchConfig() {
                try {
                    Mediation.ConfigRequest.Builder request = Mediation.ConfigRequest.newBuilder().setAdInfo(adInfo);
                    // A stale entry's cache token goes with the request; with no prior entry the
                    // request has no token.
                    if (res != null) {
                        request.setCacheToken(res.config.getCacheToken());
                    }
                    return client.requestConfig(request.build());
                } catch (IOException e) {
                    // No config could be fetched.
                } catch (ServiceException e) {
                    // No config could be fetched.
                }
                // On failure the callback receives null, and any stale entry stays in the map.
                return null;
            }

            @Override
			protected final Object doInBackground() {
                return fetchConfig();
            }

            @Override
			protected final void onPostExecute(Object o) {
                Mediation.Config result = (Mediation.Config) o;
                resolveAll(result);
                if (result != null) {
                    // The server TTL is capped by the local one. For example, 3600 s outside debug
                    // mode gives min(86,400,000, 3,600,000) = 3,600,000 ms. A TTL of 0 gives an
                    // expiry of now, so the config is returned but never counts as fresh and is
                    // not persisted.
                    long validityMs = Math.min(getTtl(), result.getTtlSeconds() * 1000L);
                    entries.put(key, new CachedConfig(result, System.currentTimeMillis() + validityMs));
                    SharedPreferences.Editor editor = prefs.edit();
                    // Clearing and rewriting the whole file from the map is what drops expired
                    // entries from storage.
                    editor.clear();
                    for (Map.Entry entry : (Set<Map.Entry>) entries.entrySet()) {
                        CachedConfig v = (CachedConfig) entry.getValue();
                        if (isFresh(v.expiry)) {
                            String rec = v.expiry + "_"
                                + Base64.encodeToString(v.config.toByteArray(), Base64.DEFAULT);
                            editor.putString((String) entry.getKey(), rec);
                        }
                    }
                    PreferenceStore.commit(editor);
                }
                callback.accept(result);
            }
        }.execute();
    }
}
