/*
 * Turns spooled prediction-statistics records for one deployment into JSON batches and posts them
 * to the server's prediction-stats endpoint. aggregateAndSend first checks the server API version,
 * except in dry-run mode. postPredictionsStatsRequest then parses each record's metric string with
 * a Gson instance that has the PredictionStats adapters added, validates it, and converts it to a
 * map keyed by the PREDICTIONS_STATS constants. The maps are collected together with their record
 * ids. postPredictionsStats is called each time 100 entries build up and once more for any
 * remainder, so each post carries the ids of exactly the records in its payload.
 */
package com.dorralin.mlops.agent.aggregator;

import com.dorralin.mlops.agent.channels.AgentChannel;
import com.dorralin.mlops.agent.client.MLOpsHttpAsyncClient;
import com.dorralin.mlops.agent.exceptions.DRAgentException;
import com.dorralin.mlops.common.client.MLOpsHttpClient;
import com.dorralin.mlops.common.enums.DataType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.metrics.Metric;
import com.dorralin.mlops.common.metrics.predictionStats.PredictionStats;
import com.dorralin.mlops.common.metrics.predictionStats.PredictionStatsValidator;
import com.dorralin.mlops.common.records.Record;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PredictionsStatsAggregator extends Aggregator {

    private static final Logger logger = LoggerFactory.getLogger(PredictionsStatsAggregator.class);

    public static final String PREDICTIONS_STATS_KEY_CLASS_NAMES = "classNames";
    public static final String PREDICTIONS_STATS_KEY_FEATURES = "features";
    public static final String PREDICTIONS_STATS_KEY_PREDICTIONS = "predictions";
    public static final String PREDICTIONS_STATS_KEY_SEGMENTS = "segments";
    public static final String PREDICTIONS_STATS_TIMESTAMP = "timestamp";
    public static final String PREDICTIONS_STATS_MODEL_ID = "modelId";
    /**
     * Batch size for one post. The pending list is flushed when it reaches exactly this count, so
     * 250 valid records go out as posts of 100, 100 and 50.
     */
    public static final int PREDICTIONS_STATS_MAX_ENTRIES = 100;


    /**
     * Builds the aggregator for PREDICTION_STATS and replaces the gson instance with one that also
     * knows the PredictionStats adapters. Both parsing in postPredictionsStatsRequest and
     * serialising in postPredictionsStats use that replaced instance.
     */
    public PredictionsStatsAggregator(long maxAggregatedRecords,
                                      Duration recordsPendingTimeout,
                                      MLOpsHttpClient mlopsHttpClient,
                                      MLOpsHttpAsyncClient asyncHttpClient,
                                      boolean useAsyncPostToDR,
                                      AgentChannel channel) throws DRAgentException {
        super(maxAggregatedRecords,
                recordsPendingTimeout,
                mlopsHttpClient, asyncHttpClient,
                useAsyncPostToDR,
                DataType.PREDICTION_STATS,
                channel);
        // register custom Gson parser
        GsonBuilder gsonBuilder = gson.newBuilder();
        PredictionStats.registerDeserializationAdapters(gsonBuilder);
        PredictionStats.registerSerializationAdapters(gsonBuilder);
        // gson.newBuilder() starts from the existing instance's settings, so the new instance
        // keeps them and adds the adapters registered above.
        gson = gsonBuilder.create();
    }

    /**
     * Synchronous variant: it passes no async client and turns async posting off.
     */
    public PredictionsStatsAggregator(long maxAccumRecords,
                                      Duration timeout,
                                      MLOpsHttpClient mlOpsHttpClient,
                                      AgentChannel channel) throws DRAgentException {
        this(maxAccumRecords, timeout, mlOpsHttpClient, null, false, channel);
    }

    @Override
    void aggregateAndSend(DeploymentAccumRecords deploymentAccumRecords) throws DRCommonException {
        // In dry-run mode the version check is skipped. Otherwise, when the server reports an API
        // version below 2.28, the whole batch is left unposted with only an error log.
        if (!AggregatorConfig.isDryRun() && isApiVersionOlderThan(2,28)){
            logger.error("Posting predictions stats is available from DR Server API Version '2.28', Current DR Server API Version: '"
                    + majorVersion + "." + minorVersion + "',  Skipping the records");
            return;
        }
        postPredictionsStatsRequest(deploymentAccumRecords);
    }

    /**
     * Walks the deployment's records in order. A record that fails JSON parsing or validation is
     * logged and skipped, and its id never enters recordIdSet, so it is part of no post.
     */
    private void
    postPredictionsStatsRequest(DeploymentAccumRecords predictionStatsRecords) throws DRCommonException {
        List<Map<String, Object>> predictionsStatsItems = new ArrayList<>();
        Set<String> recordIdSet = new HashSet<>();

        String deploymentId = predictionStatsRecords.deploymentId;
        for (Record record: predictionStatsRecords.records) {
            String metricJson = record.getMetricString();
            PredictionStats predictionStats;
            try {
                predictionStats = Metric.fromJson(gson, metricJson, PredictionStats.class);
            } catch (JsonSyntaxException e) {
                logger.error("Failed to de-serialize predictions stats record: " + e);
                continue;
            }

            PredictionStatsValidator validator = new PredictionStatsValidator(predictionStats);
            if (!validator.isValid()) {
                logger.error(validator.getValidationError());
                continue;
            }

            String timestamp = predictionStats.getTimestamp();

            String modelId;
            // A user override replaces the model id of every record with the configured one;
            // otherwise the model id from the metric itself is used.
            if (AggregatorConfig.doesUserOverride()) {
                modelId = AggregatorConfig.getModelId();
            } else {
                modelId = predictionStats.getModelId();
            }

            Map<String, Object> statsRecord = getPredictionStatsRecord(modelId,
                    timestamp,
                    predictionStats,
                    validator);
            predictionsStatsItems.add(statsRecord);
            // The id is added only after its map is built, which keeps recordIdSet in step with
            // predictionsStatsItems.
            recordIdSet.add(record.getId());

            if (predictionsStatsItems.size() == PREDICTIONS_STATS_MAX_ENTRIES) {
                postPredictionsStats(deploymentId, predictionsStatsItems, recordIdSet);
                // create a new set for the next iteration
                recordIdSet = new HashSet<>();
                // New collections are created instead of clearing the old ones, so the set and
                // list handed to the previous post are left untouched.
                predictionsStatsItems = new ArrayList<>();
            }
        }

        // Post remaining entries
        if (predictionsStatsItems.size() > 0) {
            postPredictionsStats(deploymentId, predictionsStatsItems, recordIdSet);
        }
    }

    private void
    postPredictionsStats(String deploymentId,
                         List<Map<String, Object>>predictionsStats,
                         Set<String> recordIdSet) throws DRCommonException {
        // Build the URL
        String url = DataType.PREDICTION_STATS.buildUrl(AggregatorConfig.getMlocURL(), deploymentId);

        // The list of maps is serialised with the adapter-aware gson and then wrapped by the data
        // type's payload builder.
        String payload = DataType.PREDICTION_STATS.buildPayload(gson.toJson(predictionsStats));
        logger.info("Posting " + predictionsStats.size() + " prediction stats: payload size: " + payload.length() + " bytes");
        // Debug output shows at most the first 100 characters of the payload.
        logger.debug("payload: [" + payload.substring(0, Math.min(payload.length(), 100)) + " ...]");
        long startTime = System.nanoTime();
        post(url, payload, deploymentId, 0, 0, recordIdSet);
        long endTime = System.nanoTime();
        // The nanosecond difference divided by 1,000,000 gives whole milliseconds, truncated:
        // 2,499,999 ns logs as 2 msec.
        long timeElapsedMsec = (endTime - startTime) / 1_000_000;
        logger.info("Finished Posting " + predictionsStats.size() + "prediction stats: payload size: " + payload.length() + " bytes, time: " + timeElapsedMsec + " msec");
    }

    /**
     * Get the  record in the format expected by DR
     *
     * @param modelId          model id
     * @param timestamp        Timestamp of current batch
     * @param predictionStats prediction stats
     * @return prediction stats
     */
    private Map<String, Object> getPredictionStatsRecord(String modelId,
                                            String timestamp,
                                            PredictionStats predictionStats,
                                            PredictionStatsValidator validator) {

        // Timestamp and model id are always set. Features, predictions and segments are added only
        // when the validator reports them present, and class names only when they are non-null and
        // non-empty. An absent section therefore has no key in the map at all.
        Map<String, Object> dataRecord = new HashMap<>();
        dataRecord.put(PREDICTIONS_STATS_TIMESTAMP, timestamp);
        dataRecord.put(PREDICTIONS_STATS_MODEL_ID, modelId);
        if (validator.featuresPresent()) {
            dataRecord.put(PREDICTIONS_STATS_KEY_FEATURES, predictionStats.getFeatureStatistics());
        }
        if (validator.predictionsPresent()) {
            dataRecord.put(PREDICTIONS_STATS_KEY_PREDICTIONS,predictionStats.getPredictionStatistics());
        }
        if (validator.segmentsPresent()) {
            dataRecord.put(PREDICTIONS_STATS_KEY_SEGMENTS, predictionStats.getSegmentStatistics());
        }
        if (predictionStats.getClassNames() != null && !predictionStats.getClassNames().isEmpty()) {
            dataRecord.put(PREDICTIONS_STATS_KEY_CLASS_NAMES, predictionStats.getClassNames());
        }
        return dataRecord;
    }
}
