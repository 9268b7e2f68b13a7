/*
 * Wraps the MLOps REST API for a management agent: it builds endpoint URLs under the configured
 * base URL, reads prediction environments, deployments, model packages and queued actions, and
 * writes back environment status, external prediction URLs and model reverts. The constructor
 * checks its parameters, refreshes the server API version and runs the 2.22 compatibility check,
 * and any exception from that check leaves the constructor. Most request methods follow one
 * pattern: an InvalidContentException is logged and becomes null or a partial list, a connection
 * exception is logged and rethrown so the caller stops, and any other exception is logged and
 * swallowed. Reads compose, so fetching an environment also lists its deployments with their
 * metadata, and fetching a deployment also resolves its model package.
 */
package com.dorralin.mlops.bosun.core.client;

import com.dorralin.mlops.bosun.core.BosunModelPackage;
import com.dorralin.mlops.bosun.core.config.BosunConfig;
import com.dorralin.mlops.bosun.core.deployment.BosunDeployment;
import com.dorralin.mlops.bosun.core.predictionEnvironment.BosunPEAction;
import com.dorralin.mlops.bosun.core.predictionEnvironment.BosunPredictionEnvironment;
import com.dorralin.mlops.bosun.core.status.BosunPEStatus;
import com.dorralin.mlops.common.client.MLOpsClient;
import com.dorralin.mlops.common.client.MLOpsHttpClient;
import com.dorralin.mlops.common.client.MLOpsHttpResponse;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.exceptions.DRHttpException;
import com.dorralin.mlops.common.exceptions.DRMLOpsConnectionException;
import com.dorralin.mlops.common.exceptions.InvalidContentException;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * httpClient, getMlopsUrl and getApiToken come from MLOpsClient; the dequeue batch size is the
 * only state this class adds, and it is fixed at construction.
 */
public class BosunMLOpsClient extends MLOpsClient {

  private static final Logger logger = LoggerFactory.getLogger(BosunMLOpsClient.class);

  /**
   * Version 2.22 is the minimum the constructor checks before any Bosun call is allowed.
   */
  private static final int BOSUN_COMPATIBLE_MAJOR_VERSION = 2;
  private static final int BOSUN_COMPATIBLE_MINOR_VERSION = 22;
  /**
   * Version 2.25 is consulted only by isBosunActionSupported, so a server at 2.22 through 2.24
   * still yields a client but reports actions as unsupported.
   */
  private static final int BOSUN_ACTION_COMPATIBLE_MAJOR_VERSION = 2;
  private static final int BOSUN_ACTION_COMPATIBLE_MINOR_VERSION = 25;
  private static final String BOSUN_COMPATIBLE_VERSION_STRING = "2.22.0";

  /**
   * Each prefix follows the base URL, and every built URL ends in a slash so the suffixes below
   * can be appended directly.
   */
  private static final String MLOPS_PE_URL_PREFIX = "/api/v2/predictionEnvironments/";
  private static final String MLOPS_DEPLOYMENT_URL_PREFIX = "/api/v2/deployments/";
  private static final String MLOPS_MODEL_PACKAGE_URL_PREFIX = "/api/v2/modelPackages/";

  private static final String MLOPS_PE_STATUS_URL_SUFFIX = "status/";
  private static final String MLOPS_PE_DEPLOYMENTS_SUFFIX = "deployments/";
  private static final String MLOPS_PE_ACTIONS_SUFFIX = "actions/";
  private static final String MLOPS_DEPLOYMENT_METADATA_SUFFIX = "metadata/";
  private static final String MLOPS_MODEL_REPLACEMENT_SUFFIX = "model/";

  /**
   * JSON keys written into the PATCH bodies of updatePredictionUrl and revertToOldModel.
   */
  private static final String EXTERNAL_PREDICTIONS_URL_KEY = "externalPredictionsUrl";
  private static final String MODEL_PACKAGE_ID_KEY = "modelPackageId";
  private static final String REASON_KEY = "reason";

  /**
   * Caps how many actions one dequeue request asks for, whatever the configured worker count.
   */
  private static final int MAX_ENTRIES_TO_DEQUEUE = 20;
  /**
   * Sent as numEntries by getPendingActionsOnPE on every dequeue.
   */
  private int numActionsToDequeue;

