package com.dorralin.mlops.agent.client;

import java.util.Map;

public interface HttpHeaders {

  /**
   * AgentHttpHeaders returns a new instance wrapping headerValues, leaving this one unchanged.
   */
  HttpHeaders build(Map<String, String> headerValues);

}
