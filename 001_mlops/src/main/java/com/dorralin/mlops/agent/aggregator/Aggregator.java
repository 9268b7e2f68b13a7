/*
 * Batches monitoring records per deployment and sends them to the server, with each subclass
 * supplying the per-type encoding through aggregateAndSend. push files each record into a
 * DeploymentAccumRecords keyed by deployment id and flushes it once full, while
 * processAllDeploymentRecords flushes batches that timed out, or all of them. Every flush goes
 * through aggregateAndSendWrapper, which locks the batch, calls the subclass, updates stats and
 * clears it. The post helpers send synchronously and acknowledge records on the channel, or hand
 * them to the async client. A separate feature-data path uploads a file, polls its job status,
 * associates the dataset with a deployment and deletes it. The API version is static and shared by
 * all aggregators, and it reads as 2.18 until setApiVersion is called.
 */
package com.dorralin.mlops.agent.aggregator;

import com.dorralin.mlops.agent.AgentStats;
import com.dorralin.mlops.agent.channels.AgentChannel;
import com.dorralin.mlops.agent.client.MLOpsHttpAsyncClient;
import com.dorralin.mlops.agent.exceptions.DRAgentException;
import com.dorralin.mlops.common.client.MLOpsHttpClient;
import com.dorralin.mlops.common.client.MLOpsHttpResponse;
import com.dorralin.mlops.common.enums.DataFormat;
import com.dorralin.mlops.common.enums.DataType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.exceptions.DRHttpException;
import com.dorralin.mlops.common.records.Record;
import com.dorralin.mlops.common.records.RecordHeader;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Aggregator implements IAggregatorSupervisor {
  private static final Logger logger = LoggerFactory.getLogger(Aggregator.class);

  /**
   * Used both as the default API version and as the prefix that selects the older association
   * endpoint in associateFeatureDataDeploymentId.
   */
  static final String OLD_ENDPOINTS_VERSION = "2.18";

  // Files uploaded to the data catalog get a catalogId field
  static final String JSON_FIELD_CATALOG_ID = "catalogId";

  protected static final int POST_PREDICTIONS_DATA_COMPATIBLE_MAJOR_VERSION = 2;
  protected static final int POST_PREDICTIONS_DATA_COMPATIBLE_MINOR_VERSION = 20;

  protected static final int POST_PREDICTIONS_STATS_COMPATIBLE_MAJOR_VERSION = 2;
  protected static final int POST_PREDICTIONS_STATS_COMPATIBLE_MINOR_VERSION = 28;

  // DR server API version; defaults to the old endpoints version until it is set
  protected static String apiVersion = OLD_ENDPOINTS_VERSION;
  /**
   * Parsed from OLD_ENDPOINTS_VERSION, so the version is major 2, minor 18 before setApiVersion
   * runs; every instance and subclass reads these same statics.
   */
  protected static int majorVersion = Integer.parseInt(OLD_ENDPOINTS_VERSION.split("\\.")[0]);
  protected static int minorVersion = Integer.parseInt(OLD_ENDPOINTS_VERSION.split("\\.")[1]);

  /**
   * One supervisor for all aggregators: each constructor registers its instance, push activates it
   * on first use, and shutdown deactivates it.
   */
  private static PendingRecordsSupervisor pendingRecordsSupervisor = new PendingRecordsSupervisor();

  /**
   * When true, post passes records to the async client instead of acknowledging them itself, and
   * the wrapper skips its own sent-counter update.
   */
  private final boolean useAsyncPostToDR;
  MLOpsHttpClient agentHttpClient;
  MLOpsHttpAsyncClient mlopsHttpAsyncClient;

  private final AgentChannel channel;

  private DataType dataType;
  private long maxAggregatedRecords;
  private Duration recordsPendingTimeout;
  /**
   * Keyed by the effective deployment id; each value is also the monitor that serializes adds and
   * flushes for that deployment.
   */
  private ConcurrentHashMap<String, DeploymentAccumRecords> recordsPerDeployment =
      new ConcurrentHashMap<>();
  /**
   * Job polling waits 1000 ms between checks, and the loop makes at most 601 status requests
   * (attempts 0 through 600).
   */
  private static final int STATUS_CHECK_SLEEP_TIME_MS = 1000;
  private static final int STATUS_CHECK_MAX_RETRIES = 600;
  protected Gson gson;

  private static final String JSON_FIELD_STATUS = "status";
  public static final String TEMP_FEATURE_DATA_FILE_PREFIX = ".tmpFeatureData";
  public static final String TEMP_FEATURE_DATA_FILE_SUFFIX = ".csv";

  private AgentStats agentStats = AgentStats.getInstance();

  /**
   * The string drives the endpoint choice in associateFeatureDataDeploymentId while the two
   * numbers drive isApiVersionOlderThan; nothing here checks that they agree.
   */
  public static void setApiVersion(String version, int majorVersion, int minorVersion) {
    apiVersion = version;
    Aggregator.majorVersion = majorVersion;
    Aggregator.minorVersion = minorVersion;
  }

  // Sometimes we need to check if the api version is older than a certain major-minor tuple because
  // the API has changed. Use the truth value of this static method to check in such cases.
  public static boolean isApiVersionOlderThan(int givenMajorVersion, int givenMinorVersion) {
    // Compares the major version first, then the minor: at version 2.18, (2, 21) gives true, (2,
    // 17) gives false, and (1, 99) gives false because the major version is already newer.
    if (majorVersion < givenMajorVersion) {
      return true;
    }
    if (majorVersion == givenMajorVersion) {
      return minorVersion < givenMinorVersion;
    }
    return false;
  }

  Aggregator(
      long maxAggregatedRecords,
      Duration recordsPendingTimeout,
      MLOpsHttpClient MLOpsHttpClient,
      MLOpsHttpAsyncClient asyncHttpClient,
      boolean useAsyncPostToDR,
      DataType dataType,
      AgentChannel channel)
      throws DRAgentException {
    this.maxAggregatedRecords = maxAggregatedRecords;
    this.recordsPendingTimeout = recordsPendingTimeout;
    this.agentHttpClient = MLOpsHttpClient;
    this.mlopsHttpAsyncClient = asyncHttpClient;
    this.useAsyncPostToDR = useAsyncPostToDR;
    this.dataType = dataType;
    this.channel = channel;
    this.gson = new Gson();
    // Registration happens at construction, so the supervisor knows an aggregator before any
    // record arrives.
    pendingRecordsSupervisor.register(this);
  }

  public static void shutdown() {
    if (pendingRecordsSupervisor != null) {
      pendingRecordsSupervisor.deactivate();
    }
  }

  @SuppressWarnings("squid:S2445")
  public void push(Record record) throws DRCommonException {

    // The check and the activation run under this instance's lock, so two pushes on the same
    // aggregator do not both activate.
    synchronized (this) {
      if (!pendingRecordsSupervisor.isActivated()) {
        pendingRecordsSupervisor.activate();
      }
    }
    RecordHeader header = record.getHeader();
    // Records in any other format are logged and dropped without an exception, while a wrong data
    // type below throws DRAgentException to the caller.
    if (header.getDataFormat() != DataFormat.JSON
        && header.getDataFormat() != DataFormat.BYTE_ARRAY) {
      logger.error("Record data format is not supported: " + header.getDataFormat());
      return;
    }

    if (header.getDataType() != dataType) {
      throw new DRAgentException(
          String.format("Invalid data type: %s, expected: %s", header.getDataType(), dataType));
    }

    // User override takes precedence over the deployment id found in the header.
    String deploymentId =
        AggregatorConfig.doesUserOverride()
            ? AggregatorConfig.getDeploymentId()
            : header.getDeploymentId();

    // containsKey followed by putIfAbsent means that if two threads race to create the entry, only
    // one DeploymentAccumRecords is kept, and both lock that same object below.
    if (!recordsPerDeployment.containsKey(deploymentId)) {
      recordsPerDeployment.putIfAbsent(
          deploymentId,
          new DeploymentAccumRecords(deploymentId, recordsPendingTimeout, maxAggregatedRecords));
    }

    // Sync lock on the deployment id accum records object
    synchronized (recordsPerDeployment.get(deploymentId)) {
      DeploymentAccumRecords deploymentAccumRecords = recordsPerDeployment.get(deploymentId);
      deploymentAccumRecords.addRecord(record);

      // Flushing happens inside the same monitor; the wrapper's synchronized on this object
      // re-enters it, so no other push can add a record between the size check and the clear.
      if (deploymentAccumRecords.hasMaxAggregatedRecords()) {
        aggregateAndSendWrapper(deploymentId);
      }
    }
  }

  // Single point where records are aggregated and sent after some check
  private void aggregateAndSendWrapper(String deploymentId) throws DRCommonException {
    // A batch exists only after push has created it, so an unknown id is just logged.
    if (!recordsPerDeployment.containsKey(deploymentId)) {
      logger.warn(String.format("deploymentId [%s] not included in aggregator map", deploymentId));
      return;
    }
    // Lock so no one pushes in an unexpected record
    synchronized (recordsPerDeployment.get(deploymentId)) {
      DeploymentAccumRecords deploymentAccumRecords = recordsPerDeployment.get(deploymentId);
      int numRecords = deploymentAccumRecords.records.size();
      // Empty batches are skipped entirely, which leaves their last-sent time unchanged.
      if (numRecords > 0) {
        logger.debug(
            "Aggregator numRecords before sending to MLOps: "
                + numRecords
                + " Type: "
                + dataType.toString());
        // A DRAgentException from the subclass marks the whole batch invalid, so its records are
        // counted under DataType.INVALID and dropped. Any other DRCommonException still clears the
        // batch in finally but then propagates, so the last-sent time and total below are not
        // updated.
        try {
          aggregateAndSend(deploymentAccumRecords);
          if (!useAsyncPostToDR) {
            agentStats.increaseCounter(deploymentId, dataType, numRecords);
          }
          logger.info(
              String.format(
                  "%d %s record(s) got sent to DorraLin server about deployment - %s",
                  numRecords, dataType.name(), deploymentId));
        } catch (DRAgentException e) {
          agentStats.increaseCounter(deploymentId, DataType.INVALID, numRecords);
          logger.error(
              String.format(
                  "Invalid record about deployment (id - %s): %s. Dropped %d record(s)",
                  deploymentId, e.getMessage(), numRecords));
        } finally {
          // clear records
          deploymentAccumRecords.records.clear();
        }

        // Reached after success or after an invalid batch, so totalSentRecords also counts dropped
        // records; for example, a batch of 5 that fails with DRAgentException still adds 5.
        deploymentAccumRecords.updateLastSentTimeMs();
        deploymentAccumRecords.totalSentRecords += numRecords;
      }
    }
  }

  /**
   * With ignoreTimeOut false, only batches whose hasTimeOut returns true are flushed; with true,
   * every non-empty batch is. Each failure is logged per deployment so the loop continues.
   * Iteration over ConcurrentHashMap values is weakly consistent, so a deployment added during the
   * walk may or may not be visited.
   */
  @Override
  public void processAllDeploymentRecords(boolean ignoreTimeOut) {

    for (DeploymentAccumRecords deploymentAccumRecords : recordsPerDeployment.values()) {
      if (ignoreTimeOut || (deploymentAccumRecords.hasTimeOut())) {
        try {
          aggregateAndSendWrapper(deploymentAccumRecords.deploymentId);
        } catch (DRCommonException e) {
          logger.error(
              String.format(
                  "Failed to report statistics about deployment (id - %s) and data type (%s). Reason: %s",
                  deploymentAccumRecords.deploymentId, getDataType(), e.getMessage()));
        }
      }
    }
  }

  /**
   * Returns 0 for a deployment that was never pushed; otherwise it reads the count under that
   * batch's lock.
   */
  long getTotalSentRecords(String deploymentId) {
    if (!recordsPerDeployment.containsKey(deploymentId)) {
      return 0;
    }
    synchronized (recordsPerDeployment.get(deploymentId)) {
      return recordsPerDeployment.get(deploymentId).totalSentRecords;
    }
  }

  /**
   * Called with the batch lock held; when it returns or throws, the wrapper clears the records
   * list no matter what was posted.
   */
  abstract void aggregateAndSend(DeploymentAccumRecords deploymentAccumRecords)
      throws DRAgentException, DRCommonException;

  /**
   * Convenience form for single-count payloads: featureRowCount and predictionCount are both 1.
   */
  void post(String url, String payload, String deploymentId, List<String> recordIdList)
      throws DRHttpException {
    post(url, payload, deploymentId, 1, 1, recordIdList);
  }

  void post(
      String url,
      String payload,
      String deploymentId,
      int featureRowCount,
      int predictionCount,
      Collection<String> recordIds)
      throws DRHttpException {
    // In dry run nothing is sent, no record is acknowledged and the request counter is not
    // incremented.
    if (AggregatorConfig.isDryRun()) {
      logger.info(String.format("HTTP Post skipped because dryRun is set."));
    } else {
      if (useAsyncPostToDR) {
        mlopsHttpAsyncClient.post(
            url,
            payload,
            AggregatorConfig.getApiToken(),
            getDataType(),
            deploymentId,
            featureRowCount,
            predictionCount,
            channel,
            recordIds);
        logger.debug(String.format("HTTP Async post to (url: %s)", url));
      } else {
        // Records are acknowledged only after the synchronous post returns; if it throws
        // DRHttpException, ackRecords is never reached and the records stay unacknowledged.
        MLOpsHttpResponse response = agentHttpClient.post(url, payload, AggregatorConfig.getApiToken());
        logger.debug(String.format("HTTP Post response (url: %s): %s", url, response.getResponseStr()));
        // record is acknowledged (i.e. delete from queue) based on HTTP POST success/fail consistent with
        // async post success or fail.
        channel.ackRecords(recordIds);
      }

      // Increase request counter given url if records got sent out ...
      agentStats.increaseRequestCounter(url);
    }
  }

  /**
   * For server jobs that finish later: the Location header of the POST response is polled by
   * waitForCompletion, and a null response skips polling.
   */
  void postWaitForCompletion(String url, String payload) throws DRCommonException {
    logger.debug(String.format("HTTP Post (wait for completion), url: %s, payload: %s", url, payload));
    MLOpsHttpResponse response = agentHttpClient.post(url, payload, AggregatorConfig.getApiToken());
    if (response != null) {
      logger.debug("HTTP Post (wait for completion) response: " + response.toString());
      waitForCompletion(response);
    }
  }

  void waitForCompletion(MLOpsHttpResponse response) throws DRCommonException {
    String location = MLOpsHttpClient.extractLocationHeader(response);

    // Sleep and check wait
    for (int attempts = 0; attempts <= STATUS_CHECK_MAX_RETRIES; attempts++) {
      // Each attempt fetches the Location URL and reads its status field. A missing field,
      // "active" or "COMPLETED" ends the wait; "INITIALIZED" or "RUNNING" sleeps 1000 ms and
      // retries; "ERROR" or any other value throws DRAgentException.
      String responseStr = agentHttpClient.get(location, AggregatorConfig.getApiToken()).getResponseStr();

      logger.debug(
          String.format("Check job status: %n\t[%s] response:%n\t%s", location, responseStr));
      JsonObject jsonObject = new JsonParser().parse(responseStr).getAsJsonObject();
      JsonElement statusElement = jsonObject.get(JSON_FIELD_STATUS);
      if (statusElement == null) {
        return;
      }
      String status = statusElement.getAsString();
      switch (status) {
        case "active":
        case "COMPLETED":
          return;
        case "INITIALIZED":
        case "RUNNING":
          try {
            Thread.sleep(STATUS_CHECK_SLEEP_TIME_MS);
          } catch (InterruptedException e) {
            // The interrupt flag is restored and polling stops.
            Thread.currentThread().interrupt();
            throw new DRAgentException(
                String.format("[%s] interrupted while waiting for task status", location));
          }
          break;
        case "ERROR":
          throw new DRAgentException(String.format("[%s] task failed", location));
        default:
          throw new DRAgentException(String.format("Task status [%s] not valid", status));
      }
    }
    // Reached only when every attempt saw INITIALIZED or RUNNING; the message reports 600 × 1000 =
    // 600000 ms.
    throw new DRAgentException(
        String.format("Max wait time [%d ms] reach for status to complete", STATUS_CHECK_MAX_RETRIES * STATUS_CHECK_SLEEP_TIME_MS));
  }

  @Override
  public DataType getDataType() {
    return dataType;
  }

  public Duration getRecordsPendingTimeout() {
    return recordsPendingTimeout;
  }

  /**
   * Order matters: the upload yields catalogId, the association needs it, and the finally block
   * deletes the dataset whenever one was created. If the upload's own status wait fails,
   * postFeatureData deletes the dataset itself and catalogId here stays null, so it is not deleted
   * twice. An exception thrown by the cleanup in finally replaces any earlier exception.
   */
  public void postAndAssociate(File featureDataFile, String deploymentId)
      throws DRCommonException {
    String catalogId = null;

    try {
      catalogId = postFeatureData(featureDataFile);
      associateFeatureDataDeploymentId(catalogId, deploymentId);

    } catch (DRCommonException e) {
      logger.error("Failed to post feature data to DorraLin server: " + e.getMessage());
      throw e;
    } finally {
      if (catalogId != null) {
        cleanupFeatureDataset(catalogId);
      }
    }
  }

  private String postFeatureData(File featureDataFile) throws DRCommonException {
    // Uploads the file, reads catalogId from the JSON response, then waits on the same response's
    // Location header for the upload job; only malformed JSON is rewrapped as DRAgentException.
    String url = AggregatorConfig.getMlocURL() + "/api/v2/datasets/fromFile/";
    MLOpsHttpResponse response = agentHttpClient.postFile(url, AggregatorConfig.getApiToken(), featureDataFile);
    String catalogId;
    try {
      String responseStr = response.getResponseStr();
      logger.debug(String.format("Feature data uploaded:%n %s", responseStr));
      JsonObject jsonObject = new JsonParser().parse(responseStr).getAsJsonObject();
      catalogId = jsonObject.get(JSON_FIELD_CATALOG_ID).getAsString();
    } catch (JsonSyntaxException e) {
      throw new DRAgentException(
          String.format("Failed to parse response of feature data upload - %s", e.getMessage()));
    }

    // The dataset already exists once catalogId is known, so a failed wait deletes it before
    // rethrowing.
    try {
      waitForCompletion(response);
    } catch (DRCommonException e) {
      cleanupFeatureDataset(catalogId);
      throw e;
    }
    return catalogId;
  }

  /**
   * Associate the extracted feature data with the deployment (this creates the prediction row)
   *
   * @param catalogId The catalogId of the feature data file. If given, the monitoring agent will
   *     clean up after it's done. i.e. delete the associated dataset.
   * @param deploymentId The deploymentId to associate it with
   */
  private void associateFeatureDataDeploymentId(String catalogId, String deploymentId)
      throws DRCommonException {
    // Send this dataset to be scored by DorraLin
    String url;
    JsonObject jsonObject = new JsonObject();
    jsonObject.addProperty("datasetId", catalogId);

    // For example, apiVersion "2.18" selects the /dataset/ endpoint with dataSourceType "scoring",
    // while "2.20" selects /predictionInputs/fromDataset/ with only datasetId.
    if (apiVersion.startsWith(OLD_ENDPOINTS_VERSION)) {
      // The old endpoints don't have predictionInputs in them
      url = AggregatorConfig.getMlocURL() + "/api/v2/deployments/" + deploymentId
              + "/dataset/";
      jsonObject.addProperty("dataSourceType", "scoring");
    } else {
      url = AggregatorConfig.getMlocURL() + "/api/v2/deployments/" + deploymentId
          + "/predictionInputs/fromDataset/";
    }
    String payload = new Gson().toJson(jsonObject);
    // The association also runs as a server job, so this call blocks until the job reports
    // completion or failure.
    postWaitForCompletion(url, payload);
  }

  /**
   * Sends a DELETE for the dataset. Only status 204 counts as removed and other statuses are just
   * logged; a null response is ignored, and an HTTP exception is logged and rethrown.
   */
  private void cleanupFeatureDataset(String catalogId)
          throws DRHttpException {
    String url = AggregatorConfig.getMlocURL() + "/api/v2/datasets/" + catalogId + "/";
    MLOpsHttpResponse response = null;
    try {
      response = agentHttpClient.delete(url, AggregatorConfig.getApiToken());
      if (response != null) {
        // TODO: There really isn't another thing we can do here if we fail
        if (response.getStatusCode() != 204) {
          logger.error("Failed to remove the temporary feature dataset: " + response.getResponseStr());
        } else {
          logger.info("Successfully removed the feature data dataset");
        }
      }
    } catch (DRHttpException e) {
      logger.error("Failed to cleanup feature dataset: " + e.getMessage());
      throw e;
    }
  }
}
