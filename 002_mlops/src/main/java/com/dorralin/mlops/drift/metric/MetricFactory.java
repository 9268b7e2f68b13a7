/*
 * Maps each supported DriftMetricType to a new metric instance on every call; unlisted types raise
 * UnsupportedOperationException, and a null type fails with a NullPointerException at the switch.
 */
package com.dorralin.mlops.drift.metric;

public class MetricFactory {
    public static DriftMetric getMetric(DriftMetricType type) {
        switch (type) {
            case PSI:
                return new PsiIndexDriftMetric();
            case KL_DIVERGENCE:
                return new KullbackLeiblerDivergence();
            case HELLINGER:
                return new Hellinger();
            case JS_DIVERGENCE:
                return new JensenShannon();
            case DISSIMILARITY:
                return new HistIntersection();
            default:
                throw new UnsupportedOperationException("Metric[" + type + "] is not implemented yet");
        }
    }
}
