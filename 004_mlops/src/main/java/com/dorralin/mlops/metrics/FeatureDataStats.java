/*
 * A FEATURE_DATA metric that carries feature columns, with each feature name mapped to its list of
 * values; its JSON form is that bare map.
 */
package com.dorralin.mlops.metrics;

import com.dorralin.mlops.common.enums.DataType;

import java.util.List;
import java.util.Map;

public class FeatureDataStats extends Metric {

    private Map<String, List<Object>> featureData;

    public FeatureDataStats(String modelId, Map<String, List<Object>> featureData) {
        super(modelId, DataType.FEATURE_DATA);
        this.featureData = featureData;
    }

    public Map<String, List<Object>> getFeatureData() {
        return featureData;
    }
}
