/*
 * Sends update requests to the UPDATE endpoint and parses the reply into a ServerResponse,
 * returning null when sendRequest yields no bytes. Its anonymous RequestWrapper fills in client
 * info for UpdateRequest and AppRequest builders, and createRequest hands envelope building to
 * that wrapper.
 */
package com.appbrain.internal;

import com.appbrain.envelope.RequestProtos.Request;
import com.appbrain.errors.ServiceException;
import com.appbrain.proto.AppProtos.AppRequest;
import com.appbrain.proto.AppProtos.ServerResponse;
import com.appbrain.proto.AppProtos.UpdateRequest;
import com.appbrain.proto.ClientProtos.ClientInfo;
import com.appbrain.rpc.ProtoService;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

/**
 * Singleton that sends update requests.
 */
public final class UpdateService extends ProtoService {

  private static UpdateService service;

  private final RequestWrapper delegate = new RequestWrapper() {
    @Override
    public void addClientInfo(GeneratedMessageLite.Builder request, ClientInfo output) {
      // Builders of any other type get no client info, and no error is raised.
      if (request instanceof UpdateRequest.Builder) {
        ((UpdateRequest.Builder) request).setClientInfo(output);
      } else if (request instanceof AppRequest.Builder) {
        ((AppRequest.Builder) request).setClientInfo(output);
      }
    }
  };

  /**
   * Package-private, unlike AdRequester's constructor, so code in this package can create
   * instances besides the shared one.
   */
  UpdateService() {
    super(Endpoints.UPDATE);
  }

  public static synchronized UpdateService getInstance() {
    if (service == null) {
      service = new UpdateService();
    }
    return service;
  }

  final ServerResponse fetchUpdate(UpdateRequest request) throws InvalidProtocolBufferException, ServiceException {
    byte[] response = sendRequest(request, "up");
    if (response == null) {
      return null;
    }
    return ServerResponse.parseFrom(response);
  }

  @Override
  protected Request.Builder createRequest(MessageLite request, String url) {
    return delegate.buildRequest(request, url);
  }
}
