/*
 * Exercises EventQueue against the test server. Events recorded per ad are stored as JSON records
 * in the ab_mediation_evs prefs, uploaded as EventBatch messages, and removed after a successful
 * upload. The tests cover the recorded result sequence and timings, events surviving a new process
 * and failed uploads, age-dependent sending, batches of at most 32, and a cap of 256 stored
 * events.
 */
package com.appbrain.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import adserver.StubAdServer;

import com.appbrain.AdId;
import com.appbrain.TestHost;
import com.appbrain.messages.Mediation;
import com.appbrain.model.Ads;
import com.google.protobuf.ByteString;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventQueueTest {

  private static final ByteString NET_A = ByteString.copyFromUtf8("a");
  private static final ByteString NET_B = ByteString.copyFromUtf8("b");

  private StubAdServer server;

  @Before
  public void setUp() throws Exception {
    server = TestHost.setUp(true);
  }

  @After
  public void tearDown() {
    server.stop();
  }

  private static SharedPreferences prefs() {
    return RuntimeEnvironment.getApplication()
        .getSharedPreferences("ab_mediation_evs", Context.MODE_PRIVATE);
  }

  private Mediation.EventBatch batch(int i) throws Exception {
    // Parses the i-th received upload.
    return Mediation.EventBatch.parseFrom(server.received("me").get(i).getPayload());
  }

  /** Moves the stored event's timestamp the given time back. */
  private static void age(String key, long millis) throws Exception {
    // Each record holds the Base64 Event under proto; the rewrite keeps the record's other fields.
    JSONObject record = new JSONObject(prefs().getString(key, null));
    Mediation.Event event = Mediation.Event.parseFrom(Base64.decode(record.getString("proto"), 0));
    event = event.toBuilder().setTimestamp(event.getTimestamp() - millis).build();
    record.put("proto", Base64.encodeToString(event.toByteArray(), 0));
    prefs().edit().putString(key, record.toString()).commit();
  }

  @Test
  public void recordedEventsAreUploaded() throws Exception {
    EventQueue queue = EventQueue.getInstance();
    // addEvent returns the key that later calls and the prefs record use.
    String first = queue.addEvent(AdId.of(2), Ads.AdInfo.Type.BANNER);
    queue.markLoaded(first, NET_A);
    queue.setDetail(first, "detail");
    queue.markFinished(first, NET_B, MediationOutcome.NO_FILL);
    // Both the upload and the removal from prefs have to happen.
    TestHost.await(() -> server.received("me").size() == 1 && prefs().getAll().isEmpty());
    Mediation.Event event = batch(0).getEvent(0);
    assertEquals(2, event.getAdInfo().getIndex());
    assertEquals("detail", event.getDetail());
    assertEquals(NET_A, event.getResult(0).getNetworkData());
    assertEquals(Mediation.ResultStatus.LOADED, event.getResult(0).getStatus());
    // Results keep the order of the marking calls: LOADED from markLoaded, then NO_FILL from
    // markFinished.
    assertEquals(Mediation.ResultStatus.NO_FILL, event.getResult(1).getStatus());

    String second = queue.addEvent(AdId.of(4), Ads.AdInfo.Type.INTERSTITIAL);
    queue.markLoaded(second, NET_A);
    queue.markLoadedWith(second, NET_B, MediationOutcome.ERROR);
    queue.markTimeout(second, NET_B);
    queue.markSoon(second);
    // Right after markSoon the event is still stored.
    assertTrue(prefs().contains(second));
    queue.markShown(second, NET_A);
    queue.recordDwell(second);
    queue.recordDuration(second);
    TestHost.await(() -> server.received("me").size() == 2 && prefs().getAll().isEmpty());
    event = batch(1).getEvent(0);
    assertEquals(Ads.AdInfo.Type.INTERSTITIAL, event.getAdInfo().getType());
    // Four results, one per network marking call, in call order.
    assertEquals(4, event.getResultCount());
    assertEquals(Mediation.ResultStatus.ERROR, event.getResult(1).getStatus());
    assertEquals(Mediation.ResultStatus.TIMEOUT, event.getResult(2).getStatus());
    assertEquals(Mediation.ResultStatus.SHOWN, event.getResult(3).getStatus());
    assertTrue(event.hasLoadTimeMillis());
    assertTrue(event.hasShowDelayMillis());
    assertTrue(event.hasDurationSeconds());
  }

  @Test
  public void storedEventsSurviveNewQueueAndFailures() throws Exception {
    EventQueue queue = EventQueue.getInstance();
    String interstitial = queue.addEvent(AdId.of(1), Ads.AdInfo.Type.INTERSTITIAL);
    queue.markSoon(interstitial);
    String banner = queue.addEvent(AdId.of(1), Ads.AdInfo.Type.BANNER);
    queue.markSoon(banner);
    // Two hours old: past the interstitial's max age, within the banner's.
    age(interstitial, 2 * 3600 * 1000L);
    age(banner, 2 * 3600 * 1000L);
    // Uploads fail from here until the failure is switched off below.
    server.fail("/ads/me", true);

    // The new queue starts an upload on its own, and only one of the two aged events goes into it.
    TestHost.newProcess();
    queue = EventQueue.getInstance();
    TestHost.await(() -> server.received("me").size() == 1);
    assertEquals(1, batch(0).getEventCount());
    // Gives the failing upload time to finish, then runs the looper once before checking that the
    // event was kept.
    Thread.sleep(100);
    TestHost.await(() -> true);
    assertTrue(prefs().contains(interstitial));

    server.fail("/ads/me", false);
    String now = queue.addEvent(AdId.of(5), Ads.AdInfo.Type.BANNER);
    queue.requestSend(now);
    // Afterwards only the banner remains, still within its max age; the last batch holds the
    // interstitial and the new event.
    TestHost.await(() -> prefs().getAll().size() == 1);
    assertTrue(prefs().contains(banner));
    List<Mediation.Event> sent = batch(server.received("me").size() - 1).getEventList();
    assertEquals(2, sent.size());
  }

  @Test
  public void uploadsInBatchesAndKeepsAtMost256() throws Exception {
    EventQueue queue = EventQueue.getInstance();
    for (int i = 0; i < 70; i++) {
      String key = queue.addEvent(AdId.of(i), Ads.AdInfo.Type.BANNER);
      queue.markSoon(key);
      // Five hours back, so each event is due for upload when a new queue starts.
      age(key, 5 * 3600 * 1000L);
    }
    int before = server.received("me").size();
    TestHost.newProcess();
    EventQueue.getInstance();
    TestHost.await(() -> prefs().getAll().isEmpty());
    // The 70 events go out in batches of 32, 32 and 6.
    assertEquals(before + 3, server.received("me").size());
    assertEquals(32, batch(before).getEventCount());
    assertEquals(32, batch(before + 1).getEventCount());
    assertEquals(6, batch(before + 2).getEventCount());

    queue = EventQueue.getInstance();
    String oldest = queue.addEvent(AdId.of(0), Ads.AdInfo.Type.BANNER);
    queue.markSoon(oldest);
    String next = queue.addEvent(AdId.of(1), Ads.AdInfo.Type.BANNER);
    queue.markSoon(next);
    Map<String, ?> stored = prefs().getAll();
    // An unknown key is ignored and changes no stored record.
    queue.markFinished("unknown", NET_A, MediationOutcome.ERROR);
    assertEquals(stored, prefs().getAll());
    // oldest, next and these 254 make 256 stored events.
    for (int i = 2; i < 256; i++) {
      queue.addEvent(AdId.of(i), Ads.AdInfo.Type.BANNER);
    }
    assertTrue(prefs().contains(oldest));
    // The 257th add evicts only the oldest record.
    queue.addEvent(AdId.of(256), Ads.AdInfo.Type.BANNER);
    assertFalse(prefs().contains(oldest));
    assertTrue(prefs().contains(next));
  }
}