  public BosunMLOpsClient(BosunConfig bosunConfig, MLOpsHttpClient httpClient)
      throws DRCommonException {
    // The order of the next calls matters: parameters are checked before the version query uses
    // the URL and token, and the version must be fetched before validateAPIVersion can compare it.
    super(bosunConfig.getMlopsUrl(), bosunConfig.getApiToken(), httpClient);
    // Check if the host URL and Api Key is set
    validateParams();
    // Update MLOps API version
    updateDRServerAPIVersion();
    // Check if API version is compatible with Bosun
    validateAPIVersion("Bosun", BOSUN_COMPATIBLE_MAJOR_VERSION, BOSUN_COMPATIBLE_MINOR_VERSION);

    // Examples: 50 configured workers give 20 and 4 give 4; a configured value of 0 or less passes
    // through Math.min unchanged.
    numActionsToDequeue = Math.min(bosunConfig.getNumActionWorkers(), MAX_ENTRIES_TO_DEQUEUE);
    logger.info("Management Agent will be dequeueing " + numActionsToDequeue + " actions at a time");
  }

  public boolean isBosunActionSupported() {
    try {
      // Reuses the constructor's check with the higher action minimum and turns its exception into
      // false, so callers can branch without handling DRCommonException.
      validateAPIVersion("Bosun", BOSUN_ACTION_COMPATIBLE_MAJOR_VERSION, BOSUN_ACTION_COMPATIBLE_MINOR_VERSION);
    } catch (DRCommonException e) {
      return false;
    }
    return true;
  }

  public String buildPredictionEnvironmentURL(String peId) {
    // Example: peId "pe1" gives base + "/api/v2/predictionEnvironments/pe1/", and the other
    // environment URLs extend this form.
    return getMlopsUrl() + MLOPS_PE_URL_PREFIX + peId + "/";
  }

  public String buildPredictionEnvironmentStatusURL(String peId) {
    return buildPredictionEnvironmentURL(peId) + MLOPS_PE_STATUS_URL_SUFFIX;
  }

  /**
   * Example: peId "pe1" gives base + "/api/v2/predictionEnvironments/pe1/deployments/".
   */
  public String buildDeploymentsInPEURL(String peId) {
    return getMlopsUrl()
        + MLOPS_PE_URL_PREFIX
        + peId
        + "/"
        + MLOPS_PE_DEPLOYMENTS_SUFFIX;
  }

  /**
   * The same actions URL serves the POST dequeue and the GET in-progress listing, which adds a
   * query string.
   */
  public String buildPredictionEnvironmentActionsURL(String peId) {
    return getMlopsUrl()
        + MLOPS_PE_URL_PREFIX
        + peId
        + "/"
        + MLOPS_PE_ACTIONS_SUFFIX;
  }

  public String buildModelPackageURL(String modelPackageId) {
    return getMlopsUrl() + MLOPS_MODEL_PACKAGE_URL_PREFIX + modelPackageId + "/";
  }

  /**
   * Example: id "d1" gives base + "/api/v2/deployments/d1/", the plain deployment read used by
   * getDeployment.
   */
  private String buildDeploymentURL(String deploymentId) {
    return getMlopsUrl() + MLOPS_DEPLOYMENT_URL_PREFIX + deploymentId + "/";
  }

