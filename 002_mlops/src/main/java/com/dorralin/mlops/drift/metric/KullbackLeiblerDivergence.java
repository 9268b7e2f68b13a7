/*
 * Computes Kullback-Leibler divergence of the compared histogram from the reference, summing
 * actual proportion times the log of actual over expected across bins.
 */
package com.dorralin.mlops.drift.metric;

class KullbackLeiblerDivergence extends BaseMetric implements DriftMetric {
    KullbackLeiblerDivergence() {
        super(DriftMetricType.KL_DIVERGENCE);
    }

    @Override
    public double scoreLogic(FeatureDistribution distribution) {
        double totalExpected = sum(distribution.refHistogram);
        double totalActual = sum(distribution.comHistogram);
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

            // When exactly one side of a bin is zero, one is added to that bin's count and to its
            // side's total, keeping the ratio and log finite: expected 0, actual 3, totals 10 and
            // 10 give 1/11 and 4/11, contributing (4/11)·ln 4 ≈ 0.504.
            double correction = expectedVal != 0 && actualVal != 0 ? 0.0 : 1.0;

            double expectedPct = (expectedVal + correction)/ (totalExpected + correction);
            double actualPct = (actualVal + correction) / (totalActual + correction);

            double kl = actualPct * Math.log(actualPct / expectedPct);
            d += kl;
        }
        return d;
    }
}
