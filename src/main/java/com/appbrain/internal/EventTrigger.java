/*
 * Collects the ids of stored event configs that match a trigger and pass a caller's condition, and
 * sends them in one events request through AdRequester. Configs come from RemoteSettings, so
 * nothing is sent before a server response has been stored. Network and server errors are only
 * logged and nothing is retried.
 */
package com.appbrain.internal;

import android.app.Activity;

import com.appbrain.errors.ServiceException;
import com.appbrain.proto.AdProtos.EventConfig;
import com.appbrain.proto.AdProtos.EventsRequest;
import com.appbrain.util.ErrorReporter;

import java.io.IOException;

/**
 * Sends the server-configured events of a trigger.
 */
final class EventTrigger {

  private static final EventTrigger instance = new EventTrigger();

  /**
   * Decides whether a configured event is sent.
   */
  interface Condition {
    boolean isMet(EventConfig event);
  }

  static EventTrigger getInstance() {
    return instance;
  }

  /**
   * Sends the ids of the configured events with this trigger whose condition is met in one
   * events request. Runs off the main thread.
   */
  void trigger(Activity activity, EventConfig.Trigger trigger, Condition condition) {
    EventsRequest.Builder request = EventsRequest.newBuilder();
    for (EventConfig event : RemoteSettings.Holder.INSTANCE.getEventConfigs()) {
      if (event.getTrigger() == trigger && condition.isMet(event)) {
        request.addEventId(event.getId());
      }
    }
    // No request is made at all when no config matched.
    if (request.getEventIdCount() == 0) {
      return;
    }
    try {
      // This is a blocking network call, and its response is ignored.
      AdRequester.getInstance().getEvents(request.build());
    } catch (IOException e) {
      ErrorReporter.report("events", e);
    } catch (ServiceException e) {
      ErrorReporter.report("events", e);
    }
  }
}
