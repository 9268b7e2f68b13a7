/*
 * Exposes the process-wide reporting counters read-only. Each getter asks
 * MLOpsStatsInternal.getInstance() at call time, so the values follow resets made by
 * MLOps.shutdown() without this object being rebuilt.
 */
package com.dorralin.mlops;

public class MLOpsStats {

  private static MLOpsStats singleton = new MLOpsStats();

  private MLOpsStats() {}

  public static MLOpsStats getInstance() {
    return singleton;
  }

  public long getTotalDeploymentStats() {
    return MLOpsStatsInternal.getInstance().getTotalDeploymentStats();
  }

  public long getTotalClassificationPredictions() {
    return MLOpsStatsInternal.getInstance().getTotalClassificationPredictions();
  }

  public long getTotalRegressionPredictions() {
    return MLOpsStatsInternal.getInstance().getTotalRegressionPredictions();
  }

  public long getTotalBufferDrops() {
    return MLOpsStatsInternal.getInstance().getTotalBufferDrops();
  }

  public long getTotalSpoolDrops() {
    return MLOpsStatsInternal.getInstance().getTotalSpoolDrops();
  }

  public long getStartTime() {
    return MLOpsStatsInternal.getInstance().getStartTime();
  }

  @Override
  public String toString() {
    // Returns the JSON of the internal counters, which also includes the spooled-record count that
    // has no getter here.
    return MLOpsStatsInternal.getInstance().toString();
  }
}
