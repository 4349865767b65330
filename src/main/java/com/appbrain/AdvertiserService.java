/*
 * Contract for reporting a conversion event with an id and an integer payout.
 */
package com.appbrain;

/**
 * Lets an advertiser's app report conversion events.
 */
public interface AdvertiserService {

  void sendConversionEvent(String eventId, int payout);
}
