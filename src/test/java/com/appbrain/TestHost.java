/*
 * Test setup that starts a StubAdServer, points Endpoints at it through sdk.server, resets the
 * singletons by reflection and, optionally, starts the SDK. await drives the Robolectric main
 * looper, so Handler posts such as EventSender's scheduled update run while a condition is polled.
 */
package com.appbrain;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import adserver.StubAdServer;

import com.appbrain.internal.SdkState;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/**
 * Starts the SDK the way a host app does, against a new stand-in server.
 */
public final class TestHost {

  private TestHost() {
  }

  /**
   * Starts a stand-in server, points the SDK at it, forgets the singletons of earlier tests (as
   * in a new process) and, when start is true, starts the SDK.
   */
  public static StubAdServer setUp(boolean start) throws Exception {
    StubAdServer server = new StubAdServer(0);
    System.setProperty("sdk.server", server.getUrl());
    newProcess();
    if (start) {
      start(server);
    }
    return server;
  }

  /** Starts the SDK and waits for its first update request. */
  public static void start(StubAdServer server) throws Exception {
    SdkState.start(RuntimeEnvironment.getApplication());
    // The first update request comes from the immediate scheduleUpdate that start issues.
    await(() -> server.received("up").size() == 1);
  }

  /** Forgets the singletons that hold state, as a new process would. */
  public static void newProcess() throws Exception {
    // Each named class needs a static field called instance, or reflection throws. AppContext and
    // the registered lifecycle callbacks are not reset.
    for (String name : new String[] {"cache.ConfigCache", "cache.EventQueue",
        "internal.EventSender", "internal.SdkState"}) {
      java.lang.reflect.Field field = Class.forName("com.appbrain." + name)
          .getDeclaredField("instance");
      field.setAccessible(true);
      field.set(null, null);
    }
  }

  /** Runs the main looper until the condition holds, for at most 10 s. */
  public static void await(Callable<Boolean> condition) throws Exception {
    // 1000 rounds with 10 ms sleeps bound the wait near 10 s, plus the time the looper work itself
    // takes.
    for (int i = 0; i < 1000; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.call()) {
        return;
      }
      Thread.sleep(10);
    }
    fail("timed out");
  }
}