  /**
   * Returns null when the environment is not found, is marked deleted, or fails for a
   * non-connection reason; otherwise it returns the environment with its deployments attached.
   */
  public BosunPredictionEnvironment getPredictionEnvironment(String peId) throws DRHttpException {

    // Get the PE from MLOps
    logger.debug("Querying Prediction Env with ID '" + peId + "' at MLOps Service");
    String url = buildPredictionEnvironmentURL(peId);
    logger.debug("PE Query URL: " + url);

    MLOpsHttpResponse response;
    try {
      // Query using GET endpoint
      response = httpClient.get(url, getApiToken());
    } catch (InvalidContentException e) {
      logger.error("Prediction Env with ID '" + peId + "' not found");
      // A missing environment is reported as null, not as an exception, so callers must
      // null-check.
      return null;
    } catch (DRHttpException e) {
      // Should not proceed if there was connection issue to DR MLOps service
      logger.warn("Could not connect to MLOps service: " + e.getMessage());
      // Connection problems propagate so the caller does not act on an empty or absent
      // environment.
      throw e;
    }catch (Exception e) {
      logger.error(
          "Failed to query Prediction Env with ID: '"
              + peId
              + "', URL: "
              + url
              + " Error - "
              + e.getMessage()
              + " e: "
              + e);
      return null;
    }

    // Build and return the PE object
    BosunPredictionEnvironment predEnv =
        new BosunPredictionEnvironment(response.getResponseStr());

    // If the PE was marked deleted, ignore its deployments, if any.
    if (predEnv.isMarkedDeleted()) {
      // A deleted environment returns null, the same as a missing one, and its deployments are
      // never queried.
      return null;
    }

    // This costs one GET for the list plus one per deployment; a null result from a non-connection
    // failure is stored as the deployment list, and connection exceptions propagate.
    List<BosunDeployment> deploymentsInPE = queryDeploymentsInPE(peId);

    predEnv.setDeployments(deploymentsInPE);
    return predEnv;
  }

  /**
   * Query the MLOps service to get the details of the model package.
   * @param modelPackageId Model Package ID
   * @return Bosun Model Package instance
   */
  public BosunModelPackage getModelPackage(String modelPackageId) throws DRMLOpsConnectionException {
    // Query the model package
    logger.debug("Querying model package with ID '" + modelPackageId + "' at MLOps Service");

    // A null or empty id returns null without a request, so getDeployment stores a null package
    // for a deployment with no package id.
    if (modelPackageId == null || modelPackageId.isEmpty()) {
      return null;
    }

    // Get the Model Package from MLOps
    String url = buildModelPackageURL(modelPackageId);
    logger.debug("Model Package Query URL: " + url);

    MLOpsHttpResponse response;
    try {
      // Query using GET endpoint
      response = httpClient.get(url, getApiToken());
    } catch (InvalidContentException e) {
      logger.error("Model Package with ID '" + modelPackageId + "' not found");
      return null;
    } catch (DRMLOpsConnectionException e) {
      // Should not proceed if there was connection issue to DR MLOps service
      logger.warn("Could not connect to MLOps service: " + e.getMessage());
      throw e;
    } catch (Exception e) {
      logger.error(
          "Failed to query Model Package with ID: '"
              + modelPackageId
              + "', URL: "
              + url
              + " Error - "
              + e.getMessage()
              + " e: "
              + e);
      return null;
    }

    // The response is parsed with the struct that BosunDeployment uses for its embedded model
    // package and then wrapped in BosunModelPackage.
    BosunDeployment.DeploymentModelPackageStruct modelPackageStruct =
        new Gson()
            .fromJson(
                response.getResponseStr(),
                BosunDeployment.DeploymentModelPackageStruct.class);

    BosunModelPackage modelPackage = new BosunModelPackage(modelPackageStruct);
    logger.debug("Model package : " + modelPackage);
    return modelPackage;
  }

  /**
   * Use the MLOpsClient URL to send status updates about the PE to MLOps Service.
   *
   * @param peId Prediction Environment ID.
   * @param status BosunPEStatus status to be sent to MLOps Service.
   */
  public void sendPredictionEnvironmentStatus(String peId, BosunPEStatus status)
      throws DRMLOpsConnectionException {
    // Send status of the PE to MLOps
    logger.debug(
        "Uploading status of PE ID '"
            + peId
            + "' to DorraLin MLOps Service, status: "
            + status.toString());
    // Example: peId "pe1" gives base + "/api/v2/predictionEnvironments/pe1/status/".
    String url = buildPredictionEnvironmentStatusURL(peId);
    logger.debug("Status URL: " + url);

    // The status serializes itself, and that JSON string is the whole PUT body.
    String jsonStatus = status.toJson();
    logger.debug("Status JSON: " + jsonStatus);

    try {
      // PUT status
      httpClient.put(url, getApiToken(), jsonStatus);
    } catch (DRMLOpsConnectionException e) {
      // Should not proceed if there was connection issue to DR MLOps service
      logger.warn("Could not connect to MLOps service: " + e.getMessage());
      // There is no InvalidContentException branch here: only connection exceptions propagate, and
      // any other failure is logged and the method returns as if it had succeeded.
      throw e;
    } catch (Exception e) {
      logger.error(
          "Failed to send status of Prediction Env with ID: '"
              + peId
              + "' URL: "
              + url
              + " Status Str: "
              + jsonStatus
              + " Error: "
              + e.getMessage());
      return;
    }
    logger.debug(
        "Successfully sent status object for Prediction Env with ID: '"
            + peId
            + "' -- "
            + status.toString());
  }

