/*
 * A single-sample regression metric holding one row's feature values and a single numeric
 * prediction, tagged PREDICTIONS_STATS_SC_REGRESSION.
 */
package com.dorralin.mlops.metrics;

import com.dorralin.mlops.common.enums.DataType;

import java.util.Map;

public class PredictionsStatsScRegression extends PredictionsStatsScBase {
    private double prediction;

    public PredictionsStatsScRegression(String modelId, Map<String, ?> featureData,
                                        double prediction, String timestamp) {
        super(modelId, DataType.PREDICTIONS_STATS_SC_REGRESSION, featureData, timestamp);
        this.prediction = prediction;
    }

    /**
     * The Double argument is unboxed when this constructor delegates, so a null prediction throws
     * NullPointerException. The timestamp is left null.
     */
    public PredictionsStatsScRegression(String modelId, Map<String, ?> featureData, Double prediction) {
        this(modelId, featureData, prediction, null);
    }

    public double getPrediction() {
        return prediction;
    }
}
