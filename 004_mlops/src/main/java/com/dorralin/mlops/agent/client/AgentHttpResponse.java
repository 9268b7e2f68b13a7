/*
 * Holds one HTTP reply as built by AgentHttpClient: status code, UTF-8 body text and headers. No
 * setters exist; getHeader returns "" when the named header is absent.
 */
package com.dorralin.mlops.agent.client;

import com.dorralin.mlops.common.client.MLOpsHttpHeaders;

public class AgentHttpResponse {
  private int statusCode;
  private String responseStr;
  private MLOpsHttpHeaders headers;

  public AgentHttpResponse(int statusCode, String responseStr, MLOpsHttpHeaders headers) {
    this.statusCode = statusCode;
    this.responseStr = responseStr;
    this.headers = headers;
  }

  public int getStatusCode() {
    return this.statusCode;
  }

  public String getResponseStr() {
    return this.responseStr;
  }

  public String getHeader(String name) {
    return headers.getHeaderWithName(name);
  }
}