  /**
   * Returns null if the list request fails for a non-connection reason; otherwise it returns every
   * parsed deployment, each with metadata filled in when its own request succeeds.
   */
  public List<BosunDeployment> queryDeploymentsInPE(String peId) throws DRMLOpsConnectionException {
    // Get the deployments in the PE from MLOps
    logger.debug("Querying deployments in PE: '" + peId + "'");
    String url = buildDeploymentsInPEURL(peId);
    logger.debug("PE Deployments Query URL: " + url);

    MLOpsHttpResponse response;
    try {
      // Query using GET endpoint
      response = httpClient.get(url, getApiToken());
    } catch (InvalidContentException e) {
      logger.error("Prediction Env with ID '" + peId + "' cannot list deployments");
      return null;
    } catch (DRMLOpsConnectionException e) {
      // Should not proceed if there was connection issue to DR MLOps service
      logger.warn("Could not connect to MLOps service: " + e.getMessage());
      throw e;
    } catch (Exception e) {
      logger.error(
          "Failed to query deployments in PE with ID: '"
              + peId
              + "', URL: "
              + url
              + " Error - "
              + e.getMessage());
      return null;
    }

    // The parsed list is then walked in place, so deployments are returned in parse order.
    List<BosunDeployment> deployments = BosunDeployment.parseDeploymentsInPE(response.getResponseStr());

    // Read metadata for each deployment
    for (BosunDeployment deployment : deployments) {
      // A metadata request that fails with not-found or another non-connection error only skips
      // that deployment's metadata and the deployment stays in the list, while a connection
      // failure aborts the whole query.
      logger.debug("Querying metadata for the deployment: '" + deployment.getLabel() + "'");
      String deploymentId = deployment.getDeploymentId();
      String metadataUrl = buildDeploymentMetadataURL(deploymentId);
      logger.debug("Metadata retrieve URL: " + metadataUrl);
      MLOpsHttpResponse medataResponse;
      try {
        medataResponse = httpClient.get(metadataUrl, getApiToken());
      } catch (InvalidContentException e) {
        logger.error("Deployment with ID '" + deploymentId + "' not found");
        continue;
      } catch (DRMLOpsConnectionException e) {
        // Should not proceed if there was connection issue to DR MLOps service
        logger.warn("Could not connect to MLOps service: " + e.getMessage());
        throw e;
      }catch (Exception e) {
        logger.error(
            "Failed to query deployments in PE with ID: '"
                + peId
                + "', URL: "
                + url
                + " Error - "
                + e.getMessage());
        continue;
      }
      // Only deployments whose metadata GET returned a response get updateMetadata.
      deployment.updateMetadata(medataResponse.getResponseStr());
    }

    return deployments;
  }

  public void updatePredictionUrl(String deploymentId, String predictionsUrl) throws DRMLOpsConnectionException {
    // Send the external prediction URL of the deployment to MLOps
    logger.debug(
        "Uploading prediction url of Deployment ID '"
            + deploymentId
            + "' to DorraLin MLOps Service, url: "
            + "'" + predictionsUrl + "'");
    String url = buildDeploymentMetadataURL(deploymentId);
    logger.debug("Metadata Update URL: " + url);

    // The body carries one key, for example {"externalPredictionsUrl": value}, so the PATCH
    // changes only that metadata field.
    Map<String, String> metadata = new HashMap<>();
    metadata.put(EXTERNAL_PREDICTIONS_URL_KEY, predictionsUrl);

    String jsonMetadata = new Gson().toJson(metadata);
    logger.debug("Metadata JSON: " + jsonMetadata);

    try {
      // PATCH metadata
      httpClient.patch(url, getApiToken(), jsonMetadata);
    } catch (DRMLOpsConnectionException e) {
      // Should not proceed if there was connection issue to DR MLOps service
      logger.warn("Could not connect to MLOps service: " + e.getMessage());
      throw e;
    } catch (Exception e) {
      logger.error(
          "Failed to send metadata for deployment ID: '"
              + deploymentId
              + "' URL: "
              + url
              + " Metadata Str: "
              + jsonMetadata
              + " Error: "
              + e.getMessage());
      // Like the status upload, a non-connection failure is logged and swallowed, and the caller
      // gets no signal.
      return;
    }
    logger.info(
        "Successfully sent external predictions url for deployment ID: '"
            + deploymentId
            + "' -- "
            + predictionsUrl);
  }

