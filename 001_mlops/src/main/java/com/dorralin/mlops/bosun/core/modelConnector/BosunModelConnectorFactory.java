/*
 * Builds one process-wide model connector from the configuration's model connector map and keeps
 * it in a static field for later lookup. Only the native type is supported, and any other type
 * throws. Call init before getConfiguredModelConnector, which returns null until init has assigned
 * a connector.
 */
package com.dorralin.mlops.bosun.core.modelConnector;

import com.dorralin.mlops.bosun.core.config.BosunConfig;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BosunModelConnectorFactory {
	private static final Logger logger = LoggerFactory.getLogger(BosunModelConnectorFactory.class);

	private final static String MODEL_CONNECTOR_TYPE_KEY = "type";
	private final static String MODEL_CONNECTOR_NATIVE = "native";


	private static BosunModelConnector modelConnector;

	public static void init(BosunConfig bosunConfig) throws Exception{
		Map<String, Object> modelConnectorConfig = bosunConfig.getModelConnector();
		String modelConnectorType = (String) modelConnectorConfig.getOrDefault(MODEL_CONNECTOR_TYPE_KEY, null);
		// A missing type key makes init fail rather than fall back to a default connector.
		if (modelConnectorType == null) {
			throw new Exception("Missing model connector type");
		}
		switch (modelConnectorType) {
			case MODEL_CONNECTOR_NATIVE:
				modelConnector = new BosunNativeModelConnector();
				// The MLOps URL and the API token are added to the config before the connector's
				// init so that the connector can read them.
				modelConnectorConfig.put("mlopsUrl", bosunConfig.getMlopsUrl());
				modelConnectorConfig.put("token", bosunConfig.getApiToken());
				modelConnector.init(modelConnectorConfig);
				break;
			default:
				throw new Exception("Model connector type '" + modelConnectorType + "' not supported");
		}
	}

	public static BosunModelConnector getConfiguredModelConnector() {
		return modelConnector;
	}
}
