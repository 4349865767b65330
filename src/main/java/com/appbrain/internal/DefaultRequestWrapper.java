/*
 * Sends a request message as it is: buildRequest skips the client-info step entirely, so no
 * ClientInfo is built and addClientInfo is never reached from it.
 */
package com.appbrain.internal;

import com.appbrain.envelope.RequestProtos.Request;
import com.appbrain.proto.ClientProtos.ClientInfo;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLite;

/**
 * Wraps ad requests, which carry no client info.
 */
final class DefaultRequestWrapper extends RequestWrapper {

  @Override
  public void addClientInfo(GeneratedMessageLite.Builder request, ClientInfo output) {
  }

  @Override
  Request.Builder buildRequest(MessageLite request, String url) {
    return Request.newBuilder().setUrl(url).setPayload(request.toByteString());
  }
}
