/*
 * The classification variant: each record parses to a PredictionsStatsScClassification whose
 * predictions map class name to probability, and the prediction element is the list of those
 * probabilities. The class-name set is taken from the batch's first record. It fixes the order of
 * every record's list and of the "classNames" key added to the predictions JSON. cleanup clears
 * the set so the next batch takes its own.
 */
package com.dorralin.mlops.agent.aggregator;

import com.dorralin.mlops.agent.client.AgentHttpClient;
import com.dorralin.mlops.agent.exceptions.DRAgentException;
import com.dorralin.mlops.common.enums.DataType;
import com.dorralin.mlops.common.records.Record;
import com.dorralin.mlops.metrics.Metric;
import com.dorralin.mlops.metrics.PredictionsStatsScClassification;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PredictionStatsScClassificationAggregator extends PredictionStatsScAggregatorBase<List<Double>> {
    private static final Logger logger = LoggerFactory.getLogger(PredictionStatsScClassificationAggregator.class);

    private PredictionsStatsScClassification predictionsStatsScClassification;
    Set<String> classNames = null;

    public PredictionStatsScClassificationAggregator(long maxAggregatedRecords, Duration recordsPendingTimeout,
                                        AgentHttpClient agentHttpClient) throws DRAgentException {
        super(maxAggregatedRecords, recordsPendingTimeout, agentHttpClient, DataType.PREDICTIONS_STATS_SC_CLASSIFICATION);
    }

    @Override
    void processSingleRecord(Record record) {
        predictionsStatsScClassification = Metric.fromJson(new String(record.getData()), PredictionsStatsScClassification.class);
        // Only the first record of a batch sets the class names; later records are read against
        // this set.
        if (classNames == null){
            classNames = predictionsStatsScClassification.getPredictions().keySet();
        }
    }

    @Override
    public String getMetricTimestamp() {
        return predictionsStatsScClassification.getTimestamp();
    }

    @Override
    public String getModelId() {
        return predictionsStatsScClassification.getModelId();
    }

    @Override
    public List<Double> getPredictionElement() {
        Map<String, Double> scPredictions = predictionsStatsScClassification.getPredictions();
        List<Double> probabilities = new ArrayList<>();
        // it is important that the probabilities follow the same order as the class names
        for (String className : classNames) {
            probabilities.add(scPredictions.get(className));
        }
        return probabilities;
    }

    @Override
    public Map<String, ?> getFeatureData() {
        return predictionsStatsScClassification.getFeatureData();
    }

    @Override
    public void updateAggregatedPredictionResults(Map<String, List<Object>> aggregatedPredictionsResults) {
        // Iterates the same set as getPredictionElement, so each name lines up with its
        // probability position.
        aggregatedPredictionsResults.put("classNames", Arrays.asList(classNames.toArray()));
    }

    @Override
    void cleanup() {
        classNames = null;
        predictionsStatsScClassification = null;
    }
}
