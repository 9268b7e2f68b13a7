/*
 * The regression variant: each record parses to a PredictionsStatsScRegression with one numeric
 * prediction. Each timestamp block in the predictions JSON is therefore a plain list of numbers,
 * for example {"timestamp": t1, "predictions": [1.5, 2.0]}. It adds no keys beside "results". Its
 * only state is the record parsed last, which processSingleRecord replaces on each call and
 * cleanup drops after a batch.
 */
package com.dorralin.mlops.agent.aggregator;

import com.dorralin.mlops.agent.client.AgentHttpClient;
import com.dorralin.mlops.agent.exceptions.DRAgentException;
import com.dorralin.mlops.common.enums.DataType;
import com.dorralin.mlops.common.records.Record;
import com.dorralin.mlops.metrics.Metric;
import com.dorralin.mlops.metrics.PredictionsStatsScRegression;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PredictionStatsScRegressionAggregator extends PredictionStatsScAggregatorBase<Double> {
    private static final Logger logger = LoggerFactory.getLogger(PredictionStatsScRegressionAggregator.class);

    private PredictionsStatsScRegression predictionsStatsScRegression;

    public PredictionStatsScRegressionAggregator(long maxAggregatedRecords, Duration recordsPendingTimeout,
                                        AgentHttpClient agentHttpClient) throws DRAgentException {
        super(maxAggregatedRecords, recordsPendingTimeout, agentHttpClient, DataType.PREDICTIONS_STATS_SC_REGRESSION);
    }

    @Override
    void processSingleRecord(Record record) {
        // Replaces the previous record, so the getters below see the record parsed most recently.
        predictionsStatsScRegression = Metric.fromJson(new String(record.getData()), PredictionsStatsScRegression.class);
    }

    @Override
    String getMetricTimestamp() {
        return predictionsStatsScRegression.getTimestamp();
    }

    @Override
    String getModelId() {
        return predictionsStatsScRegression.getModelId();
    }


    @Override
    Double getPredictionElement() {
        return predictionsStatsScRegression.getPrediction();
    }

    @Override
    Map<String, ?> getFeatureData() {
        return predictionsStatsScRegression.getFeatureData();
    }

    @Override
    void updateAggregatedPredictionResults(Map<String, List<Object>> aggregatedPredictionsResults) {
        // nothing to do
    }

    @Override
    void cleanup() {
        // Drops the parsed record once the batch has been sent.
        predictionsStatsScRegression = null;
    }
}
