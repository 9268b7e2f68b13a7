/*
 * Records one deployment stats report as a DEPLOYMENT_STATS metric with a fixed size estimate:
 * prediction count, execution time in milliseconds, and user and system error flags. getMapValues
 * turns it into a flat map keyed by field name, adding the batch id only when the conditions there
 * hold.
 */
package com.dorralin.mlops.common.metrics;

import com.dorralin.mlops.common.api.MLOpsDeploymentStats;
import com.dorralin.mlops.common.enums.DataType;

import java.util.HashMap;
import java.util.Map;

public class DeploymentStats extends Metric {
    private long numPredictions;
    private double executionTime;
    private boolean userError;
    private boolean systemError;

    // add a constant estimate instead of calculating one
    private static final transient long estimateSize = 20;

    /**
     * predictionTimeMs is stored unchanged in executionTime, so the value stays in milliseconds.
     */
    public DeploymentStats(
            String deploymentId,
            String modelId,
            long numPredictions,
            double predictionTimeMs,
            boolean userError,
            boolean systemError,
            String batchId) {
        super(deploymentId, modelId, DataType.DEPLOYMENT_STATS, estimateSize, batchId);
        this.numPredictions = numPredictions;
        this.executionTime = predictionTimeMs;
        this.userError = userError;
        this.systemError = systemError;
    }

    /**
     * Calls the Metric constructor without a batch id.
     */
    public DeploymentStats(
            String deploymentId,
            String modelId,
            long numPredictions,
            double predictionTimeMs,
            boolean userError,
            boolean systemError) {
        super(deploymentId, modelId, DataType.DEPLOYMENT_STATS, estimateSize);
        this.numPredictions = numPredictions;
        this.executionTime = predictionTimeMs;
        this.userError = userError;
        this.systemError = systemError;
    }

    /**
     * Copies each field from the API object and delegates to the constructor that takes a batch
     * id.
     */
    public DeploymentStats(MLOpsDeploymentStats mlOpsDeploymentStats) {
        this(
                mlOpsDeploymentStats.getDeploymentId(),
                mlOpsDeploymentStats.getModelId(),
                mlOpsDeploymentStats.getNumPredictions(),
                mlOpsDeploymentStats.getPredictionTimeMs(),
                mlOpsDeploymentStats.getUserError(),
                mlOpsDeploymentStats.getSystemError(),
                mlOpsDeploymentStats.getBatchId());
    }

    public long getNumPredictions() {
        return numPredictions;
    }

    public double getExecutionTime() {
        return executionTime;
    }

    public boolean getUserError() {
        return this.userError;
    }

    public boolean getSystemError() {
        return this.systemError;
    }

    /**
     * Timestamp and modelId come from Metric. batchId is added only when it is non-null and
     * non-empty and the flag is true; an empty batch id or a false flag leaves the key out
     * entirely.
     */
    public Map<String, Object> getMapValues(boolean isBatchIdMonitoringSupported) {
        Map<String, Object> dict = new HashMap<String, Object>();
        dict.put("numPredictions", getNumPredictions());
        dict.put("executionTime", getExecutionTime());
        dict.put("timestamp", getTimestamp());
        dict.put("modelId", getModelId());
        dict.put("userError", getUserError());
        dict.put("systemError", getSystemError());

        if (getBatchId() != null
                && !getBatchId().isEmpty()
                && isBatchIdMonitoringSupported) dict.put("batchId", getBatchId());
        return dict;
    }

    @Override
    public void convertDoubleToInt() {
        // DO NOTHING
    }
}
