/*
 * Contract for drift measures: each reports its metric type and scores one feature distribution.
 */
package com.dorralin.mlops.drift.metric;

public interface DriftMetric {

    DriftMetricType getMetricType();

    double score(FeatureDistribution featureDistribution);
}
