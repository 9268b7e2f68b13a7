package com.dorralin.mlops.drift.metric;

/**
 * Base of the drift metrics: score checks that both histograms have one length and hands the
 * distribution to the subclass's scoreLogic. Also holds the array helpers the metrics use.
 */
public abstract class BaseMetric implements DriftMetric {
    private final DriftMetricType metricType;

    protected BaseMetric(DriftMetricType metricType) {
        this.metricType = metricType;
    }

    @Override
    public DriftMetricType getMetricType() {
        return metricType;
    }

    @Override
    public double score(FeatureDistribution featureDistribution) {
        if (featureDistribution.refHistogram.length != featureDistribution.comHistogram.length) {
            throw new IllegalArgumentException("Histograms of feature '" + featureDistribution.featureName
                    + "' differ in length: " + featureDistribution.refHistogram.length + " and "
                    + featureDistribution.comHistogram.length);
        }
        return scoreLogic(featureDistribution);
    }

    protected abstract double scoreLogic(FeatureDistribution featureDistribution);

    protected static double sum(double[] values) {
        double result = 0.0;
        for (double value : values) {
            result += value;
        }
        return result;
    }

    /**
     * Divides each value by the total, so the result sums to 1.
     */
    protected static double[] normalize(double[] values) {
        return scale(values, 1.0 / sum(values));
    }

    protected static double[] sumElementwise(double[] left, double[] right) {
        double[] result = new double[left.length];
        for (int i = 0; i < left.length; i++) {
            result[i] = left[i] + right[i];
        }
        return result;
    }

    protected static double[] scale(double[] values, double factor) {
        double[] result = new double[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = values[i] * factor;
        }
        return result;
    }
}
