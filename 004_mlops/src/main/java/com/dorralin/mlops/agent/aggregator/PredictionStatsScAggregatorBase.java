/*
 * Uploads one deployment's buffered prediction records as three posts. The first is a CSV of
 * feature values sent through postAndAssociate, the second a TARGET_DRIFT JSON of predictions
 * grouped by timestamp, and the third a DEPLOYMENT_STATS entry with model id, record count and
 * time span. Subclasses parse each record in processSingleRecord and expose its parts through the
 * abstract getters, which this class reads right after each parse. The batch result lives in
 * instance fields between the build and send steps, so calls to aggregateAndSend on one instance
 * must not overlap.
 */
package com.dorralin.mlops.agent.aggregator;

import com.dorralin.mlops.agent.client.AgentHttpClient;
import com.dorralin.mlops.agent.exceptions.DRAgentException;
import com.dorralin.mlops.common.enums.DataType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.records.Record;
import com.dorralin.mlops.common.util.DateUtil;
import com.dorralin.mlops.metrics.DeploymentStats;
import com.google.gson.Gson;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.text.ParseException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class PredictionStatsScAggregatorBase<PredictionElement> extends Aggregator {
    private static final Logger logger = LoggerFactory.getLogger(PredictionStatsScAggregatorBase.class);

    /**
     * These per-batch results are reset at the start of each prepareSamplesAndPrediction and read
     * by the send methods.
     */
    File csvFile;
    Map<String, List<Object>> aggregatedPredictionsResults;
    Date firstRecordTimestamp = null;
    Date lastRecordTimestamp = null;
    String modelId = null;

    PredictionStatsScAggregatorBase(long maxAggregatedRecords, Duration recordsPendingTimeout,
                                        AgentHttpClient agentHttpClient, DataType dataType) throws DRAgentException {
        super(maxAggregatedRecords, recordsPendingTimeout, agentHttpClient, dataType);
    }

    @Override
    void aggregateAndSend(DeploymentAccumRecords deploymentAccumRecords) throws DRCommonException {
        // Sending reads the fields the first step fills, so the order is fixed; cleanup is reached
        // only if neither step throws.
        prepareSamplesAndPrediction(deploymentAccumRecords);
        sendAggregatedData(deploymentAccumRecords);
        cleanup();
    }

    private void prepareSamplesAndPrediction(DeploymentAccumRecords deploymentAccumRecords) throws DRAgentException {
        csvFile = createNewDatasetCsvFile();
        aggregatedPredictionsResults = new HashMap<>();
        firstRecordTimestamp = null;
        lastRecordTimestamp = null;
        modelId = null;

        String[] featureNames = null;
        String cachedTimestamp = null;
        List<PredictionElement> predictionsForGivenTimestamp = new LinkedList<>();
        List<Object> predictionResults = new LinkedList<>();

        try (FileWriter csvWriter = new FileWriter(csvFile, true)) {
            CSVWriter writer = new CSVWriter(csvWriter, CSVWriter.DEFAULT_SEPARATOR, CSVWriter.DEFAULT_QUOTE_CHARACTER, CSVWriter.DEFAULT_ESCAPE_CHARACTER, "\n");

            Iterator<Record> iterator = deploymentAccumRecords.records.iterator();
            while (iterator.hasNext()) {
                Record record = iterator.next();

                // This call must come first, because the getters below read the record it just
                // parsed.
                processSingleRecord(record);

                PredictionElement scPrediction = getPredictionElement();
                Map<String, ?> scFeatureData = getFeatureData();
                String metricTimestamp = getMetricTimestamp();

                // The first record fixes the model id, the start time and the current timestamp
                // group; any later record with a different model id fails the whole batch with
                // DRAgentException.
                if (firstRecordTimestamp == null){
                    modelId = getModelId();
                    firstRecordTimestamp = DateUtil.parseDate(metricTimestamp);
                    cachedTimestamp = metricTimestamp;
                } else {
                    if (!modelId.equals(getModelId())) {
                        throw new DRAgentException(String.format("Unexpected different model ID for same deployment! deploymentId: %s, ondeModelId: %s, anotherModelId: %s",
                                deploymentAccumRecords.deploymentId, modelId, getModelId()));
                    }
                }
                // The last record's timestamp ends the span used for the statistics post; for a
                // single-record batch both ends come from the same record, giving a span of 0.
                if (!iterator.hasNext()) {
                    lastRecordTimestamp = DateUtil.parseDate(metricTimestamp);
                }

                // Groups consecutive records by the exact timestamp string. Timestamps t1, t1, t2
                // give blocks [t1: p1, p2] and [t2: p3], while t1, t2, t1 give three blocks, since
                // only a change from the previous record starts a new one.
                if (!cachedTimestamp.equals(metricTimestamp)){
                    addPredictionsBlock(cachedTimestamp, predictionsForGivenTimestamp, predictionResults);

                    cachedTimestamp = metricTimestamp;
                    predictionsForGivenTimestamp = new LinkedList<>();
                }
                predictionsForGivenTimestamp.add(scPrediction);

                // The header comes from the first record's feature keys and fixes the column
                // order; later rows follow it, writing "null" for a missing key and dropping keys
                // the first record lacked.
                if (featureNames == null){
                    featureNames = writeDatasetHeader(scFeatureData, writer);
                }
                writeDatasetRow(scFeatureData, featureNames, writer);
            }
            writer.flush();

            // The loop only emits a block when the timestamp changes, so the final group is added
            // here.
            if (!predictionsForGivenTimestamp.isEmpty()){
                addPredictionsBlock(cachedTimestamp, predictionsForGivenTimestamp, predictionResults);
            }
            aggregatedPredictionsResults.put("results", predictionResults);
            // Lets the subclass add its own keys beside "results", such as classNames.
            updateAggregatedPredictionResults(aggregatedPredictionsResults);
        } catch (IOException | ParseException e) {
            throw new DRAgentException(e.getMessage());
        }
    }

    /**
     * Each block becomes {"timestamp": ..., "predictions": [...]} in the JSON; the list is stored,
     * not copied, so the caller must start a new list for the next group, as the loop does.
     */
    private void addPredictionsBlock(String timestamp, List<PredictionElement> predictionsForGivenTimestamp, List<Object> predictionResults) {
        HashMap<String, Object> predictionResultsBlock = new HashMap<>();
        predictionResultsBlock.put("timestamp", timestamp);
        predictionResultsBlock.put("predictions", predictionsForGivenTimestamp);
        predictionResults.add(predictionResultsBlock);
    }

    private File createNewDatasetCsvFile() throws DRAgentException {
        File csvFile;
        try {
            csvFile = Files.createTempFile(".tmpFeatureData", ".csv").toFile();
            csvFile.deleteOnExit();
        } catch (IOException e) {
            throw new DRAgentException(String.format("Failed while writing csv file with feature data - %s", e.getMessage()));
        }
        return csvFile;
    }

    private String[] writeDatasetHeader(Map<String, ?> featureData, CSVWriter writer) {
        Set<String> featureNamesSet = featureData.keySet();
        String[] featureNames = featureNamesSet.toArray(new String[featureNamesSet.size()]);
        writer.writeNext(featureNames);
        return featureNames;
    }

    private void writeDatasetRow(Map<String, ?> featureData, String[] featureNames, CSVWriter writer) {
        ArrayList<String> predictionsValues = new ArrayList<>();
        for (String feature : featureNames) {
            predictionsValues.add(String.valueOf(featureData.get(feature)));
        }
        writer.writeNext(predictionsValues.toArray(new String[0]));
    }

    private void sendAggregatedData(DeploymentAccumRecords deploymentAccumRecords) throws DRCommonException {
        try {
            postAndAssociate(csvFile, deploymentAccumRecords.deploymentId);
        } finally {
            // Deletes the CSV whether or not the upload threw; if it threw, the two JSON posts
            // below are not made.
            csvFile.delete();
        }
        sendAggregatedPredictions(deploymentAccumRecords.deploymentId);
        sendDeploymentStatistics(deploymentAccumRecords);
    }

    private void sendAggregatedPredictions(String deploymentId) throws DRCommonException {
        String dataJsonContent = new Gson().toJson(aggregatedPredictionsResults);
        String url = DataType.TARGET_DRIFT.buildUrl(AggregatorConfig.getMlocURL(), deploymentId);
        String payload = DataType.TARGET_DRIFT.buildPayload(dataJsonContent);

        post(url, payload);
    }

    private void sendDeploymentStatistics(DeploymentAccumRecords deploymentAccumRecords) throws DRCommonException {
        // This is the span between the first and last record timestamps, for example 10:00:00 to
        // 10:00:05 gives 5000 ms; it follows record order, not the earliest and latest times.
        long processTimeMs = lastRecordTimestamp.getTime() - firstRecordTimestamp.getTime();

        DeploymentStats deploymentStats = new DeploymentStats(modelId, deploymentAccumRecords.records.size(), processTimeMs);
        String deploymentId = deploymentAccumRecords.deploymentId;
        String url = DataType.DEPLOYMENT_STATS.buildUrl(AggregatorConfig.getMlocURL(), deploymentId);
        String payload = DataType.DEPLOYMENT_STATS.buildPayload("[" + deploymentStats.toJson() + "]");

        post(url, payload);
    }


    abstract void processSingleRecord(Record record);

    abstract String getMetricTimestamp();

    abstract String getModelId();

    abstract PredictionElement getPredictionElement();
    abstract Map<String, ?> getFeatureData();
    abstract void updateAggregatedPredictionResults(Map<String, List<Object>> aggregatedPredictionsResults);

    abstract void cleanup();
}
