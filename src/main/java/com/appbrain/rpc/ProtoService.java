/*
 * Subclasses choose the envelope through createRequest. sendRequest serializes it, POSTs it as
 * protobuf to the endpoint URL plus urlPart, and reads the whole reply. Every failure surfaces as
 * ServiceException: a non-200 status with no cause, or an I/O error wrapped with its cause. The
 * connection is always disconnected.
 */
package com.appbrain.rpc;

import com.appbrain.envelope.RequestProtos.Request;
import com.appbrain.errors.ServiceException;
import com.appbrain.internal.Endpoints;
import com.google.protobuf.MessageLite;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts request envelopes to one endpoint of the server.
 */
public abstract class ProtoService {

  private final Endpoints endpoint;

  protected ProtoService(Endpoints endpoint) {
    this.endpoint = endpoint;
  }

  /**
   * Returns the response body, or null when it is empty.
   */
  protected final byte[] sendRequest(MessageLite request, String urlPart)
      throws ServiceException {
    // The envelope is built before connecting, so an exception from createRequest propagates as
    // is, without a ServiceException wrapper.
    byte[] body = createRequest(request, urlPart).build().toByteArray();
    try {
      // Example: ADS with urlPart /cf gives the base URL plus /ads//cf, while a urlPart of cf
      // gives /ads/cf.
      HttpURLConnection connection =
          (HttpURLConnection) new URL(endpoint.getUrl() + urlPart).openConnection();
      try {
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-protobuf");
        OutputStream out = connection.getOutputStream();
        out.write(body);
        out.close();
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
          // This is not an IOException, so it passes the catch below once the finally has
          // disconnected.
          throw new ServiceException("HTTP " + code + " from " + urlPart, null);
        }
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
          response.write(buffer, 0, n);
        }
        in.close();
        // A 200 reply with an empty body gives null, not an empty array.
        return response.size() == 0 ? null : response.toByteArray();
      } finally {
        connection.disconnect();
      }
    } catch (IOException e) {
      throw new ServiceException("Request " + urlPart + " failed", e);
    }
  }

  protected abstract Request.Builder createRequest(MessageLite request, String urlPart);
}
