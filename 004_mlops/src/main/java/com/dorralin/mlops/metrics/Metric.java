package com.dorralin.mlops.metrics;

import com.dorralin.mlops.common.enums.DataType;
import com.dorralin.mlops.common.util.DateUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * dataType is transient, so Gson never writes it. Each subclass fixes it through the constructor.
 */
public class Metric {
    private String timestamp;
    private String modelId;
    private transient DataType dataType;

    protected Metric(String modelId, DataType dataType) {
       this(modelId, dataType, null);
    }

    /**
     * A null timestamp means now, from DateUtil.currentDate(). A non-null timestamp is kept as
     * given.
     */
    protected Metric(String modelId, DataType dataType, String timestamp) {
        if (timestamp != null){
            this.timestamp = timestamp;
        } else {
            this.timestamp = DateUtil.currentDate();
        }
        this.modelId = modelId;
        this.dataType = dataType;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getModelId() {
        return modelId;
    }

    public Metric setModelId(String modelId) {
        this.modelId = modelId;
        return this;
    }

    public DataType getDataType() { return dataType; }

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
