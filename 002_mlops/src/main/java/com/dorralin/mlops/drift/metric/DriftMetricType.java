package com.dorralin.mlops.drift.metric;

/**
 * Drift measures a DriftReport can be computed with. CUSTOM marks a report scored by a caller's
 * function; MetricFactory has no metric for it.
 */
public enum DriftMetricType {
    PSI("PSI"),
    KL_DIVERGENCE("KL Divergence"),
    HELLINGER("Hellinger"),
    JS_DIVERGENCE("JS Divergence"),
    DISSIMILARITY("Dissimilarity"),
    CUSTOM("Custom");

    private final String name;

    DriftMetricType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
