package com.dorralin.mlops.agent.aggregator;

import com.dorralin.mlops.agent.AgentStats;
import com.dorralin.mlops.agent.client.AgentHttpClient;
import com.dorralin.mlops.agent.client.AgentHttpResponse;
import com.dorralin.mlops.agent.exceptions.DRAgentException;
import com.dorralin.mlops.common.enums.DataFormat;
import com.dorralin.mlops.common.enums.DataType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.records.Record;
import com.dorralin.mlops.common.records.RecordHeader;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Buffers records per deployment and sends them as a batch once a deployment reaches its record
 * limit or its timeout fires through the shared supervisor. Subclasses build and send the payload.
 */
public abstract class Aggregator implements IAggregatorSupervisor {
    private static final Logger logger = LoggerFactory.getLogger(Aggregator.class);
    static final String OLD_ENDPOINTS_VERSION = "2.18";
    static final String JSON_FIELD_CATALOG_ID = "catalogId";

    protected static final int POST_PREDICTIONS_DATA_COMPATIBLE_MAJOR_VERSION = 2;
    protected static final int POST_PREDICTIONS_DATA_COMPATIBLE_MINOR_VERSION = 20;

    private long maxAggregatedRecords;
    private Duration recordsPendingTimeout;

    private DataType dataType;

    /**
     * Shared by all instances. It starts at 2.18 (major 2, minor 18) until setApiVersion is
     * called.
     */
    protected static String apiVersion = OLD_ENDPOINTS_VERSION;
    protected static int majorVersion = Integer.parseInt(apiVersion.split("\\.")[0]);
    protected static int minorVersion = Integer.parseInt(apiVersion.split("\\.")[1]);


    /**
     * A single supervisor serves every aggregator in the process, and each constructor registers
     * with it.
     */
    private static PendingRecordsSupervisor pendingRecordsSupervisor = new PendingRecordsSupervisor();

    AgentHttpClient agentHttpClient;

    //
    // DataType specific
    //

    private ConcurrentHashMap<String, DeploymentAccumRecords> recordsPerDeployment = new ConcurrentHashMap<>();

    private static final int STATUS_CHECK_SLEEP_TIME_MS = 1000;
    /**
     * 10*60*1000/1000 = 600 polls, about 10 minutes at one 1 s sleep each.
     */
    private static final int STATUS_CHECK_MAX_RETRIES = 10*60*1000/STATUS_CHECK_SLEEP_TIME_MS; //10 min

    // JSON field Status - used to validate correct response and to get the status of the uploaded feature or prediction data
    private static final String JSON_FIELD_STATUS = "status";

    public static final String TEMP_FEATURE_DATA_FILE_PREFIX = ".tmpFeatureData";
    public static final String TEMP_FEATURE_DATA_FILE_SUFFIX = ".csv";
    private AgentStats agentStats = AgentStats.getInstance();

    Aggregator(long maxAggregatedRecords, Duration recordsPendingTimeout, AgentHttpClient agentHttpClient, DataType dataType) throws DRAgentException {
        this.maxAggregatedRecords = maxAggregatedRecords;
        this.recordsPendingTimeout = recordsPendingTimeout;
        this.agentHttpClient = agentHttpClient;
        this.dataType = dataType;

        pendingRecordsSupervisor.register(this);
    }

    public static void setApiVersion(String apiVersion, int majorVersion, int minorVersion) {
        Aggregator.apiVersion = apiVersion;
        Aggregator.majorVersion = majorVersion;
        Aggregator.minorVersion = minorVersion;
    }

    public static void shutdown() {
        if (pendingRecordsSupervisor != null) {
            pendingRecordsSupervisor.deactivate();
        }
    }

