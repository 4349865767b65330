package com.appbrain.internal;

import com.appbrain.AdvertiserService;
import com.appbrain.proto.AppProtos.ConversionEvent;

/**
 * Singleton implementation of the AdvertiserService.
 */
public final class AdvertiserServiceImpl implements AdvertiserService {

  private static AdvertiserServiceImpl service;

  private AdvertiserServiceImpl() {
  }

  public static synchronized AdvertiserServiceImpl getInstance() {
    if (service == null) {
      service = new AdvertiserServiceImpl();
    }
    return service;
  }

  /**
   * Sends a conversion event.
   *
   * @param event_id
   *          An identifier representing the conversion event. Keep this short.
   * @param payout
   *          The payout value for the advertiser.
   */
  @Override
  public final void sendConversionEvent(String event_id, int payout) {
    SdkState prefs = SdkState.getInstance();
    // Nothing is sent while the SDK is disabled.
    if (prefs.isEnabled()) {
      // Skip when conversion events are turned off.
      if (RemoteSettings.getInt("convoff", 0) == 0) {
        // Ensure the event_id has only up to maxChars many characters.
        int maxChars = 20;
        // A null id passes through unchanged. A 25-character id keeps only its first 20
        // characters.
        if (event_id != null && event_id.length() > maxChars) {
          event_id = event_id.substring(0, maxChars);
        }
        // The timestamp is taken when this method is called, not when the event is delivered.
        ConversionEvent conv = ConversionEvent.newBuilder()
            .setTimestamp(System.currentTimeMillis())
            .setEventId(event_id)
            .setPayout(payout)
            .build();
        EventSender.getInstance().send(conv, 10000L);
      }
    }
  }
}
