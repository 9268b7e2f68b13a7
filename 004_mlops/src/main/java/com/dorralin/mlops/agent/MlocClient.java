package com.dorralin.mlops.agent;

import com.dorralin.mlops.agent.aggregator.Aggregator;
import com.dorralin.mlops.agent.aggregator.AggregatorConfig;
import com.dorralin.mlops.agent.aggregator.DeploymentStatsAggregator;
import com.dorralin.mlops.agent.aggregator.FeatureDataAggregator;
import com.dorralin.mlops.agent.aggregator.PredictionStatsScClassificationAggregator;
import com.dorralin.mlops.agent.aggregator.PredictionStatsScRegressionAggregator;
import com.dorralin.mlops.agent.aggregator.PredictionsDataAggregator;
import com.dorralin.mlops.agent.aggregator.PredictionsResultsAggregator;
import com.dorralin.mlops.agent.client.AgentHttpClient;
import com.dorralin.mlops.agent.client.AgentHttpResponse;
import com.dorralin.mlops.agent.config.AggregatorOverwrite;
import com.dorralin.mlops.agent.exceptions.DRAgentException;
import com.dorralin.mlops.common.enums.DataType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.records.Record;
import com.dorralin.mlops.common.records.RecordHeader;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Duration;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Routes each record to the one aggregator registered for its DataType, either directly or, in
 * run-once mode, with bounded retries. Aggregator limits come from the global settings unless a
 * positive per-DataType override exists.
 */
public class MlocClient {
    private static final Logger logger = LoggerFactory.getLogger(MlocClient.class);

    private static final int DEFAULT_RUN_ONCE_SLEEP_TIME_MS_EXCEPTION = 200;
    private static final int DEFAULT_RUN_ONCE_MAX_RETRY = 10;


    private HashMap<DataType, Aggregator> aggregators = new HashMap<>();
    private String mlocURL;
    private String apiToken;
    private AgentHttpClient httpClient;
    private String apiVersion;
    private int apiMajorVersion;
    private int apiMinorVersion;

    private boolean runOnce;
    private int maxAggregatedRecords;
    private int pendingRecordsTimeoutMs;
    private Map<DataType, AggregatorOverwrite> aggregatorOverwrites = new EnumMap<>(DataType.class);

    /**
     * In run-once mode a failing push is retried. Otherwise the exception goes straight to the
     * caller.
     */
    void postRecordToMMM(Record record) throws DRCommonException, InterruptedException {
        if (runOnce) {
            postRecordsToMMMRetry(record);
        } else {
            pushRecordToAggregator(record);
        }
    }

    /**
     * Makes at most 11 attempts, because the counter passes DEFAULT_RUN_ONCE_MAX_RETRY (10) only
     * on the eleventh failure, which then throws without sleeping. The 10 sleeps of 200 ms add up
     * to about 2 s. An interrupt during a sleep ends the loop with InterruptedException.
     */
    private void postRecordsToMMMRetry(Record record) throws DRCommonException, InterruptedException {
        int i = 0;
        //noinspection InfiniteLoopStatement
        while (true) {
            try {
                pushRecordToAggregator(record);
                break;
            }
            catch (DRCommonException e) {
                logger.warn(String.format("Fail to post Record '%s' to MMM - %s", record.toString(), e.getMessage()));
                i++;
                if (i > DEFAULT_RUN_ONCE_MAX_RETRY) {
                    throw new DRCommonException(String.format("Fail to post Record [%s] - retried [%d] times", e.getMessage(), i));
                }
            }
            Thread.sleep(DEFAULT_RUN_ONCE_SLEEP_TIME_MS_EXCEPTION);
        }
    }

    /**
     * A DataType with no registered aggregator is logged and dropped without an exception, so the
     * run-once retry never triggers for it.
     */
    private void pushRecordToAggregator(Record record) throws DRCommonException {
        RecordHeader header = record.getHeader();
        DataType dataType = header.getDataType();

        Aggregator aggregator = aggregators.get(dataType);
        if (aggregator == null) {
            logger.warn("Aggregator was not registered for the given message type: " + dataType);
            return;
        }
        aggregator.push(record);
    }

