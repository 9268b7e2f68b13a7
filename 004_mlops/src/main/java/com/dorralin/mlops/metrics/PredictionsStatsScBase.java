/*
 * Shared base for single-sample prediction metrics. It holds one map from feature name to value,
 * and the subclasses add the prediction and fix the data type.
 */
package com.dorralin.mlops.metrics;

import com.dorralin.mlops.common.enums.DataType;

import java.util.Map;

public abstract class PredictionsStatsScBase extends Metric {
    private Map<String, ?> featureData; // feature name -> feature value
    private Map<String, Double> predictions; // label (i.e.: "Malignant") name -> probability

    /**
     * Package-private so that deserializers in this package can restore a stored timestamp; the
     * public form passes null.
     */
    PredictionsStatsScBase(String modelId, DataType dataType, Map<String, ?> featureData, String timestamp) {
        super(modelId, dataType, timestamp);
        this.featureData = featureData;
    }

    public PredictionsStatsScBase(String modelId, DataType dataType, Map<String, ?> featureData) {
        this(modelId, dataType, featureData, null);
    }

    public Map<String, ?> getFeatureData() {
        return featureData;
    }
}
