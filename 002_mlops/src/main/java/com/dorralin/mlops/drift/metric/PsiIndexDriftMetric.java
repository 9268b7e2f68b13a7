/*
 * Computes the Population Stability Index by adding, for each bin, the difference in proportions
 * times the log of their ratio.
 */
package com.dorralin.mlops.drift.metric;

import java.util.stream.DoubleStream;

class PsiIndexDriftMetric extends BaseMetric {
    PsiIndexDriftMetric() {
        super(DriftMetricType.PSI);
    }

    @Override
    protected double scoreLogic(FeatureDistribution featureDistribution) {
        double[] baselineHistogram = featureDistribution.refHistogram;
        double[] currentHistogram = featureDistribution.comHistogram;

        double totalBaseline = DoubleStream.of(baselineHistogram).sum();
        double totalCurrent = DoubleStream.of(currentHistogram).sum();

        // Only both totals being zero short-circuits to 0, unlike the other metrics, which return
        // 0 when either total is zero.
        if (totalBaseline == 0 && totalCurrent == 0) {
            return 0;
        }

        double result = 0.0;
        for (int i = 0; i < baselineHistogram.length; i++) {
            result += computePsiForBin(baselineHistogram[i], currentHistogram[i], totalBaseline, totalCurrent);
        }

        return result;
    }

    // PSI index
    private double computePsiForBin(double baseline, double current, double totalBaseline, double totalCurrent) {
        int correction = 0;
        if (baseline == 0 && current == 0) {
            return 0;
        } else if (baseline == 0 || current == 0) {
            // A bin that is empty on one side gets one added to its count and total, so the ratio
            // and log stay finite.
            correction = 1;
        }

        double expectedPct = (baseline + correction) / (totalBaseline + correction);
        double actualPct = (current + correction) / (totalCurrent + correction);

        // Each term is non-negative because the difference and the log share a sign: 0.5 baseline
        // against 0.2 current gives (-0.3)·ln(0.4) ≈ 0.275.
        return (actualPct - expectedPct) * Math.log(actualPct / expectedPct);
    }
}
