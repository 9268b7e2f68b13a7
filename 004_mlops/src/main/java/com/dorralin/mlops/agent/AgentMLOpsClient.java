/*
 * Sets up and drives the agent's link to the server: the Builder gathers URL, token, HTTP clients,
 * limits and per-DataType overrides; the constructor copies them, validates and writes the static
 * AggregatorConfig; build then fetches and checks the server API version unless in dry run.
 * Records posted on a channel only reach an aggregator once registerAggregators has run for it,
 * and until then they are dropped with a warning. The server version is passed to every Aggregator
 * through a static setter, so it is shared across clients.
 */
package com.dorralin.mlops.agent;

import com.dorralin.mlops.agent.aggregator.ActualsAggregator;
import com.dorralin.mlops.agent.aggregator.Aggregator;
import com.dorralin.mlops.agent.aggregator.AggregatorConfig;
import com.dorralin.mlops.agent.aggregator.DeploymentStatsAggregator;
import com.dorralin.mlops.agent.aggregator.EventAggregator;
import com.dorralin.mlops.agent.aggregator.PredictionStatsScClassificationAggregator;
import com.dorralin.mlops.agent.aggregator.PredictionStatsScRegressionAggregator;
import com.dorralin.mlops.agent.aggregator.PredictionsDataAggregator;
import com.dorralin.mlops.agent.aggregator.PredictionsStatsAggregator;
import com.dorralin.mlops.agent.channels.AgentChannel;
import com.dorralin.mlops.agent.client.MLOpsHttpAsyncClient;
import com.dorralin.mlops.agent.config.AggregatorOverwrite;
import com.dorralin.mlops.agent.exceptions.DRAgentException;
import com.dorralin.mlops.common.client.MLOpsClient;
import com.dorralin.mlops.common.client.MLOpsHttpClient;
import com.dorralin.mlops.common.enums.DataType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.records.Record;
import com.dorralin.mlops.common.records.RecordHeader;

import java.time.Duration;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Routes each record to the one aggregator registered for its channel and DataType, either
 * directly or, in run-once mode, with bounded retries. Aggregator limits come from the global
 * settings unless a positive per-DataType override exists.
 */
public class AgentMLOpsClient extends MLOpsClient {
    private static final Logger logger = LoggerFactory.getLogger(AgentMLOpsClient.class);

    /**
     * Pause after each failed run-once attempt; a successful attempt never sleeps.
     */
    private static final int DEFAULT_RUN_ONCE_SLEEP_TIME_MS_EXCEPTION = 200;
    /**
     * A failure count above this ends the retries: failures 1 to 10 each sleep 200 ms, and the
     * 11th failure throws, so there are 11 attempts and about 2000 ms of sleep in all.
     */
    private static final int DEFAULT_RUN_ONCE_MAX_RETRY = 10;
    private static final int DEFAULT_ASYNC_WAIT_TIME_MS = 30000;


    /**
     * The outer map is concurrent across channels; each inner map is fully built before it is put,
     * and registering the same channel again replaces its inner map whole.
     */
    private Map<AgentChannel, Map<DataType, Aggregator>> aggregators = new ConcurrentHashMap<>();
    private MLOpsHttpAsyncClient asyncHttpClient;
    /**
     * True only when the Builder supplied an async client; the no-arg constructor leaves it false,
     * so waitForPostsInFlight then does nothing.
     */
    private boolean useAsyncPostToDR;

    private boolean runOnce;
    private boolean dryRun;
    private int maxAggregatedRecords;
    private int pendingRecordsTimeoutMs;
    /**
     * Replaced in the Builder constructor by a map built from the Builder's list; the no-arg
     * constructor keeps this empty map, so every limit falls back to the global value.
     */
    private Map<DataType, AggregatorOverwrite> aggregatorOverwrites = new EnumMap<>(DataType.class);

    /**
     * In run-once mode a failing push is retried; otherwise it is tried once and its
     * DRCommonException goes to the caller.
     */
    void postRecordToMMM(AgentChannel channel, Record record) throws DRCommonException, InterruptedException {
        if (runOnce) {
            postRecordsToMMMRetry(channel, record);
        } else {
            pushRecordToAggregator(channel, record);
        }
    }

    /**
     * Only DRCommonException is retried; an InterruptedException from the sleep ends the loop and
     * propagates.
     */
    private void postRecordsToMMMRetry(AgentChannel channel, Record record) throws DRCommonException, InterruptedException {
        int i = 0;
        //noinspection InfiniteLoopStatement
        while (true) {
            try {
                pushRecordToAggregator(channel, record);
                break;
            }
            catch (DRCommonException e) {
                // Every failed attempt is logged, including the final one before the throw.
                logger.warn(String.format("Fail to post Record '%s' to MMM - %s", record.toString(), e.getMessage()));
                i++;
                if (i > DEFAULT_RUN_ONCE_MAX_RETRY) {
                    throw new DRCommonException(String.format("Fail to post Record [%s] - retried [%d] times", e.getMessage(), i));
                }
            }
            Thread.sleep(DEFAULT_RUN_ONCE_SLEEP_TIME_MS_EXCEPTION);
        }
    }