    /**
     * Starts the supervisor on the first push. Non-JSON records are logged and dropped, and a
     * record of a different DataType throws.
     */
    public void push(Record messageRecord) throws DRCommonException {
        // activate the supervisor check if it is not running
        if (!pendingRecordsSupervisor.isActivated()) {
            pendingRecordsSupervisor.activate();
        }

        RecordHeader header = messageRecord.getHeader();

        //check if format is not supported
        if (header.getDataFormat() != DataFormat.JSON) {
            logger.error("Record data format is not supported, format: " + header.getDataFormat());
            return;
        }

        //check the correct DataType
        if (header.getDataType() != dataType) {
            throw new DRAgentException(String.format("Invalid data type: %s, expected: %s", header.getDataType(), dataType));
        }

        // In run-once mode with a configured deployment ID, all records are grouped under that ID
        // whatever their headers say.
        String deploymentId = AggregatorConfig.doesUserOverride() ? AggregatorConfig.getDeploymentId() : header.getDeploymentId();


        //add record to aggregator list
        //key for map
        if (!recordsPerDeployment.containsKey(deploymentId)) {
            recordsPerDeployment.putIfAbsent(deploymentId, new DeploymentAccumRecords(deploymentId, recordsPendingTimeout, maxAggregatedRecords));
        }
        // The per-deployment object is the lock for both adding and flushing. Java monitors are
        // reentrant, so the wrapper taking the same lock again does not block.
        synchronized (recordsPerDeployment.get(deploymentId)) {
            DeploymentAccumRecords deploymentAccumRecords = recordsPerDeployment.get(deploymentId);
            deploymentAccumRecords.addRecord(messageRecord);
            if (deploymentAccumRecords.hasMaxAggregatedRecords()) {
                // clear aggregated records even if aggregation failed
                // so it's consistent with similar logic in processAllDeploymentRecords()
                aggregateAndSendWrapper(deploymentId);
            }
        }
    }

    /**
     * Aggregates and sends the accumulated records of the given deployment, if it has any.
     */
    private void aggregateAndSendWrapper(String deploymentId) throws DRCommonException {
        if (!recordsPerDeployment.containsKey(deploymentId)) {
            logger.warn(String.format("deploymentId [%s] not included in aggregator map", deploymentId));
            return;
        }
        synchronized (recordsPerDeployment.get(deploymentId)) {
            DeploymentAccumRecords deploymentAccumRecords = recordsPerDeployment.get(deploymentId);

            //check if aggregator contains data (it is possible that by the time we got here it is empty)
            int numRecords = deploymentAccumRecords.records.size();
            logger.debug("Aggregator numRecords before sending to MMM: " + numRecords);
            // The size is read under the lock. A concurrent flush may already have emptied the
            // buffer, and then nothing is sent.
            if (numRecords > 0) {
                try {
                    aggregateAndSend(deploymentAccumRecords);
                    agentStats.increaseCounter(deploymentId, dataType, numRecords);

                    logger.info(String.format("%d %s record(s) got sent to DorraLin server about deployment - %s", numRecords, dataType.name(), deploymentId));
                } catch (DRAgentException e) {
                    agentStats.increaseCounter(deploymentId, DataType.INVALID, numRecords);

                    logger.error(String.format("Invalid record about deployment (id - %s): %s. Dropped %d record(s)", deploymentId, e.getMessage(), numRecords));
                } finally {
                    //note: aggregator records cleared even on failure - there is no retry in place
                    deploymentAccumRecords.records.clear();
                }

                //set last sent time of records - for timeout
                deploymentAccumRecords.updateLastSentTimeMs();
                // Counts every record handed to aggregateAndSend, including batches dropped as
                // invalid.
                deploymentAccumRecords.totalSentRecords += numRecords;
            }
        }
    }

    /**
     *
     * @param ignoreTimeOut if True then process all messages and not only the timeout keys
     */
    @Override
    public void processAllDeploymentRecords(boolean ignoreTimeOut) {
        // Iteration over a ConcurrentHashMap is weakly consistent, so deployments added meanwhile
        // cause no ConcurrentModificationException. Errors are logged per deployment, so one
        // failure does not stop the rest.
        for (DeploymentAccumRecords deploymentAccumRecords : recordsPerDeployment.values()) {
            if (ignoreTimeOut || deploymentAccumRecords.hasTimeOut()) {
                try {
                    aggregateAndSendWrapper(deploymentAccumRecords.deploymentId);
                } catch (DRCommonException e) {
                    logger.error(String.format("Failed to report statistics about deployment (id - %s) and data type (%s). Reason: %s",
                            deploymentAccumRecords.deploymentId, getDataType(), e.getMessage()));
                }
            }
        }
    }

