/*
 * Measures dissimilarity as one minus the overlap of the two normalized histograms, where the
 * overlap adds up the smaller proportion of each bin.
 */
package com.dorralin.mlops.drift.metric;

class HistIntersection extends BaseMetric {
    protected HistIntersection() {
        super(DriftMetricType.DISSIMILARITY);
    }

    @Override
    protected double scoreLogic(FeatureDistribution distribution) {
        double totalExpected = sum(distribution.refHistogram);
        double totalActual = sum(distribution.comHistogram);
        if(totalExpected == 0 || totalActual == 0) {
            return 0;
        }

        double d = 0.0;
        for (int i = 0; i < distribution.refHistogram.length; i++) {
            double expectedVal = distribution.refHistogram[i];
            double actualVal = distribution.comHistogram[i];
            if (expectedVal == 0 && actualVal == 0) {
                continue;
            }

            double expectedPct = expectedVal / totalExpected;
            double actualPct = actualVal / totalActual;
            d += Math.min(expectedPct, actualPct);
        }
        // Example: proportions (0.5, 0.5) and (0.8, 0.2) overlap by 0.5 + 0.2 = 0.7, so the score
        // is 0.3; identical histograms score 0.
        return 1.0 - d;
    }
}
