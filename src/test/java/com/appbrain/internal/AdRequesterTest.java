/*
 * Runs AdRequester against the StubAdServer that TestHost.setUp starts. The first test sends ad
 * info, events and banner requests and checks two things: each answer is parsed, and the envelope
 * recorded under the matching url part ("ai", "ev") carries the exact request as its payload. The
 * second test checks that an HTTP 500 and a port with no server both surface as ServiceException.
 */
package com.appbrain.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import adserver.StubAdServer;

import com.appbrain.TestHost;
import com.appbrain.envelope.RequestProtos.Request;
import com.appbrain.errors.ServiceException;
import com.appbrain.model.Ads;
import com.appbrain.proto.AdProtos.AdInfoRequest;
import com.appbrain.proto.AdProtos.BannerRequest;
import com.appbrain.proto.AdProtos.EventsRequest;
import com.appbrain.proto.AppProtos.ServerResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdRequesterTest {

  private static final Ads.AdInfo SLOT =
      Ads.AdInfo.newBuilder().setType(Ads.AdInfo.Type.BANNER).setIndex(7).build();

  private StubAdServer server;

  @Before
  public void setUp() throws Exception {
    server = TestHost.setUp(false);
    // Ad info and events answers are this canned response, so reading convoff back as "0" proves
    // they were decoded from the server's bytes.
    server.setResponse(ServerResponse.newBuilder().putSettings("convoff", "0").build());
  }

  @After
  public void tearDown() {
    server.stop();
  }

  @Test
  public void answersAreParsed() throws Exception {
    AdRequester requester = AdRequester.getInstance();
    AdInfoRequest adInfo = AdInfoRequest.newBuilder().setAdInfo(SLOT).build();
    assertEquals("0", requester.getAdInfo(adInfo).getSettingsOrThrow("convoff"));
    Request envelope = server.received("ai").get(0);
    assertEquals(adInfo, AdInfoRequest.parseFrom(envelope.getPayload()));

    EventsRequest events = EventsRequest.newBuilder().addEventId("e1").build();
    assertEquals("0", requester.getEvents(events).getSettingsOrThrow("convoff"));
    assertEquals(events, EventsRequest.parseFrom(server.received("ev").get(0).getPayload()));

    // The "/ads/ba" path answers with the request's own AdInfo, so getting SLOT back shows the
    // full round trip.
    assertEquals(SLOT, requester.getBannerInfo(
        BannerRequest.newBuilder().setAdInfo(SLOT).build()).getAdInfo());
  }

  @Test
  public void serverErrorsGiveServiceException() throws Exception {
    AdInfoRequest request = AdInfoRequest.newBuilder().setAdInfo(SLOT).build();
    server.fail("/ads/ai", true);
    try {
      AdRequester.getInstance().getAdInfo(request);
      fail();
    } catch (ServiceException expected) {
      // HTTP 500.
    }
    // Stopping the server here makes the next call find no listener on the port.
    server.stop();
    try {
      AdRequester.getInstance().getAdInfo(request);
      fail();
    } catch (ServiceException expected) {
      // No server on the port.
    }
  }
}
