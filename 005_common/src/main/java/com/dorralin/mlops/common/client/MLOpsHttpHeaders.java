/*
 * Wraps a caller-supplied name-to-value map without copying it, so add writes straight into that
 * map and headers() exposes it. Lookups match exact keys and return "" when a name is absent.
 */
package com.dorralin.mlops.common.client;

import java.util.Map;

public class MLOpsHttpHeaders implements HttpHeaders {

  private Map<String, String> headers;

  public MLOpsHttpHeaders(Map<String, String> headers) {
    this.headers = headers;
  }

  public Map<String, String> headers() {
    return this.headers;
  }

  @Override
  public MLOpsHttpHeaders build(Map<String, String> headerValues) {
    return new MLOpsHttpHeaders(headerValues);
  }

  public void add(String name, String value) {
    this.headers.put(name, value);
  }

  public String getHeaderWithName(String name) {
    return this.headers.getOrDefault(name, "");
  }
}
