/*
 * Common base for metrics: it holds a timestamp, model, batch and deployment ids, a data type and
 * a size estimate, and serializes itself through Gson. Gson writes only timestamp, modelId and
 * batchId from this class, since the other fields are transient. fromJson deserializes into any
 * subclass and then calls that subclass's convertDoubleToInt hook, so each subclass can undo Gson
 * reading untyped numbers as Double.
 */
package com.dorralin.mlops.common.metrics;

import com.dorralin.mlops.common.enums.DataType;
import com.dorralin.mlops.common.util.DateUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public abstract class Metric {
    private String timestamp;
    private String modelId;
    private String batchId;
    /**
     * Transient fields are neither written by toJson nor read by fromJson.
     */
    private transient String deploymentId;
    private transient DataType dataType;
    protected transient long estimateSize; // estimate size for the metric


    protected Metric(String deploymentId, String modelId, DataType dataType, long estimateSize) {
        this(deploymentId, modelId, dataType, null, estimateSize);
    }

    protected Metric(String deploymentId, String modelId, DataType dataType, String timestamp, long estimateSize)
    {
        // A null timestamp falls back to the current date from DateUtil. The constructors without
        // a timestamp parameter always pass null.
        if(timestamp != null) {
            this.timestamp = timestamp;
        } else {
            this.timestamp = DateUtil.currentDate();
        }
        this.deploymentId = deploymentId;
        this.modelId = modelId;
        this.estimateSize = estimateSize;
        this.dataType = dataType;
    }

    protected Metric(String deploymentId, String modelId, DataType dataType, long estimateSize, String batchId)
    {
        // Delegates first so the timestamp defaults as above, then sets the batch id.
        this(deploymentId, modelId, dataType, estimateSize);
        this.batchId = batchId;
    }

    protected Metric(String deploymentId, String modelId, DataType dataType, String timestamp, long estimateSize, String batchId)
    {
        this(deploymentId, modelId, dataType, timestamp, estimateSize);
        this.batchId = batchId;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getDeploymentId() { return deploymentId; }

    public String getModelId() {
        return modelId;
    }

    public String getBatchId() { return batchId; }

    /**
     * Setters return this so calls can be chained.
     */
    public Metric setDeploymentId(String deploymentId) {
        this.deploymentId = deploymentId;
        return this;
    }

    public Metric setModelId(String modelId) {
        this.modelId = modelId;
        return this;
    }

    public Metric setBatchId(String batchId) {
        this.batchId = batchId;
        return this;
    }

    public DataType getDataType() {
        return dataType;
    }

    @Override
    public String toString() {
        return String.format("type: %s modelId: %s deploymentId: %s", dataType, modelId, deploymentId);
    }

    public static <T> T fromJson(Gson gson, String json, Class<T> type) throws JsonSyntaxException {
        // Gson reads untyped numbers as Double, and convertDoubleToInt lets the subclass turn them
        // back. The cast means type must be a Metric subclass.
        T metric = gson.fromJson(json, type);
        ((Metric)metric).convertDoubleToInt();
        return metric;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    public byte[] toByteArr() {
        String jsonStr = toJson();
        // getBytes uses the platform default charset.
        return jsonStr.getBytes();
    }

    public long getEstimateSize() {
        return this.estimateSize;
    }

    public abstract void convertDoubleToInt();

}
