/*
 * Groups the string keys used as serialized field names into nested classes, one class per kind of
 * stats record.
 */
package com.dorralin.mlops.metrics;

/**
 * Keys are reached through the nested class name, such as
 * SerializationConstants.MetricStatsConstants.MODEL_ID_FIELD_NAME.
 */
public final class SerializationConstants {

    public final static class MetricStatsConstants {
        public static final String TIMESTAMP_FIELD_NAME = "timestamp";
        public static final String MODEL_ID_FIELD_NAME = "modelId";

    }

    public final static class DeploymentStatsConstants {
        public static final String NUM_PREDICTIONS_FIELD_NAME = "numPredictions";
        public static final String EXECUTION_TIME_FIELD_NAME = "executionTime";
    }

    public final static class PredictionsStatsConstants {
        public static final String PREDICTIONS_FIELD_NAME = "predictions";
        public static final String CLASS_NAMES_FIELD_NAME = "classNames";
        public static final String RESULTS_FIELD_NAME = "results";
        public static final String ASSOCIATION_IDS_FIELD_NAME = "associationIds";
    }

    public final static class PredictionsStatsScConstants {
        //Single result JSON fields
        public static final String FEATURE_FIELD_NAME = "featureData";
        /**
         * The key is the singular "prediction", while PredictionsStatsConstants uses the plural
         * "predictions", so a payload must use the constant from its own class.
         */
        public static final String PREDICTIONS_FIELD_NAME = "prediction";
    }


}