    /**
     * Return sum of sent records for specific data type
     *
     * @param deploymentId
     */
    long getTotalSentRecords(String deploymentId) {
        if (!recordsPerDeployment.containsKey(deploymentId)) {
            return 0;
        }
        synchronized (recordsPerDeployment.get(deploymentId)) {
            return recordsPerDeployment.get(deploymentId).totalSentRecords;
        }
    }

    void post(String url, String payload) throws DRAgentException {
        logger.debug(String.format("HTTP Post, url: %s, payload: %s", url, payload));
        AgentHttpResponse response = agentHttpClient.post(url, payload, AggregatorConfig.getApiToken());
        logger.debug(String.format("HTTP Post response (url: %s): %s", url, response.getResponseStr()));
    }

    void postWaitForCompletion(String url, String payload) throws DRAgentException {
        logger.debug(String.format("HTTP Post (wait for completion), url: %s, payload: %s", url, payload));
        AgentHttpResponse response = agentHttpClient.post(url, payload, AggregatorConfig.getApiToken());
        // A null response skips polling.
        if(response != null) {
            logger.debug("HTTP Post (wait for completion) response: " + response.toString());
            waitForCompletion(response);
        }
    }

    void waitForCompletion(AgentHttpResponse response) throws DRAgentException {
        String location = AgentHttpClient.extractLocationHeader(response);

        //poll for status
        for (int i = 0; i <= STATUS_CHECK_MAX_RETRIES; ++i) {
            String responseStr = agentHttpClient.get(location, AggregatorConfig.getApiToken()).getResponseStr();
            logger.debug(String.format("Check job status: %n\t[%s] response:%n\t%s", location, responseStr));
            JsonObject jsonObject = new JsonParser().parse(responseStr).getAsJsonObject();
            JsonElement statusElement = jsonObject.get(JSON_FIELD_STATUS);
            // A response without a status field is treated as complete.
            if (statusElement == null) {
                return;
            }
            String status = statusElement.getAsString();

            switch (status) {
                case "INITIALIZED":
                case "RUNNING":
                    // On interrupt the flag is restored and polling stops with an exception.
                    try {
                        Thread.sleep(STATUS_CHECK_SLEEP_TIME_MS);
                    } catch (InterruptedException e) {
                        //restore interrupt
                        Thread.currentThread().interrupt();
                        throw new DRAgentException(String.format("[%s] interrupted while waiting for status", location));
                    }
                    break;
                // Lowercase "active" is also accepted as done.
                case "active":
                case "COMPLETED":
                    //request completed
                    return;
                case "ERROR":
                    throw new DRAgentException(String.format("[%s] task fail", location));
                default:
                    throw new DRAgentException(String.format("Task status [%s] not valid", status));
            }
        }
        throw new DRAgentException(String.format("Max wait time [%d ms] reach for status to complete", STATUS_CHECK_SLEEP_TIME_MS * STATUS_CHECK_MAX_RETRIES));
    }

    /**
     *
     * @return `DataType` of Target Drift, etc.
     */
    @Override
    public DataType getDataType() {
        return dataType;
    }

    public Duration getRecordsPendingTimeout(){
        return recordsPendingTimeout;
    }

    /**
     * Override by subclasses
     * @param deploymentAccumRecords all records from single deployment ID
     * @throws DRAgentException
     */
    abstract void aggregateAndSend(DeploymentAccumRecords deploymentAccumRecords) throws DRAgentException, DRCommonException;

