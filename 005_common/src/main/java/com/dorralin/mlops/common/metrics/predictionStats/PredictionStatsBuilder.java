/*
 * Collects the values for a PredictionStats through chained setters, each of which returns this.
 * build passes the builder itself to the PredictionStats constructor, which reads the values back
 * through the getters.
 */
package com.dorralin.mlops.common.metrics.predictionStats;

import java.util.List;

/**
 * Builder object for constructing PredictionStats
 */
public class PredictionStatsBuilder {
    private List<String> classNames;
    private FeatureStatistics features;
    private PredictionStatistics predictions;
    private SegmentStatistics segments;
    /**
     * Ids and timestamp are stored as given and nothing here checks them, so any left unset reach
     * the Metric constructor as null.
     */
    private String timestamp;
    private String modelId;
    private String deploymentId;
    private String batchId;

    public PredictionStatsBuilder setDeploymentId(String deploymentId) {
        this.deploymentId = deploymentId;
        return this;
    }

    public PredictionStatsBuilder setModelId(String modelId) {
        this.modelId = modelId;
        return this;
    }

    public PredictionStatsBuilder setTimestamp(String timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public PredictionStatsBuilder setClassNames(List<String> classNames) {
        this.classNames = classNames;
        return this;
    }

    public PredictionStatsBuilder setFeatures(FeatureStatistics features) {
        this.features = features;
        return this;
    }

    public PredictionStatsBuilder setSegments(SegmentStatistics segments) {
        this.segments = segments;
        return this;
    }

    public PredictionStatsBuilder setPredictions(PredictionStatistics predictions) {
        this.predictions = predictions;
        return this;
    }

    public PredictionStatsBuilder setBatchId(String batchId) {
        this.batchId = batchId;
        return this;
    }

    /**
     * Each call makes a new PredictionStats from the current values, so one builder can be changed
     * and built again. Built objects hold the same list and statistics references as the builder.
     */
    public PredictionStats build() {
        return new PredictionStats(this);
    }

    public List<String> getClassNames() { return classNames; }

    public String getTimestamp() { return timestamp; }

    public String getModelId() {return modelId; }

    public String getDeploymentId() { return deploymentId; }

    public PredictionStatistics getPredictions() { return predictions; }

    public FeatureStatistics getFeatures() { return features; }

    public SegmentStatistics getSegments() { return segments; }

    public String getBatchId() { return batchId; }

    /**
     * Always 0, so every built PredictionStats passes an estimate size of 0 to Metric.
     */
    public long getEstimateSize() { return 0; }

}
