/*
 * Exercises ConfigCache against the test server. It covers fetching and caching a mediation config
 * per ad slot, storing it in the ab_mediation_cfg prefs so that a new process reads it back, and
 * sending a stale entry's cache token with the refetch. It also covers capping the TTL for
 * debuggable apps and handling a null AdId or a failed fetch. Results arrive through one shared
 * callback that appends to results.
 */
package com.appbrain.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import adserver.StubAdServer;

import com.appbrain.AdId;
import com.appbrain.TestHost;
import com.appbrain.messages.Mediation;
import com.appbrain.model.Ads;
import com.appbrain.util.Callback;
import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigCacheTest {

  private static final Ads.AdInfo.Type TYPE = Ads.AdInfo.Type.INTERSTITIAL;

  private StubAdServer server;
  private final List<Object> results = new ArrayList<Object>();
  /**
   * Appends every answer, null included, so a test reads answers by their position.
   */
  private final Callback callback = new Callback() {
    @Override
    public void accept(Object result) {
      results.add(result);
    }
  };

  @Before
  public void setUp() throws Exception {
    server = TestHost.setUp(true);
  }

  @After
  public void tearDown() {
    server.stop();
  }

  private static Mediation.Config config(int ttlSeconds, String... names) {
    Mediation.Config.Builder config = Mediation.Config.newBuilder().setTtlSeconds(ttlSeconds);
    for (String name : names) {
      config.addNetwork(Mediation.NetworkConfig.newBuilder().setName(name)
          .setData(ByteString.copyFromUtf8(name + "-data")));
      config.addWeight(1f);
    }
    return config.build();
  }

  /**
   * Remembers the result count, then waits until the callback adds one; this works whether the
   * answer is immediate or posted.
   */
  private Mediation.Config load(AdId adId) throws Exception {
    int before = results.size();
    ConfigCache.getInstance().loadConfig(adId, TYPE, callback);
    TestHost.await(() -> results.size() > before);
    return (Mediation.Config) results.get(before);
  }

  private static SharedPreferences prefs() {
    return RuntimeEnvironment.getApplication()
        .getSharedPreferences("ab_mediation_cfg", Context.MODE_PRIVATE);
  }

  /**
   * The record's text before the first underscore is an epoch-millis expiry, and this returns how
   * long it still has to run; a TTL of 3600 s gives about 3600000.
   */
  private static long storedValidity() {
    String record = prefs().getString("INTERSTITIAL/3", null);
    return Long.parseLong(record.split("_")[0]) - System.currentTimeMillis();
  }

  @Test
  public void fetchesCachesAndStoresConfig() throws Exception {
    server.setConfig(TYPE, config(3600, "alpha", "beta"));
    Mediation.Config first = load(AdId.of(3));
    assertEquals("beta", first.getNetwork(1).getName());
    assertEquals(1, server.received("cf").size());
    Mediation.ConfigRequest request =
        Mediation.ConfigRequest.parseFrom(server.received("cf").get(0).getPayload());
    assertEquals(TYPE, request.getAdInfo().getType());
    assertEquals(3, request.getAdInfo().getIndex());
    // Both bounds allow for the time spent between storing and checking.
    assertTrue(storedValidity() > 3500 * 1000L && storedValidity() <= 3600 * 1000L);

    // Within the TTL the cached config is answered at once, with no request.
    ConfigCache.getInstance().loadConfig(AdId.of(3), TYPE, callback);
    // Read with no await: a cached answer reaches the callback before loadConfig returns.
    assertEquals(first, results.get(1));
    assertEquals(1, server.received("cf").size());

    // A new process reads the stored entry back.
    TestHost.newProcess();
    ConfigCache.getInstance().loadConfig(AdId.of(3), TYPE, callback);
    assertEquals(first, results.get(2));
    assertEquals(1, server.received("cf").size());

    // A server TTL of 0 leaves a stale entry whose token goes with the refetch.
    server.setConfig(TYPE, config(0, "gamma"));
    TestHost.newProcess();
    // Clearing prefs forces a fetch instead of a read of the stored 3600 s entry.
    prefs().edit().clear().commit();
    String staleToken = load(AdId.of(3)).getCacheToken();
    server.setConfig(TYPE, config(3600, "delta"));
    assertEquals("delta", load(AdId.of(3)).getNetwork(0).getName());
    // Requests so far: index 0 is the first fetch, 1 the TTL-0 fetch, and 2 this refetch.
    assertEquals(staleToken, Mediation.ConfigRequest.parseFrom(
        server.received("cf").get(2).getPayload()).getCacheToken());

    // A debuggable host app caps the TTL at 30 s; an entry that long is still stored.
    RuntimeEnvironment.getApplication().getApplicationInfo().flags |=
        ApplicationInfo.FLAG_DEBUGGABLE;
    TestHost.newProcess();
    prefs().edit().clear().commit();
    load(AdId.of(3));
    // The expiry lies between 25 s and 30 s ahead, far below the server's 3600 s.
    assertTrue(storedValidity() > 25 * 1000L && storedValidity() <= 30 * 1000L);
  }

  @Test
  public void nullAdIdAndFailedFetchGiveNull() throws Exception {
    ConfigCache.getInstance().loadConfig(null, TYPE, callback);
    // A null AdId answers at once with null and sends nothing.
    assertEquals(1, results.size());
    assertNull(results.get(0));
    assertEquals(0, server.received("cf").size());

    // A failure leaves the stale entry, in memory and in prefs, as it was.
    server.setConfig(TYPE, config(0, "alpha"));
    load(AdId.of(3));
    // A long-expired record for another slot, which the failed fetch must not remove.
    prefs().edit().putString("BANNER/1", "1_x").commit();
    server.fail("/ads/cf", true);
    assertNull(load(AdId.of(3)));
    assertEquals("1_x", prefs().getString("BANNER/1", null));
    server.fail("/ads/cf", false);
    load(AdId.of(3));
    // Index 2, because the failed fetch was also received; the token shows that the stale entry
    // survived the failure.
    Mediation.ConfigRequest refetch =
        Mediation.ConfigRequest.parseFrom(server.received("cf").get(2).getPayload());
    assertTrue(refetch.hasCacheToken());
  }
}
