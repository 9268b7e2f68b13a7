package com.dorralin.mlops.common.metrics.predictionStats;

/**
 * Statistics that can check themselves before they are posted.
 */
public interface StatisticsValidator {

    /**
     * @return the first validation error found, or null when the statistics are valid
     */
    String isValid();
}
