/*
 * Builds the baseline-versus-current FeatureDistribution for one feature, from either numeric
 * centroid histograms or categorical counts. Numeric features get twelve bins laid over the
 * baseline min/max, with one extra bin below and one above that range. Categorical features are
 * binned by the baseline's sorted categories, plus an "<OOV>" bin when the type is CATEGORY. Both
 * builders finish in prepareFeatureForDriftCompute, which may add a missing-values bin. The
 * helpers are static and keep no state between calls.
 */
package com.dorralin.mlops.drift;

import com.dorralin.mlops.drift.metric.FeatureDistribution;
import com.dorralin.mlops.stats.CategoricalAggregate;
import com.dorralin.mlops.stats.CentroidBucket;
import com.dorralin.mlops.stats.FeatureType;
import com.dorralin.mlops.stats.NumericAggregate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;

class Utils {

    static FeatureDistribution constructCategoricalDistribution(
            String feature, FeatureType featureType, CategoricalAggregate baseline, CategoricalAggregate current) {

        // Bins come only from baseline categories, so a category seen only in current data lands
        // in the OOV bin for CATEGORY features and is dropped otherwise.
        Map<String,Integer> baselineTextCount = baseline.categoryCounts;

        // A TreeSet sorts the names, giving both histograms the same index for each category.
        TreeSet<String> all = new TreeSet<>();
        all.addAll(baselineTextCount.keySet());

        String[] binNames = all.toArray(new String[0]);
        String oovToken = null;

        if (featureType == FeatureType.CATEGORY) {
            oovToken = "<OOV>";
        }

        // getCatHistogram adds the OOV slot itself, so the name is appended only afterwards to
        // keep the name count equal to the histogram length.
        double[] refHistogram = getCatHistogram(binNames, baseline.categoryCounts, oovToken);
        double[] comHistogram = getCatHistogram(binNames, current.categoryCounts, oovToken);
        if (oovToken != null) {
            binNames = append(binNames, oovToken);
        }

        FeatureDistribution distribution = new FeatureDistribution(feature, featureType, binNames,
                refHistogram, baseline.count, comHistogram, current.count);

        return prepareFeatureForDriftCompute(distribution, baseline.missingCount, current.missingCount);
    }

    static FeatureDistribution constructNumericDistribution(
            String feature, FeatureType featureType, NumericAggregate baseline, NumericAggregate current) {

        // Bin edges use only the baseline range, so current values outside it fall into the two
        // tail bins; the assert only runs with assertions enabled.
        double min = baseline.min;
        double max = baseline.max;

        double[][] baselineHistogram = getValueHistogram(baseline.histogram.getBucketList(), min, max);
        double[][] currentHistogram = getValueHistogram(current.histogram.getBucketList(), min, max);

        assert(Arrays.equals(baselineHistogram[0], currentHistogram[0]));

        double[] binValues = baselineHistogram[0];
        // Twelve names match twelve counts: for min 0 and max 10 they read "(-Inf, 0.0000)",
        // "[0.0000, 1.0000)", up to "[10.0000, +Inf)".
        String[] binNames = constructNumericBinNames(binValues);

        FeatureDistribution distribution = new FeatureDistribution(feature, featureType, binNames,
                baselineHistogram[1], baseline.count, currentHistogram[1], current.count);

        return prepareFeatureForDriftCompute(distribution, baseline.missingCount, current.missingCount);
    }

    /**
     * boundaries[0..10] hold edges and the last slot is unused, so the top name reuses the
     * second-to-last entry.
     */
    private static String[] constructNumericBinNames(double[] boundaries) {
        String[] result = new String[boundaries.length];

        result[0] = String.format("(-Inf, %.4f)", boundaries[0]);
        result[boundaries.length - 1] = String.format("[%.4f, +Inf)", boundaries[boundaries.length - 2]);

        for (int i = 1; i < boundaries.length - 1; i++) {
            result[i] = String.format("[%.4f, %.4f)", boundaries[i - 1], boundaries[i]);
        }

        return result;
    }


    /**
     * Returns row 0 as bin edges and row 1 as counts, assigning each bucket's whole count by its
     * centroid; NaN centroids are dropped.
     */
    private static double[][] getValueHistogram(List<CentroidBucket> bucketList, double min, double max) {
        List<CentroidBucket> usefulBuckets = bucketList.stream()
                .filter(b1 -> !Double.isNaN(b1.getCentroid()))
                .sorted(Comparator.comparingDouble(CentroidBucket::getCentroid))
                .collect(Collectors.toCollection(ArrayList::new));

        int bins_size = 10;

        double[][] result = new double[2][bins_size+2]; // we need two additional bins, below min and above max

        // add tiny fraction to max to prevent max value from going to the last bin all by it self
        double k = 1e-10;
        double b = 1e-23;

        // The relative term nudges large values and the absolute term still moves a zero max; with
        // max 10 a centroid of exactly 10 stays in bin 10 instead of the overflow bin.
        max += Math.abs(max * k + b);

        double binWidth = (max - min) / bins_size;

        for (int i=0; i <= bins_size; i++) {
            result[0][i] = min + i * binWidth;
        }

        // With no usable buckets the edges are still returned, with all counts zero.
        if (usefulBuckets.isEmpty()) {
            return result;
        }

        // Assumes that histogram bins are sorted by centroid value
        for (CentroidBucket bucket: usefulBuckets) {
            if (bucket.getCentroid() < min) {
                result[1][0] += bucket.getCount();
            } else if (bucket.getCentroid() >= max) {
                result[1][11] += bucket.getCount();
            } else {
                // The +1 skips the below-min bin: with min 0 and width about 1, centroid 3.5 gives
                // floor(3.5)+1 = 4, named "[3.0000, 4.0000)".
                int index = (int) Math.floor((bucket.getCentroid() - min)/binWidth) + 1;
                result[1][index] += bucket.getCount();
            }

        }

        return result;
    }

