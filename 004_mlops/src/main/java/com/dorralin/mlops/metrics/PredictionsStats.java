/*
 * A metric of predictions with optional class names and association ids, tagged TARGET_DRIFT. Its
 * JSON form, written by PredictionsStatsCustomSerializer, nests predictions inside a one-element
 * results array.
 */
package com.dorralin.mlops.metrics;

import com.dorralin.mlops.common.enums.DataType;

import java.util.List;

public class PredictionsStats extends Metric {

    private List<?> predictions;
    private List<String> classNames;
    private List<String> associationIds;

    public PredictionsStats( String modelId, List<?> predictions, List<String> classNames, List<String> associationIds) {
        // The timestamp is left null; the five-argument form lets a caller set it.
        this(modelId, predictions, classNames, associationIds, null);

    }

    public PredictionsStats( String modelId, List<?> predictions, List<String> classNames, List<String> associationIds, String timestamp) {
        super(modelId, DataType.TARGET_DRIFT, timestamp);
        this.predictions = predictions;
        this.classNames = classNames;
        this.associationIds = associationIds;
    }

    public List<?> getPredictions() {
        return predictions;
    }

    public List<String> getClassNames() {
        return classNames;
    }

    public List<?> getAssociationIds() {
        return associationIds;
    }
}
