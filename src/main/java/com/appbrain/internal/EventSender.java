/*
 * Batches conversion events. send appends to an in-memory list and schedules at most one pending
 * update; after the delay that update runs on the main looper, hops to the background executor and
 * sends every queued event in one request. The queue and the scheduled flag share the instance
 * lock. A successful reply removes the sent events and is stored as the remote settings. A failure
 * keeps the events but schedules nothing, so they wait for the next send or scheduleUpdate call.
 */
package com.appbrain.internal;

import android.os.Handler;
import android.os.Looper;

import com.appbrain.errors.ServiceException;
import com.appbrain.proto.AppProtos.ConversionEvent;
import com.appbrain.proto.AppProtos.ServerResponse;
import com.appbrain.proto.AppProtos.UpdateRequest;
import com.appbrain.util.BackgroundExecutor;
import com.appbrain.util.ErrorReporter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Queues conversion events and sends them in update requests.
 */
final class EventSender {

  private static EventSender instance;

  /**
   * Delayed posts need a looper, so the wait runs on the main thread and only the network call
   * moves off it.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final List<ConversionEvent> queue = new ArrayList<ConversionEvent>();
  /** Whether an update is already scheduled; it takes every event queued until it runs. */
  private boolean scheduled;

  static synchronized EventSender getInstance() {
    if (instance == null) {
      instance = new EventSender();
    }
    return instance;
  }

  synchronized void send(ConversionEvent event, long delayMillis) {
    queue.add(event);
    scheduleUpdate(delayMillis);
  }

  /**
   * After the delay, sends all queued events in one update request, off the main thread.
   */
  synchronized void scheduleUpdate(long delayMillis) {
    if (scheduled) {
      return;
    }
    scheduled = true;
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        BackgroundExecutor.execute(new Runnable() {
          @Override
          public void run() {
            update();
          }
        });
      }
    }, delayMillis);
  }

  private void update() {
    List<ConversionEvent> events;
    synchronized (this) {
      // The flag is cleared before copying, so an event sent during the request schedules a new
      // update of its own.
      scheduled = false;
      events = new ArrayList<ConversionEvent>(queue);
    }
    try {
      ServerResponse response = UpdateService.getInstance().fetchUpdate(
          UpdateRequest.newBuilder().addAllConversionEvent(events).build());
      synchronized (this) {
        // Removes only the snapshot's events; events added while the request ran stay queued for
        // the next update.
        queue.removeAll(events);
      }
      if (response != null) {
        RemoteSettings.Holder.INSTANCE.update(response);
      }
    } catch (IOException e) {
      // The events stay queued for the next update.
      ErrorReporter.report("update", e);
    } catch (ServiceException e) {
      // The events stay queued for the next update.
      ErrorReporter.report("update", e);
    }
  }
}
