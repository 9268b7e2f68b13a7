/*
 * Adds two tracking flags, both false by default, that reportPredictions copies into every
 * MLOpsPredictionsData; skipping drift tracking also stops the driver-side deployment-stats
 * report.
 */
package com.dorralin.mlops_spark_utils;

public class MLOpsSparkPredictionsData extends MLOpsSparkPredictionsDataBase<MLOpsSparkPredictionsData> {

    private boolean skipDriftTracking;
    private boolean skipAccuracyTracking;

    public boolean getSkipDriftTracking() {
        return skipDriftTracking;
    }

    public MLOpsSparkPredictionsData setSkipDriftTracking(boolean skipDriftTracking) {
        this.skipDriftTracking = skipDriftTracking;
        return this;
    }

    public boolean getSkipAccuracyTracking() {
        return skipAccuracyTracking;
    }

    public MLOpsSparkPredictionsData setSkipAccuracyTracking(boolean skipAccuracyTracking) {
        this.skipAccuracyTracking = skipAccuracyTracking;
        return this;
    }
}
