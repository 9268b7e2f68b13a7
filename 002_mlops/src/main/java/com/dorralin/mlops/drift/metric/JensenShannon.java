/*
 * Scores Jensen-Shannon divergence by averaging two Kullback-Leibler scores, each comparing one
 * normalized histogram against a mix m built from both.
 */
package com.dorralin.mlops.drift.metric;

class JensenShannon extends BaseMetric {
    /**
     * One KL instance is reused for both halves of every score.
     */
    private KullbackLeiblerDivergence metric;

    protected JensenShannon() {
        super(DriftMetricType.JS_DIVERGENCE);
        metric = new KullbackLeiblerDivergence();
    }

    @Override
    protected double scoreLogic(FeatureDistribution distribution) {
        double totalExpected = sum(distribution.refHistogram);
        double totalActual = sum(distribution.comHistogram);
        if(totalExpected == 0 || totalActual == 0) {
            return 0;
        }

        double[] p = normalize(distribution.refHistogram);
        double[] q = normalize(distribution.comHistogram);

        double[] m = scale(sumElementwise(p, q), 0.5);

        // Each KL call gets m as its reference histogram and p or q as the compared one, so the
        // compared side weights its sum.
        return 0.5 * (metric.score(create(distribution, m, p)) + metric.score(create(distribution, m, q)));
    }

    /**
     * Copies name, type, bins and sample sizes so only the two histograms differ from the input.
     */
    private FeatureDistribution create(FeatureDistribution distribution, double[] expected, double[] actual) {
        return new FeatureDistribution(distribution.featureName, distribution.featureType, distribution.binValues,
                expected, distribution.expectedSampleSize, actual, distribution.actualSampleSize);
    }
}