    private void pushRecordToAggregator(AgentChannel channel, Record record) throws DRCommonException {
        RecordHeader header = record.getHeader();
        DataType dataType = header.getDataType();

        // The empty-map default lets an unregistered channel and an unregistered DataType both end
        // in the null case below.
        Aggregator aggregator = aggregators.getOrDefault(channel, Collections.emptyMap()).get(dataType);
        if (aggregator == null) {
            logger.warn("Aggregator was not registered for the given message type: " + dataType);
            return;
        }
        // push may send at once, on this thread, when the deployment's buffer reaches its limit,
        // so send errors can surface here.
        aggregator.push(record);
    }

    /**
     * In async mode, waits for the posts still in flight, at most DEFAULT_ASYNC_WAIT_TIME_MS.
     */
    void waitForPostsInFlight() throws InterruptedException {
        // The flag short-circuits first, so the async client is only used when it is known to be
        // non-null; a false result means the 30000 ms wait ran out.
        if (useAsyncPostToDR && !asyncHttpClient.waitForInFlightRequests(DEFAULT_ASYNC_WAIT_TIME_MS)) {
            logger.warn("Posts still in flight after " + DEFAULT_ASYNC_WAIT_TIME_MS + " ms");
        }
    }

    /* From server */
    @Override
    public void updateDRServerAPIVersion() throws DRCommonException {
        // super must run first so the getters below return the newly fetched version.
        super.updateDRServerAPIVersion();
        // The version is static, so it reaches all aggregators in the process, including those of
        // other clients.
        Aggregator.setApiVersion(getApiVersion(), getApiMajorVersion(), getApiMinorVersion());
    }

    public int getMaxAggregatedRecords (DataType dataType){
        AggregatorOverwrite aggregatorOverwrite = aggregatorOverwrites.get(dataType);
        // An override counts only if positive: override 500 gives 500, while override 0 or no
        // override with a global of 1000 gives 1000.
        if (aggregatorOverwrite != null && aggregatorOverwrite.getAgentMaxAggregatedRecords() > 0)
            return aggregatorOverwrite.getAgentMaxAggregatedRecords();
        return maxAggregatedRecords;
    }

    public Duration getPendingRecordsTimeoutMs (DataType dataType){
        AggregatorOverwrite aggregatorOverwrite = aggregatorOverwrites.get(dataType);
        // Same rule as getMaxAggregatedRecords: an override of 0 with a global of 5000 gives a
        // Duration of 5 seconds.
        if (aggregatorOverwrite != null && aggregatorOverwrite.getAgentPendingRecordsTimeoutMs() > 0)
            return Duration.ofMillis(aggregatorOverwrite.getAgentPendingRecordsTimeoutMs());

        return Duration.ofMillis(pendingRecordsTimeoutMs);
    }

    /**
     * Creates one aggregator per DataType for the channel, which acks the records they post. Each
     * Aggregator constructor registers itself with the shared supervisor. This reads
     * aggregatorOverwrites, so that map must already be filled.
     */
    void registerAggregators(AgentChannel channel) throws DRAgentException {
        DataType aggregatorType;
        Map<DataType, Aggregator> channelAggregators = new EnumMap<>(DataType.class);
        //register aggregators

        aggregatorType = DataType.DEPLOYMENT_STATS;
        channelAggregators.put(aggregatorType, new DeploymentStatsAggregator(getMaxAggregatedRecords(aggregatorType),
                getPendingRecordsTimeoutMs(aggregatorType), httpClient, asyncHttpClient, useAsyncPostToDR, channel));

        aggregatorType = DataType.ACTUALS_DATA;
        channelAggregators.put(aggregatorType, new ActualsAggregator(getMaxAggregatedRecords(aggregatorType),
                getPendingRecordsTimeoutMs(aggregatorType), httpClient, asyncHttpClient, useAsyncPostToDR, channel));

        aggregatorType = DataType.EVENT;
        channelAggregators.put(aggregatorType, new EventAggregator(getMaxAggregatedRecords(aggregatorType),
                getPendingRecordsTimeoutMs(aggregatorType), httpClient, asyncHttpClient, useAsyncPostToDR, channel));

        aggregatorType = DataType.PREDICTION_STATS;
        channelAggregators.put(aggregatorType, new PredictionsStatsAggregator(getMaxAggregatedRecords(aggregatorType),
                getPendingRecordsTimeoutMs(aggregatorType), httpClient, asyncHttpClient, useAsyncPostToDR, channel));

        aggregatorType = DataType.PREDICTIONS_STATS_SC_REGRESSION;
        // This and the classification aggregator are built without the async client or the async
        // flag.
        channelAggregators.put(aggregatorType, new PredictionStatsScRegressionAggregator(getMaxAggregatedRecords(aggregatorType),
                getPendingRecordsTimeoutMs(aggregatorType), httpClient, channel));

        aggregatorType = DataType.PREDICTIONS_STATS_SC_CLASSIFICATION;
        channelAggregators.put(aggregatorType, new PredictionStatsScClassificationAggregator(getMaxAggregatedRecords(aggregatorType),
                getPendingRecordsTimeoutMs(aggregatorType), httpClient, channel));

        channelAggregators.put(DataType.PREDICTIONS_DATA, new PredictionsDataAggregator(getMaxAggregatedRecords(DataType.PREDICTIONS_DATA),
                getPendingRecordsTimeoutMs(DataType.PREDICTIONS_DATA), httpClient, asyncHttpClient, useAsyncPostToDR, channel));
        // The map is complete before this put, so concurrent readers in pushRecordToAggregator
        // never see a partly filled channel.
        aggregators.put(channel, channelAggregators);
    }