    /* From server */
    public void updateDRServerAPIVersion() throws DRAgentException {
        // The version is stored here and also in Aggregator's static fields, which choose the
        // feature-data endpoint for every aggregator. Any status other than 200 fails.
        String url = mlocURL + "/api/v2/version/";
        AgentHttpResponse response = httpClient.get(url, apiToken,false);
        if (response.getStatusCode() != 200) {
            throw new DRAgentException(String.format("Fail to get version from server  - %s", response.getResponseStr()));
        }

        // parse version response
        String content = response.getResponseStr();
        JsonObject jsonObject = new JsonParser().parse(content).getAsJsonObject();
        apiVersion = jsonObject.get("versionString").getAsString();
        apiMajorVersion = jsonObject.get("major").getAsInt();
        apiMinorVersion = jsonObject.get("minor").getAsInt();

        // These fields are static, so this affects all aggregators in the process, including those
        // owned by other clients.
        Aggregator.setApiVersion(apiVersion, apiMajorVersion, apiMinorVersion);
    }


    private String getApiVersion() {
        return apiVersion;
    }

    private int getApiMajorVersion() {
        return apiMajorVersion;
    }

    private int getApiMinorVersion() {
        return apiMinorVersion;
    }
   /**
    * Only the Builder constructor calls this; the no-argument constructor skips it.
    */
   private void validateParams() throws DRAgentException {
        if (httpClient == null) {
            throw new DRAgentException("Http client not provided");
        }
        if(mlocURL == null || mlocURL.isEmpty()) {
            throw new DRAgentException("Mloc server URL not provided");
        }
        if(apiToken == null || apiToken.isEmpty()) {
            throw new DRAgentException("Api token not provided");
        }

    }

    /**
     * Accepts 2.18 and above: 2.17 fails, while 2.18 and 3.0 pass. It depends on
     * updateDRServerAPIVersion having run first; otherwise major is 0 and the check always fails.
     */
    private void validateAPIVersion() throws DRAgentException {
        String exception = "Tracking Agent can work with DorraLin API version '2.18.0' and above. " +
                "Current version: '" + getApiVersion() +"' is old";
        if (getApiMajorVersion() < 2) {
            throw new DRAgentException(exception);
        }
        if (getApiMajorVersion() == 2 && getApiMinorVersion() < 18) {
            throw new DRAgentException(exception);
        }
    }


    /**
     * An override wins only when it is positive; 0 or a negative value falls back to the global
     * setting. With a global of 100, an override of 0 gives 100 and an override of 500 gives 500.
     */
    public int getMaxAggregatedRecords (DataType dataType){
        AggregatorOverwrite aggregatorOverwrite = aggregatorOverwrites.get(dataType);
        if (aggregatorOverwrite != null && aggregatorOverwrite.getAgentMaxAggregatedRecords() > 0)
            return aggregatorOverwrite.getAgentMaxAggregatedRecords();
        return maxAggregatedRecords;
    }

    /**
     * Same rule as the record limit, in milliseconds.
     */
    public Duration getPendingRecordsTimeoutMs (DataType dataType){
        AggregatorOverwrite aggregatorOverwrite = aggregatorOverwrites.get(dataType);
        if (aggregatorOverwrite != null && aggregatorOverwrite.getAgentPendingRecordsTimeoutMs() > 0)
            return Duration.ofMillis(aggregatorOverwrite.getAgentPendingRecordsTimeoutMs());

        return Duration.ofMillis(pendingRecordsTimeoutMs);
    }

    /**
     * Creates one aggregator per DataType. Each Aggregator constructor registers itself with the
     * shared supervisor. This reads aggregatorOverwrites, so that map must already be filled.
     */
    private void registerAggregators() throws DRAgentException {
        DataType aggregatorType;
        //register aggregators

        aggregatorType = DataType.DEPLOYMENT_STATS;
        aggregators.put(aggregatorType, new DeploymentStatsAggregator(getMaxAggregatedRecords(aggregatorType),
                getPendingRecordsTimeoutMs(aggregatorType), httpClient));

        aggregatorType = DataType.FEATURE_DATA;
        aggregators.put(aggregatorType, new FeatureDataAggregator(getMaxAggregatedRecords(aggregatorType),
                getPendingRecordsTimeoutMs(aggregatorType), httpClient));

        aggregatorType = DataType.TARGET_DRIFT;
        aggregators.put(aggregatorType, new PredictionsResultsAggregator(getMaxAggregatedRecords(aggregatorType),
                getPendingRecordsTimeoutMs(aggregatorType), httpClient));

        aggregatorType = DataType.PREDICTIONS_STATS_SC_REGRESSION;
        aggregators.put(aggregatorType, new PredictionStatsScRegressionAggregator(getMaxAggregatedRecords(aggregatorType),
                getPendingRecordsTimeoutMs(aggregatorType), httpClient));

        aggregatorType = DataType.PREDICTIONS_STATS_SC_CLASSIFICATION;
        aggregators.put(aggregatorType, new PredictionStatsScClassificationAggregator(getMaxAggregatedRecords(aggregatorType),
                getPendingRecordsTimeoutMs(aggregatorType), httpClient));

        aggregators.put(DataType.PREDICTIONS_DATA, new PredictionsDataAggregator(getMaxAggregatedRecords(DataType.PREDICTIONS_DATA),
                getPendingRecordsTimeoutMs(DataType.PREDICTIONS_DATA), httpClient));
    }