  /**
   * Example: id "d1" gives base + "/api/v2/deployments/d1/metadata/", used for both the metadata
   * read and the PATCH.
   */
  private String buildDeploymentMetadataURL(String deploymentId) {
    return getMlopsUrl()
        + MLOPS_DEPLOYMENT_URL_PREFIX
        + deploymentId
        + "/"
        + MLOPS_DEPLOYMENT_METADATA_SUFFIX;
  }

  public void revertToOldModel(String deploymentId, String oldModelPackageId) throws DRMLOpsConnectionException {
    logger.debug(
        "Reverting to old model on Deployment ID '"
            + deploymentId
            + "' old Model Package Id: "
            + "'" + oldModelPackageId + "'");
    String url = buildModelReplacementURL(deploymentId);
    logger.debug("Model replacement URL: " + url);

    // Example: old package id "mp1" gives a body holding modelPackageId "mp1" and reason "OTHER",
    // with keys in HashMap iteration order.
    Map<String, String> data = new HashMap<>();
    data.put(MODEL_PACKAGE_ID_KEY, oldModelPackageId);
    data.put(REASON_KEY, "OTHER");

    String jsonData = new Gson().toJson(data);
    logger.debug("Model Revert request JSON: " + jsonData);

    try {
      // PATCH model replacement
      httpClient.patch(url, getApiToken(), jsonData);
    } catch (DRMLOpsConnectionException e) {
      // Should not proceed if there was connection issue to DR MLOps service
      logger.warn("Could not connect to MLOps service: " + e.getMessage());
      // The revert is a PATCH on the deployment's model/ URL; only connection failures reach the
      // caller.
      throw e;
    } catch (Exception e) {
      logger.error(
          "Failed to revert model for deployment ID: '"
              + deploymentId
              + "' URL: "
              + url
              + " Data Str: "
              + jsonData
              + " Error: "
              + e.getMessage());
      return;
    }
    logger.info(
        "Successfully reverted model for deployment ID: '"
            + deploymentId
            + "' -- Model Package Id"
            + oldModelPackageId);
  }

  /**
   * Example: id "d1" gives base + "/api/v2/deployments/d1/model/".
   */
  private String buildModelReplacementURL(String deploymentId) {
    return getMlopsUrl()
        + MLOPS_DEPLOYMENT_URL_PREFIX
        + deploymentId
        + "/"
        + MLOPS_MODEL_REPLACEMENT_SUFFIX;
  }

  /**
   * Dequeue actions in the PE
   */
  //TODO: Return POJO and improve error handling
  public List<BosunPEAction> getPendingActionsOnPE(String peId) throws DRMLOpsConnectionException {
    logger.debug("Querying actions in Prediction Environment: '" + peId + "'");
    String url = buildPredictionEnvironmentActionsURL(peId);
    logger.debug("PE Actions Query URL: " + url);

    // Example: with numActionsToDequeue 4 the POST body is {"operation":"dequeue","numEntries":4}.
    JsonObject jsonObject = new JsonObject();
    jsonObject.addProperty("operation", "dequeue");
    jsonObject.addProperty("numEntries", numActionsToDequeue);
    String payload = new Gson().toJson(jsonObject);

    MLOpsHttpResponse response;
    try {
      // post takes url, payload, then token, unlike put and patch, which take the token before the
      // body.
      response = httpClient.post(url, payload, getApiToken());
    } catch (InvalidContentException e) {
      logger.error("Prediction Env with ID '" + peId + "' cannot fetch actions");
      return null;
    } catch (DRMLOpsConnectionException e) {
      // Should not proceed if there was connection issue to DR MLOps service
      logger.warn("Could not connect to MLOps service: " + e.getMessage());
      throw e;
    } catch (Exception e) {
      logger.error(
          "Failed to query actions in PE with ID: '"
              + peId
              + "', URL: "
              + url
              + " Error - "
              + e.getMessage());
      return null;
    }

    // Returns null on a non-connection failure, so callers must tell null apart from an empty
    // parsed list.
    List<BosunPEAction> actionList = BosunPEAction.parseBosunPEActions(response.getResponseStr());
    logger.debug("Management Agent actions dequeue: " + actionList.size());
    return actionList;
  }