    /**
     * Used by subclasses that run without a server. It skips validation and AggregatorConfig.init.
     */
    AgentMLOpsClient() throws DRAgentException {
        // Fields keep their defaults: runOnce and dryRun false, limits 0, no async client and no
        // overrides.
        super(null, null, null);
    }

    AgentMLOpsClient(Builder builder) throws DRCommonException {
        super(builder.mlocURL, builder.apiToken, builder.httpClient);
        asyncHttpClient = builder.asyncHttpClient;
        // Async mode follows only from whether an async client was supplied, with no separate
        // flag.
        useAsyncPostToDR = asyncHttpClient != null;
        runOnce = builder.runOnce;
        dryRun = builder.dryRun;
        maxAggregatedRecords = builder.maxAggregatedRecords;
        pendingRecordsTimeoutMs = builder.pendingRecordsTimeoutMs;
       // Two overrides with the same DataType make Collectors.toMap throw IllegalStateException,
       // so construction fails.
       aggregatorOverwrites = builder.aggregatorOverwrites.stream().collect(Collectors.toMap(AggregatorOverwrite::getType, x -> x));
        // Validation runs before the static config is written, so invalid params leave
        // AggregatorConfig unchanged. A dry run needs no server, so it skips the checks.
        if (!dryRun) {
            validateParams();
        }
        // This config is static and process-wide. The last client built sets the URL, token,
        // dry-run and run-once deployment for every aggregator.
        AggregatorConfig.init(builder.runOnce, builder.deploymentId, builder.modelId, builder.mlocURL, builder.apiToken, builder.dryRun);
    }

    public static class Builder {
        private String mlocURL;
        private String apiToken;
        private boolean runOnce;
        private boolean dryRun;
        private String deploymentId;
        private String modelId;
        private MLOpsHttpClient httpClient;
        private MLOpsHttpAsyncClient asyncHttpClient;
        private int maxAggregatedRecords;
        private int pendingRecordsTimeoutMs;
        /**
         * Defaults to an empty list so the constructor's stream works when the setter is never
         * called.
         */
        private List<AggregatorOverwrite> aggregatorOverwrites = Collections.emptyList();

        /**
         * Aggregators are registered with the shared supervisor per channel, after the server is
         * contacted. A dry run does not contact the server and keeps the default API version.
         */
        public AgentMLOpsClient build() throws DRCommonException {
            // The constructor has already validated the parameters and written AggregatorConfig
            // before the server is contacted here.
            AgentMLOpsClient mlocClient = new AgentMLOpsClient(this);
            if (dryRun) {
                return mlocClient;
            }

            // If fetching the version fails, the exception leaves build, but AggregatorConfig
            // keeps the values the constructor wrote.
            mlocClient.updateDRServerAPIVersion();
            logger.info("DorraLin Server API Version found: '" + mlocClient.getApiVersion() + "'");
            // Checks the fetched version against major 2, minor 18 under the name given; a failure
            // propagates out of build.
            mlocClient.validateAPIVersion("Tracking Agent", 2, 18);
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



        public Builder setHttpClient(MLOpsHttpClient httpClient) {
            this.httpClient = httpClient;
            return this;
        }

        /**
         * A null async client keeps posts synchronous.
         */
        public Builder setAsyncHttpClient(MLOpsHttpAsyncClient asyncHttpClient) {
            this.asyncHttpClient = asyncHttpClient;
            return this;
        }

        public Builder setRunOnce(boolean flagRunOnce) {
            this.runOnce = flagRunOnce;
            return this;
        }

        public Builder setDryRun(boolean dryRun) {
            this.dryRun = dryRun;
            return this;
        }

        /**
         * Used only in run-once mode; when set there, it replaces each record's own deployment id
         * in the aggregators.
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