    /**
     * A missing bin is added only when current data has a higher missing ratio than baseline and
     * at least one sample size is positive; otherwise a new distribution with the same arrays
     * comes back.
     */
    private static FeatureDistribution prepareFeatureForDriftCompute(
            FeatureDistribution distribution, int refMissingCount, int comMissingCount) {

        double[] refHistogram = distribution.refHistogram;
        double[] comHistogram = distribution.comHistogram;

        String[] binNames = distribution.binValues;

        int expectedSampleSize = distribution.expectedSampleSize;
        int actualSampleSize = distribution.actualSampleSize;

        double refMissingRatio = computeMissingRatio(refHistogram, refMissingCount);
        double comMissingRatio = computeMissingRatio(comHistogram, comMissingCount);

        if (refMissingRatio < comMissingRatio
                && (distribution.expectedSampleSize > 0 || distribution.actualSampleSize > 0 )
        ) {
            // If comparison has a higher missing ratio than reference,
            // append '__missing__' bin to each distribution and add respective values

            if (distribution.featureType == FeatureType.TEXT_WORDS) {
                double sumRefHistogram = DoubleStream.of(refHistogram).sum();
                double sumComHistogram = DoubleStream.of(comHistogram).sum();

                // The weight is rows per histogram unit; for example, 100 rows over a word total
                // of 400 gives 0.25. An all-zero histogram gives weight 0, which leaves that
                // histogram at zero after the scaling below.
                double refWeight = (sumRefHistogram != 0.0) ? distribution.expectedSampleSize / sumRefHistogram : 0;
                double comWeight = (sumComHistogram != 0.0) ? distribution.actualSampleSize / sumComHistogram : 0;

                // After scaling each histogram sums to its sample size, so the missing row count
                // appended next shares that row scale.
                refHistogram = scale(refHistogram, refWeight);
                comHistogram = scale(comHistogram, comWeight);
            }

            refHistogram = append(refHistogram, refMissingCount);
            comHistogram = append(comHistogram, comMissingCount);

            binNames = append(binNames, "__missing__");

            // Sample sizes now include missing rows, which DriftReport's representation check then
            // counts.
            expectedSampleSize += refMissingCount;
            actualSampleSize += comMissingCount;
        }

        return new FeatureDistribution(distribution.featureName, distribution.featureType, binNames,
                refHistogram, expectedSampleSize, comHistogram, actualSampleSize);
    }

    /**
     * Copies into a new array one longer; the source array is left unchanged.
     */
    private static double[] append(double[] source, double value) {
        double[] result = new double[source.length + 1];
        System.arraycopy(source, 0, result, 0, source.length);
        result[source.length] = value;

        return result;
    }

    private static String[] append(String[] source, String value) {
        String[] result = new String[source.length + 1];
        System.arraycopy(source, 0, result, 0, source.length);
        result[source.length] = value;

        return result;
    }

    /**
     * Returns a new array, so the distribution's own histogram is not modified.
     */
    private static double[] scale(double[] source, double value) {
        double[] result = new double[source.length];

        for (int i = 0; i < source.length; i++) {
            result[i] = source[i] * value;
        }

        return result;
    }

    /**
     * Ratio of missing values to all values: 20 missing over 80 counted gives 20/(80+20) = 0.2;
     * zero totals give 0, not a divide by zero.
     */
    private static double computeMissingRatio(double[] histogram, int missingCount) {
        double sum = DoubleStream.of(histogram).sum();
        if (sum + missingCount == 0) {
            return 0;
        }

        return missingCount / (sum + missingCount);
    }


    /**
     * Maps each count to its bin by name. With bins [a, b] and OOV, counts {a:3, c:2, d:1} give
     * [3, 0, 3]; without OOV, c and d are skipped.
     */
    private static double[] getCatHistogram(String[] bins, Map<String,Integer> counts, String oovToken) {
        int size = bins.length + (oovToken != null ? 1 : 0);
        double[] result = new double[size];

        Map<String,Integer> indexLookup = new HashMap<>();

        for (int i = 0; i < bins.length; i++) {
            indexLookup.put(bins[i], i);
        }

        if (oovToken != null) {
            // The OOV token takes the slot right after the last bin.
            indexLookup.put(oovToken, indexLookup.size());
        }

        for (String value : counts.keySet()) {
            int index = indexLookup.getOrDefault(
                    value,
                    oovToken != null ? indexLookup.get(oovToken) : -1);

            if (index < 0) {
                continue;
            }

            result[index] += counts.get(value);
        }

        return result;
    }

}
