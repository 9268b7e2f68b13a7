/*
 * A PREDICTIONS_DATA metric that combines feature columns with predictions, class names and
 * association ids. Metric.toJson registers no adapter for this class, so Gson writes its fields by
 * reflection, including inherited ones, and Metric.fromJson likewise reads it back by reflection.
 */
package com.dorralin.mlops.metrics;

import com.dorralin.mlops.common.enums.DataType;

import java.util.List;
import java.util.Map;

public class PredictionsData extends Metric {

    private Map<String, List<Object>> features;
    private List<?> predictions;
    private List<String> classNames;
    private List<String> associationIds;

    public PredictionsData(String modelId, Map<String, List<Object>> featureData, List<?> predictions,
                           List<String> classNames, List<String> associationIds) {
        // The timestamp is left null; the six-argument form lets a caller supply one.
        this(modelId, featureData, predictions, classNames, associationIds,  null);
    }

    public PredictionsData(String modelId, Map<String, List<Object>> featureData, List<?> predictions,
                           List<String> classNames, List<String> associationIds, String timestamp) {
        super(modelId, DataType.PREDICTIONS_DATA, timestamp);
        // The maps and lists are stored by reference, so a caller that changes them afterwards
        // also changes this metric.
        this.features = featureData;
        this.predictions = predictions;
        this.classNames = classNames;
        this.associationIds = associationIds;
    }

    public Map<String, List<Object>> getFeatures() {
        return features;
    }

    public List<?> getPredictions() {
        return predictions;
    }

    public List<String> getClassNames() {
        return classNames;
    }

    public List<String> getAssociationIds() {
        return associationIds;
    }
}
