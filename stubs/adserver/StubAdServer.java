// Stand-in for the ad and update server, which is not rebuilt here: a small HTTP server on
// loopback that decodes each Request envelope and answers by path with what its caller set.
package adserver;

import com.appbrain.envelope.RequestProtos.Request;
import com.appbrain.messages.Mediation;
import com.appbrain.model.Ads;
import com.appbrain.proto.AdProtos.BannerInfo;
import com.appbrain.proto.AdProtos.BannerRequest;
import com.appbrain.proto.AppProtos.ServerResponse;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class StubAdServer {

  private final HttpServer server;
  private final Map<Ads.AdInfo.Type, Mediation.Config> configs =
      new EnumMap<Ads.AdInfo.Type, Mediation.Config>(Ads.AdInfo.Type.class);
  private final List<Request> received = new ArrayList<Request>();
  private final Set<String> failing = new HashSet<String>();
  private ServerResponse response = ServerResponse.getDefaultInstance();

  /** Listens on loopback on the given port; 0 takes a free one. */
  public StubAdServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  /** The base URL to give the SDK's sdk.server property. */
  public String getUrl() {
    return "http://localhost:" + server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  /** The config answered for an ad type: its networks, weights and TTL. */
  public synchronized void setConfig(Ads.AdInfo.Type type, Mediation.Config config) {
    configs.put(type, config);
  }

  /** The answer to update, events and ad info requests. */
  public synchronized void setResponse(ServerResponse response) {
    this.response = response;
  }

  /** Makes a path such as "/ads/cf" answer HTTP 500, or stop doing so. */
  public synchronized void fail(String path, boolean fail) {
    if (fail) {
      failing.add(path);
    } else {
      failing.remove(path);
    }
  }

  /** The envelopes received so far, failed ones too, whose url part is the given one, such as "cf". */
  public synchronized List<Request> received(String urlPart) {
    List<Request> result = new ArrayList<Request>();
    for (Request request : received) {
      if (request.getUrl().equals(urlPart)) {
        result.add(request);
      }
    }
    return result;
  }

  private void handle(HttpExchange exchange) throws IOException {
    byte[] answer;
    int status = 200;
    try (InputStream in = exchange.getRequestBody()) {
      Request request = Request.parseFrom(in.readAllBytes());
      String path = exchange.getRequestURI().getPath();
      synchronized (this) {
        received.add(request);
        if (failing.contains(path)) {
          status = 500;
          answer = new byte[0];
        } else {
          answer = answer(path, request.getPayload().toByteArray());
        }
      }
    }
    exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(answer);
    }
  }

  private byte[] answer(String path, byte[] payload) throws IOException {
    switch (path) {
      case "/ads/cf":
        Mediation.Config config =
            configs.get(Mediation.ConfigRequest.parseFrom(payload).getAdInfo().getType());
        if (config == null) {
          return new byte[0];
        }
        // The token follows the networks alone, so it changes only when they change.
        String token = Integer.toHexString(config.getNetworkList().hashCode());
        return config.toBuilder().setCacheToken(token).build().toByteArray();
      case "/ads/ba":
        return BannerInfo.newBuilder()
            .setAdInfo(BannerRequest.parseFrom(payload).getAdInfo()).build().toByteArray();
      case "/ads/me":
        return new byte[0];
      default:
        return response.toByteArray();
    }
  }
}
