/*
 * Maps each endpoint to its path under the configured server base URL.
 */
package com.appbrain.internal;

/**
 * The server's endpoints. The base URL comes from the system property sdk.server.
 */
public enum Endpoints {
  ADS("/ads/"),
  UPDATE("/update/");

  private final String path;

  Endpoints(String path) {
    this.path = path;
  }

  public String getUrl() {
    // The property is read on every call, so a later change affects the next request; a base B
    // gives B plus /ads/ for ADS.
    return System.getProperty("sdk.server", "http://localhost:8080") + path;
  }
}