    /**
     * Used by subclasses that run without a server. It skips validation and AggregatorConfig.init,
     * so the aggregators get a null client, a limit of 0 and a timeout of 0 ms.
     */
    MlocClient() throws DRAgentException {
        mlocURL = null;
        apiToken = null;
        httpClient = null;
        registerAggregators();
    }

    MlocClient(Builder builder) throws DRAgentException {
        mlocURL = builder.mlocURL;
        apiToken = builder.apiToken;
        httpClient = builder.httpClient;
        runOnce = builder.runOnce;
        maxAggregatedRecords = builder.maxAggregatedRecords;
        pendingRecordsTimeoutMs = builder.pendingRecordsTimeoutMs;
       // Only one overwrite per DataType is allowed: Collectors.toMap throws IllegalStateException
       // on a duplicate type. This must run before registerAggregators, which reads the map.
       aggregatorOverwrites = builder.aggregatorOverwrites.stream().collect(Collectors.toMap(AggregatorOverwrite::getType, x -> x));
        // Validation runs before the static config is written, so invalid params leave
        // AggregatorConfig unchanged.
        validateParams();
        // This config is static and process-wide. The last client built sets the URL, token and
        // run-once deployment for every aggregator.
        AggregatorConfig.init(builder.runOnce, builder.deploymentId, builder.modelId, builder.mlocURL, builder.apiToken);
        registerAggregators();
    }

    public static class Builder {
        private String mlocURL;
        private String apiToken;
        private boolean runOnce;
        private String deploymentId;
        private String modelId;
        private AgentHttpClient httpClient;
        private int maxAggregatedRecords;
        private int pendingRecordsTimeoutMs;
        private List<AggregatorOverwrite> aggregatorOverwrites;

        /**
         * Aggregators are registered with the shared supervisor during construction, before the
         * server is contacted. A version failure here leaves them registered.
         */
        public MlocClient build() throws DRAgentException {
            MlocClient mlocClient = new MlocClient(this);

            mlocClient.updateDRServerAPIVersion();
            // The version is logged before validation so that a rejected version still shows in
            // the log.
            logger.info("DorraLin Server API Version found: '" + mlocClient.getApiVersion() + "'");
            mlocClient.validateAPIVersion();
            return mlocClient;
        }

        public Builder setMlocURL(String mlocURL) {
            this.mlocURL = mlocURL;
            return this;
        }

        public Builder setApiToken(String apiToken) {
            this.apiToken = apiToken;
            return this;
        }



        public Builder setHttpClient(AgentHttpClient httpClient) {
            this.httpClient = httpClient;
            return this;
        }

        public Builder setRunOnce(boolean flagRunOnce) {
            this.runOnce = flagRunOnce;
            return this;
        }

        /**
         * Used only when run-once is set. A non-null value then replaces the deployment ID of
         * every record.
         */
        public Builder setRunOnceDeploymentId(String newDeploymentId) {
            this.deploymentId = newDeploymentId;
            return this;
        }

        public Builder setRunOnceModelId(String newModelId) {
            this.modelId = newModelId;
            return this;
        }

        public Builder setMaxAggregatedRecords(int maxAggregatedRecords) {
            this.maxAggregatedRecords = maxAggregatedRecords;
            return this;
        }

        public Builder setPendingRecordsTimeoutMs(int pendingRecordsTimeoutMs) {
            this.pendingRecordsTimeoutMs = pendingRecordsTimeoutMs;
            return this;
        }

        public Builder setAggregatorOverwrites(List<AggregatorOverwrite> aggregatorOverwrites) {
            this.aggregatorOverwrites = aggregatorOverwrites;
            return this;
        }
    }

}
