package com.dorralin.mlops.metrics;

import com.dorralin.mlops.common.enums.DataType;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The older metric form, still spooled through the main version's channels and read by the agent's
 * single-sample aggregators. Timestamp, model id and data type are held by the common Metric; each
 * subclass fixes the data type through the constructor.
 */
public class Metric extends com.dorralin.mlops.common.metrics.Metric {

    protected Metric(String modelId, DataType dataType) {
       this(modelId, dataType, null);
    }

    /**
     * A null timestamp means now, from DateUtil.currentDate(). A non-null timestamp is kept as
     * given.
     */
    protected Metric(String modelId, DataType dataType, String timestamp) {
        super(null, modelId, dataType, timestamp, 0);
    }

    @Override
    public void convertDoubleToInt() {
        // DO NOTHING
    }

    @Override
    public String toString() {
        return toJson();
    }

    /**
     * gson.toJson(this) uses the runtime class, so each subclass gets its own registered adapter.
     * A class without one is written by reflection over its fields. A new Gson is built on every
     * call.
     */
    public String toJson() {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(DeploymentStats.class, new DeploymentStatsCustomSerializer())
                .registerTypeAdapter(PredictionsStats.class, new PredictionsStatsCustomSerializer())
                .registerTypeAdapter(FeatureDataStats.class, new FeatureDataStatsCustomSerializer())
                .registerTypeAdapter(PredictionsStatsScClassification.class, new PredictionsStatsScClassificationSerialize())
                .registerTypeAdapter(PredictionsStatsScRegression.class, new PredictionsStatsScRegressionSerialize())
                .create();
        return gson.toJson(this);
    }

    /**
     * Builds a new Gson per call. The result is whatever the registered deserializer for type
     * returns, which may be null.
     */
    public static <T> T fromJson(String json, Class<T> type) {
        Gson gson = new GsonBuilder().registerTypeAdapter(DeploymentStats.class,
                new DeploymentStatsCustomDeserializer()).registerTypeAdapter(PredictionsStats.class,
                new PredictionsStatsCustomDeserializer())
                .registerTypeAdapter(PredictionsStatsScClassification.class, new PredictionsStatsScClassificationDeserializer())
                .registerTypeAdapter(PredictionsStatsScRegression.class, new PredictionsStatsScRegressionDeserializer())
                .create();
        return gson.fromJson(json, type);
    }

    /**
     * Encodes with the platform default charset. Readers decode with new String(bytes), which uses
     * the same default.
     */
    public byte[] toByteArr() {
        return toJson().getBytes();
    }
}
