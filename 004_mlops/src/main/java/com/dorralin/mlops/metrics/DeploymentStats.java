/*
 * A metric holding a count of predictions and how long they took, tagged DEPLOYMENT_STATS. The
 * package-private constructor lets the deserializer restore a stored timestamp, while the public
 * one passes null.
 */
package com.dorralin.mlops.metrics;

import com.dorralin.mlops.common.enums.DataType;

public class DeploymentStats extends Metric {

    private long numPredictions;
    /**
     * Filled from the predictionTimeMs argument and written under the JSON key executionTime.
     */
    private long executionTime;

    public DeploymentStats(String modelId, long numPredictions, long predictionTimeMs) {
       this(modelId, numPredictions, predictionTimeMs, null);
    }

    DeploymentStats(String modelId, long numPredictions, long predictionTimeMs, String timestamp) {
       super(modelId, DataType.DEPLOYMENT_STATS, timestamp);
       this.numPredictions = numPredictions;
       this.executionTime = predictionTimeMs;
    }

    public long getNumPredictions() {
        return numPredictions;
    }

    public long getExecutionTime() {
        return executionTime;
    }
}