  /**
   * Get the actions in progress in the PE
   */
  //TODO: Return POJO and improve error handling
  public List<BosunPEAction> getInProgressActions(String peId) throws DRMLOpsConnectionException {
    logger.debug("Querying in progress actions in Prediction Environment: '" + peId + "'");
    String url = buildPredictionEnvironmentActionsURL(peId);
    logger.debug("PE Actions Query URL: " + url);
    // The actionStatus filter is added only to the first request; later pages use the server's
    // next-page URL as is.
    url = url + "?actionStatus=inProgress";

    List<BosunPEAction> actionList = new ArrayList<>();
    // Pages are fetched until the response gives no next-page URL, and each page's actions are
    // appended in order.
    do {
      MLOpsHttpResponse response;
      try {
        response = httpClient.get(url, getApiToken());
      } catch (InvalidContentException e) {
        logger.error("Prediction Env with ID '" + peId + "' cannot fetch actions");
        // On failure in any page the actions gathered so far are returned, so an error part way
        // through yields a partial list, not null.
        return actionList;
      } catch (DRMLOpsConnectionException e) {
        // Should not proceed if there was connection issue to DR MLOps service
        logger.warn("Could not connect to MLOps service: " + e.getMessage());
        throw e;
      } catch (Exception e) {
        logger.error(
                "Failed to query actions in PE with ID: '"
                        + peId
                        + "', URL: "
                        + url
                        + " Error - "
                        + e.getMessage());
        return actionList;
      }

      BosunPEAction.BosunPEActionPagination actionPage =
              BosunPEAction.parseBosunInProgressActions(response.getResponseStr());
      actionList.addAll(actionPage.getActionList());
      // A null next-page URL ends the loop; a response that always points to a next page would
      // keep it fetching.
      url = actionPage.getNextPageUrl();
    } while(url != null);

    logger.debug("Management Agent actions dequeue: " + actionList.size());
    return actionList;
  }

  /**
   * Returns null if the deployment read fails for a non-connection reason; otherwise it returns
   * the deployment with its model package replaced by a fresh lookup.
   */
  public BosunDeployment getDeployment(String deploymentId) throws DRMLOpsConnectionException {
    logger.debug("Querying Deployment: '" + deploymentId + "'");
    String url = buildDeploymentURL(deploymentId);
    logger.debug("Deployment Query URL: " + url);

    MLOpsHttpResponse response;
    try {
      response = httpClient.get(url, getApiToken());
    } catch (InvalidContentException e) {
      logger.error("Deployment with ID '" + deploymentId + "' could not be retrieved");
      return null;
    } catch (DRMLOpsConnectionException e) {
      // Should not proceed if there was connection issue to DR MLOps service
      logger.warn("Could not connect to MLOps service: " + e.getMessage());
      throw e;
    } catch (Exception e) {
      logger.error(
          "Failed to query deployment with ID: '"
              + deploymentId
              + "', URL: "
              + url
              + " Error - "
              + e.getMessage());
      return null;
    }

    BosunDeployment deployment = new BosunDeployment(response.getResponseStr());
    // The embedded package only supplies the id for a second GET; if that lookup returns null, the
    // deployment's model package is set to null, and a connection failure in it propagates.
    BosunModelPackage modelPackage = getModelPackage(deployment.getModelPackage().getId());
    deployment.setModelPackage(modelPackage);
    return deployment;
  }
}
