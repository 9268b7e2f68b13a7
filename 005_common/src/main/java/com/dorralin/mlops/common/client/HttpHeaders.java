package com.dorralin.mlops.common.client;

import java.util.Map;

public interface HttpHeaders {

  /**
   * MLOpsHttpHeaders returns a new instance wrapping headerValues, leaving this one unchanged.
   */
  HttpHeaders build(Map<String, String> headerValues);

}
