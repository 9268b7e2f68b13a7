/*
 * Packs a model package's details, the deployment id, an optional model format and a
 * registry-download flag into a string-keyed map that is handed to a model connector.
 * setConnectorInfo adds further entries, and readers get the map only as an unmodifiable view, so
 * that setter is the only way to change it.
 */
package com.dorralin.mlops.bosun.core.modelConnector;

import com.dorralin.mlops.bosun.core.BosunModelPackage;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class BosunModelInfo {

  private static final Object EMPTY_MODEL_LOCATION = "<No Location>";

  private Map<String, Object> modelConnectorInfo;

	// Keys for model connector info
	// modelPackageInfo
	private static final String MODEL_PACKAGE_ID_KEY = "id";
  private static final String MODEL_PACKAGE_NAME_KEY = "name";
  private static final String MODEL_PACKAGE_DESC_KEY = "modelDescription";

  // modelInfo
	private static final String MODEL_ID_KEY = "modelId";
	private static final String MODEL_NAME_KEY = "name";
  private static final String MODEL_EXECUTION_TYPE_KEY = "modelExecutionType";
  private static final String MODEL_FORMAT_KEY = "modelFormat";
  private static final String MODEL_BUILD_ENV_TYPE_KEY = "buildEnvironmentType";
  private static final String MODEL_LOCATION_KEY = "location";
  private static final String MODEL_DESC_KEY = "description";

  // deploymentInfo
	private static final String DEPLOYMENT_ID_KEY = "deploymentId";

	// Info for download of model from dorralin
  private static final String DOWNLOAD_FROM_REGISTRY = "downloadFromRegistry";

  public BosunModelInfo() {
  }

  /**
   * Each entry is written in order, but the package name and the model name share the key name, so
   * the map keeps the model name, which is put later. When modelFormat is null the format key is
   * left out rather than stored as null.
   */
  public BosunModelInfo(BosunModelPackage modelPackage, String deploymentId,String modelFormat, boolean downloadFromRegistry) {
    this.modelConnectorInfo = new HashMap<>();
    modelConnectorInfo.put(DOWNLOAD_FROM_REGISTRY, downloadFromRegistry);
    modelConnectorInfo.put(MODEL_PACKAGE_ID_KEY, modelPackage.getId());
    modelConnectorInfo.put(MODEL_PACKAGE_NAME_KEY, modelPackage.getName());
    modelConnectorInfo.put(MODEL_ID_KEY, modelPackage.getModelId());
    // toString is called on the execution type, so a package without one throws
    // NullPointerException here.
    modelConnectorInfo.put(MODEL_EXECUTION_TYPE_KEY, modelPackage.getModelExecutionType().toString());
    modelConnectorInfo.put(MODEL_NAME_KEY, modelPackage.getModelName());
    modelConnectorInfo.put(MODEL_BUILD_ENV_TYPE_KEY, modelPackage.getBuildEnvironmentType());
    modelConnectorInfo.put(MODEL_LOCATION_KEY, modelPackage.modelLocationForConfig());
    modelConnectorInfo.put(MODEL_DESC_KEY, modelPackage.getModelDescription());
    modelConnectorInfo.put(DEPLOYMENT_ID_KEY, deploymentId);
    if (modelFormat != null)
      modelConnectorInfo.put(MODEL_FORMAT_KEY, modelFormat);
  }

  public void setConnectorInfo(String key, Object value) {
    modelConnectorInfo.put(key, value);
  }

  /**
   * Builds a one-line summary from the name, model id and location entries; a missing entry prints
   * as null, for example Name: 'null'. On ClassCastException it falls back to the modelDescription
   * entry.
   */
  public String printModelInfo() {
	  try {
      return "Name: '" + modelConnectorInfo.get(MODEL_NAME_KEY) + "' ID: '"
          + modelConnectorInfo.get(MODEL_ID_KEY) + "' location: '" + modelConnectorInfo.get(MODEL_LOCATION_KEY) + "'";
    } catch (ClassCastException e) {
      return "Unexpected format for model: " + modelConnectorInfo.get(MODEL_PACKAGE_DESC_KEY);
    }
  }

  public Map<String, Object> getModelConnectorInfo() {
      return Collections.unmodifiableMap(this.modelConnectorInfo);
  }
}
