/*
 * Contract for model connectors: call init with the configuration once, then getModel returns a
 * String for a given model.
 */
package com.dorralin.mlops.bosun.core.modelConnector;

import java.util.Map;

public interface BosunModelConnector {
  void init(Map<String, Object> modelConnectorConfig) throws Exception;
  String getModel(BosunModelInfo modelInfo) throws Exception;
}