    /**
     * Uploads a feature data file to the DorraLin server and creates a feature data set association for the deployment.
     * The temporary feature data set is removed from the catalog afterwards.
     *
     * @param featureDataFile feature data file
     * @throws DRAgentException
     */
    public void postAndAssociate(File featureDataFile, String deploymentId) throws DRAgentException {
        String catalogId = null;
        // catalogId is set only after postFeatureData returns, which happens after its upload
        // reaches completion. An upload that fails or times out while polling is cleaned up by
        // postFeatureData.
        try {
            catalogId = postFeatureData(featureDataFile);
            associateFeatureDataDeploymentId(catalogId, deploymentId);
        } catch (DRAgentException e) {
            logger.error("Failed to post feature data to DorraLin server: " + e.getMessage());
            // In case of an error, re-throw the exception.
            throw e;
        } finally {
            // Also runs after an association failure. An exception thrown by the cleanup replaces
            // any exception thrown in the try block.
            if (catalogId != null) {
                cleanupFeatureDataset(catalogId);
            }
        }
    }

    /**
     * Send POST request to upload the feature data file.
     *
     * @param featureDataFile the feature data file to upload
     * @return the catalog ID of the uploaded feature data set
     * @throws DRAgentException
     */
    private String postFeatureData(File featureDataFile) throws DRAgentException {
        String url = AggregatorConfig.getMlocURL() + "/api/v2/datasets/fromFile/";

        AgentHttpResponse response = agentHttpClient.postFile(url, AggregatorConfig.getApiToken(), featureDataFile);
        String catalogId;
        try {
            String responseStr = response.getResponseStr();
            logger.debug(String.format("Feature data uploaded:%n %s", responseStr));

            // parse upload response
            JsonObject jsonObject = new JsonParser().parse(responseStr).getAsJsonObject();
            // When catalogId is missing, get returns null and the next call fails outside this
            // catch.
            catalogId = jsonObject.get(JSON_FIELD_CATALOG_ID).getAsString();
        } catch (JsonSyntaxException e) {
            throw new DRAgentException(String.format("Fail to parse response of feature data upload - %s", e.getMessage()));
        }

        // The ID is parsed before polling, so the upload response itself must carry catalogId.
        try {
            waitForCompletion(response);
        } catch (DRAgentException e) {
            cleanupFeatureDataset(catalogId);
            throw e;
        }
        return catalogId;
    }

    /**
     * Associate previously uploaded feature data set with a deployment
     * @param catalogId ID of the uploaded feature data set
     * @param deploymentId deployment to associate the feature data set with
     * @throws DRAgentException
     */
    private void associateFeatureDataDeploymentId(String catalogId, String deploymentId) throws DRAgentException {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("datasetId", catalogId);

        String url;
        // This is a prefix match: "2.18.3" uses the older dataset endpoint with dataSourceType,
        // while "2.19.0" uses predictionInputs.
        if (Aggregator.apiVersion.startsWith(OLD_ENDPOINTS_VERSION)) {
            url = AggregatorConfig.getMlocURL() + "/api/v2/deployments/" + deploymentId + "/dataset/";
            jsonObject.addProperty("dataSourceType", "scoring");
        } else {
            url = AggregatorConfig.getMlocURL() + "/api/v2/deployments/" + deploymentId + "/predictionInputs/fromDataset/";
        }


        String payload = (new Gson()).toJson(jsonObject);

        postWaitForCompletion(url, payload);
    }

    /**
     * Remove feature data dataset from the catalog
     * @param catalogId ID of the feature data set
     * @throws DRAgentException
     */
    private void cleanupFeatureDataset(String catalogId) throws DRAgentException {
        String url = AggregatorConfig.getMlocURL() + "/api/v2/datasets/" + catalogId + "/";
        try {
            AgentHttpResponse response = agentHttpClient.delete(url, AggregatorConfig.getApiToken());
            if (response != null) {
                // Only a 204 counts as removed. A null response logs nothing.
                if (response.getStatusCode() != 204) {
                    logger.error("Failed to remove the temporary feature dataset: " + response.getResponseStr());
                } else {
                    logger.info("Successfully removed the feature data dataset");
                }
            }
        } catch (DRAgentException e) {
            logger.error("Failed to cleanup feature dataset: " + e.getMessage());
            throw e;
        }
    }
}
