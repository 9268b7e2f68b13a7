/*
 * Scores drift as the Hellinger distance between the two histograms after turning each into
 * proportions of its own total, giving 0 for identical shapes and 1 for fully disjoint ones.
 */
package com.dorralin.mlops.drift.metric;

class Hellinger extends BaseMetric {
    protected Hellinger() {
        super(DriftMetricType.HELLINGER);
    }

    @Override
    protected double scoreLogic(FeatureDistribution distribution) {
        double totalExpected = sum(distribution.refHistogram);
        double totalActual = sum(distribution.comHistogram);
        // An empty histogram on either side yields 0 rather than dividing by zero.
        if(totalExpected == 0 || totalActual == 0) {
            return 0;
        }
        double d = 0.0;
        for(int i = 0; i < distribution.refHistogram.length; i++) {
            double expectedVal = distribution.refHistogram[i];
            double actualVal = distribution.comHistogram[i];
            if(expectedVal == 0 && actualVal == 0) {
                continue;
            }

            double expectedPct = expectedVal / totalExpected;
            double actualPct = actualVal / totalActual;
            double he = Math.pow(Math.sqrt(expectedPct) - Math.sqrt(actualPct), 2);
            d += he;
        }
        // Dividing by the square root of 2 caps the result at 1: for proportions (1,0) and (0,1)
        // the sum is 2, and sqrt(2)/sqrt(2) is 1.
        d = Math.sqrt(d) / Math.sqrt(2);
        return d;
    }
}
