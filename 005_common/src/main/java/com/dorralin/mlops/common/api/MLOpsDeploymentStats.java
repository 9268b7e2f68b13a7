/*
 * Carries the statistics for one round of predictions: deployment and model IDs, a batch ID, the
 * number of predictions, the time taken in milliseconds, and flags for user and system errors.
 * Each setter stores one field and returns the same object so calls can be chained, and the
 * getters return the stored values unchecked. Until set, the number fields read as 0, the flags as
 * false and the String fields as null.
 */
package com.dorralin.mlops.common.api;

public class MLOpsDeploymentStats {
    private String deploymentId;
    private String modelId;
    private long numPredictions;
    private double predictionTimeMs;
    private boolean userError;
    private boolean systemError;
    private String batchId;

    public MLOpsDeploymentStats setDeploymentId(String deploymentId) {
        this.deploymentId = deploymentId;
        return this;
    }

    public MLOpsDeploymentStats setModelId(String modelId) {
        this.modelId = modelId;
        return this;
    }

    public MLOpsDeploymentStats setNumPredictions(long numPredictions) {
        this.numPredictions = numPredictions;
        return this;
    }

    public MLOpsDeploymentStats setPredictionTimeMs(double predictionTimeMs) {
        this.predictionTimeMs = predictionTimeMs;
        return this;
    }

    public MLOpsDeploymentStats setUserError(boolean userError) {
        this.userError = userError;
        return this;
    }

    public MLOpsDeploymentStats setSystemError(boolean systemError) {
        this.systemError = systemError;
        return this;
    }

    public MLOpsDeploymentStats setBatchId(String batchId) {
        this.batchId = batchId;
        return this;
    }

    public String getDeploymentId() {
        return deploymentId;
    }

    public String getModelId() {
        return modelId;
    }

    public long getNumPredictions() {
        return numPredictions;
    }

    public double getPredictionTimeMs() {
        return predictionTimeMs;
    }

    public boolean getUserError() {
        return userError;
    }

    public boolean getSystemError() {
        return systemError;
    }

    public String getBatchId() {
        return batchId;
    }

}
