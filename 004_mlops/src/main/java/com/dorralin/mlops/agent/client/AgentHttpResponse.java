package com.dorralin.mlops.agent.client;

/**
 * Status, body and headers are captured before the underlying response is closed; missing headers
 * read as "".
 */
public class AgentHttpResponse {
  private int statusCode;
  private String responseStr;
  private AgentHttpHeaders headers;

  public AgentHttpResponse(int statusCode, String responseStr, AgentHttpHeaders headers) {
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
