/*
 * Tests how AdvertiserServiceImpl.sendConversionEvent reaches the server. Events are held until a
 * delayed update request ("up") that is only sent after the SDK has started. They go out batched
 * in one UpdateRequest with client info, nothing goes out while convoff is 1, and events from a
 * failed send are kept for the next update. idleFor advances the main looper's clock to release
 * the delayed send, then TestHost.await waits for the HTTP request itself.
 */
package com.appbrain.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;

import adserver.StubAdServer;

import com.appbrain.TestHost;
import com.appbrain.proto.AdProtos.EventConfig;
import com.appbrain.proto.AppProtos.ConversionEvent;
import com.appbrain.proto.AppProtos.ServerResponse;
import com.appbrain.proto.AppProtos.UpdateRequest;
import com.appbrain.util.PreferenceStore;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConversionEventTest {

  private StubAdServer server;

  @After
  public void tearDown() {
    server.stop();
  }

  /**
   * Index 0 is the update sent at start, so event batches begin at index 1.
   */
  private UpdateRequest update(int i) throws Exception {
    return UpdateRequest.parseFrom(server.received("up").get(i).getPayload());
  }

  /** Moves the clock past the send delay and waits for the given number of update requests. */
  private void deliver(int updates) throws Exception {
    // Ten seconds covers the send delay; the first test shows that nine seconds is not enough.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    TestHost.await(() -> server.received("up").size() == updates);
  }

  @Test
  public void startAndSendDeliverEventsWithClientInfo() throws Exception {
    server = TestHost.setUp(false);
    server.setResponse(ServerResponse.newBuilder().putSettings("level", "7")
        .addEventConfig(EventConfig.newBuilder().setId("back")).build());
    TestHost.start(server);
    assertTrue(SdkState.getInstance().isEnabled());
    TestHost.await(() -> RemoteSettings.getInt("level", 0) == 7);
    assertEquals("back", RemoteSettings.Holder.INSTANCE.getEventConfigs().get(0).getId());
    // A nonzero pref_vector means the vector is built, so the update below can carry its counts in
    // the client info.
    TestHost.await(() -> PreferenceStore.getInstance().getPrefs().getLong("pref_vector", 0) > 0);

    long before = System.currentTimeMillis();
    AdvertiserServiceImpl.getInstance().sendConversionEvent("signup", 5);
    AdvertiserServiceImpl.getInstance().sendConversionEvent("purchase", 120);
    AdvertiserServiceImpl.getInstance().sendConversionEvent("abcdefghijklmnopqrstuvwxy", 1);
    long after = System.currentTimeMillis();
    // After nine seconds only the start's update has arrived, and the three events are still
    // waiting.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
    assertEquals(1, server.received("up").size());
    deliver(2);
    UpdateRequest request = update(1);
    assertEquals(3, request.getConversionEventCount());
    ConversionEvent purchase = request.getConversionEvent(1);
    assertEquals("purchase", purchase.getEventId());
    assertEquals(120, purchase.getPayout());
    assertTrue(purchase.getTimestamp() >= before && purchase.getTimestamp() <= after);
    // The 25-character id comes back cut to its first 20 characters.
    assertEquals("abcdefghijklmnopqrst", request.getConversionEvent(2).getEventId());
    assertEquals(RuntimeEnvironment.getApplication().getPackageName(),
        request.getClientInfo().getPackageName());
    assertEquals(Build.VERSION.SDK_INT, request.getClientInfo().getOsVersion());
    // The vector built from the installed packages: none from a listed installer.
    assertEquals(0, request.getClientInfo().getAc());
    assertEquals(2, request.getClientInfo().getFreqsCount());
  }

  @Test
  public void nothingIsSentBeforeStartOrWhileConvoff() throws Exception {
    server = TestHost.setUp(false);
    // Sent before start, this event yields no request even once the delay has passed.
    AdvertiserServiceImpl.getInstance().sendConversionEvent("early", 1);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    assertEquals(0, server.received("up").size());

    server.setResponse(ServerResponse.newBuilder().putSettings("convoff", "1").build());
    TestHost.start(server);
    TestHost.await(() -> RemoteSettings.getInt("convoff", 0) == 1);
    AdvertiserServiceImpl.getInstance().sendConversionEvent("late", 1);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    // With convoff at 1, the start's update stays the only one; the sleep lets any second one
    // arrive before the count.
    Thread.sleep(200);
    assertEquals(1, server.received("up").size());
  }

  @Test
  public void failedEventsGoOutWithTheNextUpdate() throws Exception {
    // setUp(true) already sends an update at start, so delivering "first" makes two recorded
    // requests, both answered with HTTP 500.
    server = TestHost.setUp(true);
    server.fail("/update/up", true);
    AdvertiserServiceImpl.getInstance().sendConversionEvent("first", 1);
    deliver(2);
    server.fail("/update/up", false);
    Thread.sleep(100);
    AdvertiserServiceImpl.getInstance().sendConversionEvent("second", 2);
    deliver(3);
    // The third update carries both events, "first" ahead of "second", because the failed one was
    // kept.
    assertEquals(2, update(2).getConversionEventCount());
    assertEquals("first", update(2).getConversionEvent(0).getEventId());
  }
}
