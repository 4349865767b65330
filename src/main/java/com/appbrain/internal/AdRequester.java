/*
 * Sends ad-related protobuf requests through the inherited ProtoService and parses the reply bytes
 * into the message type each caller expects. Each public method supplies a short path suffix and a
 * matching parser, then goes through fetch, which calls sendRequest and returns null when no
 * response bytes come back. The createRequest override hands envelope building to a
 * DefaultRequestWrapper.
 */
package com.appbrain.internal;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;
import com.appbrain.envelope.RequestProtos.Request;
import com.appbrain.errors.ServiceException;
import com.appbrain.messages.Mediation;
import com.appbrain.proto.AdProtos.AdInfoRequest;
import com.appbrain.proto.AdProtos.BannerInfo;
import com.appbrain.proto.AdProtos.BannerRequest;
import com.appbrain.proto.AdProtos.EventsRequest;
import com.appbrain.proto.AppProtos.ServerResponse;
import com.appbrain.rpc.ProtoService;

/**
 * Singleton that sends ad service requests.
 */
public final class AdRequester extends ProtoService {

  /**
   * Created lazily by getInstance, whose synchronized lock keeps two threads from each building an
   * instance.
   */
  private static AdRequester service;

  private final RequestWrapper delegate = new DefaultRequestWrapper();

  private AdRequester() {
    // Every request from this instance goes to the ADS endpoint; only the path suffix differs
    // between methods.
    super(Endpoints.ADS);
  }

  public static synchronized AdRequester getInstance() {
    if (service == null) {
      service = new AdRequester();
    }
    return service;
  }

  /**
   * The parser decides the returned type, so it must match the type the caller casts to, or the
   * cast in the caller fails with ClassCastException.
   */
  private Object fetch(MessageLite request, String urlPart, Parser parser) throws InvalidProtocolBufferException, ServiceException {
    byte[] response = sendRequest(request, urlPart);
    if (response == null) {
      return null;
    }
    // Malformed bytes reach the caller as InvalidProtocolBufferException; nothing is caught here.
    return parser.parseFrom(response);
  }

  /**
   * Sends the given events request.
   */
  public final ServerResponse getEvents(EventsRequest request) throws InvalidProtocolBufferException, ServiceException {
    // getEvents, getAdInfo and sendEvents all expect a ServerResponse and differ only in path
    // suffix.
    return (ServerResponse) fetch(request, "ev", ServerResponse.parser());
  }

  /**
   * Sends the given ad info request.
   */
  public final ServerResponse getAdInfo(AdInfoRequest request) throws InvalidProtocolBufferException, ServiceException {
    return (ServerResponse) fetch(request, "ai", ServerResponse.parser());
  }
  
  /**
   * Fetches banner info for the given banner request.
   */
  public final BannerInfo getBannerInfo(BannerRequest request) throws InvalidProtocolBufferException, ServiceException {
    return (BannerInfo) fetch(request, "ba", BannerInfo.parser());
  }
  
  /**
   * Fetches the mediation config for the given config request.
   */
  public final Mediation.Config requestConfig(Mediation.ConfigRequest request)
      throws InvalidProtocolBufferException, ServiceException {
    return (Mediation.Config) fetch(request, "cf", Mediation.Config.parser());
  }

  /**
   * Uploads the given batch of mediation events.
   */
  public final ServerResponse sendEvents(Mediation.EventBatch request)
      throws InvalidProtocolBufferException, ServiceException {
    return (ServerResponse) fetch(request, "me", ServerResponse.parser());
  }

  @Override
  protected Request.Builder createRequest(MessageLite request, String url) {
    // One wrapper instance serves all five request types, so it must handle each of these
    // messages.
    return delegate.buildRequest(request, url);
  }
}
