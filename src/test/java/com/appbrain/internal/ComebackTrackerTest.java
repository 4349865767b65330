/*
 * Tests that a USER_COMEBACK event config from the server leads to an "ev" request when an
 * activity resumes after a long enough pause. Each test starts the SDK with one such config and
 * drives a Robolectric activity through pauses and resumes. It fakes the length of each absence by
 * moving the pause time stored under KEY back. The helpers must run in order: pauseFor waits for
 * the tracker to write the time before shifting it, and resume waits for the tracker to clear it,
 * so the server's count is read only after the tracker has acted.
 */
package com.appbrain.internal;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import adserver.StubAdServer;

import com.appbrain.TestHost;
import com.appbrain.proto.AdProtos.EventConfig;
import com.appbrain.proto.AdProtos.EventsRequest;
import com.appbrain.proto.AppProtos.ServerResponse;
import com.appbrain.util.PreferenceStore;
import com.appbrain.util.Prefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ComebackTrackerTest {

  /**
   * Nonzero while paused and 0 once a resume has read it; the helpers' waits rely on both states.
   */
  private static final String KEY = "usrcmbtr_timestamp";

  private StubAdServer server;

  @After
  public void tearDown() {
    server.stop();
  }

  private void startWithEvent(String id, long minDelayMillis) throws Exception {
    server = TestHost.setUp(false);
    EventConfig.Builder event = EventConfig.newBuilder().setId(id)
        .setTrigger(EventConfig.Trigger.USER_COMEBACK);
    // Without timing the config has no minimum delay, yet the second test shows a 4-second absence
    // still sends nothing while a 6-second one does.
    if (minDelayMillis > 0) {
      event.setTiming(EventConfig.Timing.newBuilder().setMinDelayMillis(minDelayMillis));
    }
    server.setResponse(ServerResponse.newBuilder().addEventConfig(event).build());
    TestHost.start(server);
    TestHost.await(() -> RemoteSettings.Holder.INSTANCE.getEventConfigs().size() == 1);
  }

  /** Pauses the activity, then moves the stored pause time the given time back. */
  private static void pauseFor(ActivityController<Activity> controller, long millis)
      throws Exception {
    controller.pause();
    Prefs prefs = PreferenceStore.getInstance().getPrefs();
    TestHost.await(() -> prefs.getLong(KEY, 0L) != 0L);
    SharedPreferences.Editor editor = prefs.edit();
    PreferenceStore.commit(editor.putLong(KEY, prefs.getLong(KEY, 0L) - millis));
  }

  /** Resumes, and waits until the tracker has read the pause time. */
  private static void resume(ActivityController<Activity> controller) throws Exception {
    controller.resume();
    TestHost.await(() -> PreferenceStore.getInstance().getPrefs().getLong(KEY, 0L) == 0L);
  }

  private void awaitEvents(int count) throws Exception {
    TestHost.await(() -> server.received("ev").size() == count);
  }

  @Test
  public void comebackAfterMinDelaySendsEvent() throws Exception {
    startWithEvent("cb8", 8000);
    ActivityController<Activity> controller =
        Robolectric.buildActivity(Activity.class).create().resume();
    // 6000 ms is under the 8000 ms minimum, so this comeback sends nothing; the 10000 ms absence
    // that follows sends the single event.
    pauseFor(controller, 6000);
    resume(controller);
    pauseFor(controller, 10000);
    resume(controller);
    awaitEvents(1);
    // The sleep gives any further, unexpected request time to arrive before the count is checked.
    Thread.sleep(100);
    assertEquals(1, server.received("ev").size());
    assertEquals("cb8",
        EventsRequest.parseFrom(server.received("ev").get(0).getPayload()).getEventId(0));
  }

  @Test
  public void shortAbsenceFreshLaunchAndFinishingSendNothing() throws Exception {
    startWithEvent("cb0", 0);
    ActivityController<Activity> controller =
        Robolectric.buildActivity(Activity.class).create().resume();
    pauseFor(controller, 4000);
    resume(controller);
    pauseFor(controller, 6000);
    resume(controller);
    awaitEvents(1);

    // A fresh launch, created with no saved state.
    pauseFor(controller, 10000);
    ActivityController<Activity> fresh = Robolectric.buildActivity(Activity.class).create();
    resume(fresh);
    // A finishing activity.
    pauseFor(fresh, 10000);
    fresh.get().finish();
    resume(fresh);
    // Recreated with saved state, after the same absence: a comeback.
    pauseFor(fresh, 10000);
    // Only this resume, of an activity created with a Bundle, adds the second event; the fresh and
    // finishing ones above add none.
    resume(Robolectric.buildActivity(Activity.class).create(new Bundle()));
    awaitEvents(2);
    Thread.sleep(100);
    assertEquals(2, server.received("ev").size());
  }
}
