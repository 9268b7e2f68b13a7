/*
 * A single-sample classification metric: one row's feature values plus a map from each class label
 * to its predicted value, tagged PREDICTIONS_STATS_SC_CLASSIFICATION.
 */
package com.dorralin.mlops.metrics;

import com.dorralin.mlops.common.enums.DataType;

import java.util.Map;

public class PredictionsStatsScClassification extends PredictionsStatsScBase {

    private Map<String, Double> predictions;

    /**
     * This four-argument form keeps a deserialized timestamp; the three-argument form passes null.
     */
    public PredictionsStatsScClassification(String modelId, Map<String, ?> featureData, Map<String, Double> predictions, String timestamp) {
        super(modelId, DataType.PREDICTIONS_STATS_SC_CLASSIFICATION, featureData, timestamp);
        this.predictions = predictions;
    }

    public PredictionsStatsScClassification(String modelId, Map<String, ?> featureData, Map<String, Double> predictions) {
        this(modelId, featureData, predictions, null);
    }

    public Map<String, Double> getPredictions() {
        return predictions;
    }
}
