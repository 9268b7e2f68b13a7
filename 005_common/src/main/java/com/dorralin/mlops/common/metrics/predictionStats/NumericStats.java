/*
 * Carries summary statistics for one numeric series: count, min, max, sum, sum of squares, and a
 * histogram of centroids with per-bin counts. Instances are created through NumericStatsBuilder,
 * whose setters chain and whose build copies every staged field into the new object. isValid then
 * checks count, sumOfSquares and the histogram in that order, and returns null when they pass or
 * else the first error message.
 */
package com.dorralin.mlops.common.metrics.predictionStats;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

public class NumericStats implements Serializable {
    public Long getCount() {
        return count;
    }

    private Long count;
    private Double min;
    private Double max;
    private Double sum;
    private Double sumOfSquares;
    private MLOpsStatsHistogram histogram;

    public Double getMin() {
        return min;
    }

    public Double getMax() {
        return max;
    }

    public Double getSum() {
        return sum;
    }

    public Double getSumOfSquares() {
        return sumOfSquares;
    }

    public MLOpsStatsHistogram getHistogram() {
        return histogram;
    }

    /**
     * Reads the builder's fields directly; this is the only constructor, so every instance comes
     * from a builder.
     */
    public NumericStats(NumericStatsBuilder numericStatsBuilder) {
        this.count = numericStatsBuilder.count;
        this.min = numericStatsBuilder.min;
        this.max = numericStatsBuilder.max;
        this.sum = numericStatsBuilder.sum;
        this.sumOfSquares = numericStatsBuilder.sumOfSquares;
        this.histogram = numericStatsBuilder.histogram;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NumericStats that = (NumericStats) o;
        return Objects.equals(count, that.count) &&
                Objects.equals(min, that.min) &&
                Objects.equals(max, that.max) &&
                Objects.equals(sum, that.sum) &&
                Objects.equals(sumOfSquares, that.sumOfSquares) &&
                Objects.equals(histogram, that.histogram);
    }

    @Override
    public int hashCode() {
        return Objects.hash(count, min, max, sum, sumOfSquares, histogram);
    }

    /**
     * Only count, sumOfSquares and the histogram are checked, so min, max and sum may be null;
     * zero passes for both numbers, and only null or negative values fail.
     */
    public String isValid() {
        if (count == null) {
            return "'count' for the numeric stats is missing";
        }
        if (count < 0) {
            return "'count' for the numeric stats cannot be < 0";
        }
        if (sumOfSquares == null) {
            return "'sumOfSquares' for the numeric stats is missing";
        }
        if (sumOfSquares < 0) {
            return "'sumOfSquares' for the numeric stats cannot be < 0";
        }
        if (this.histogram == null) {
            return "'histogram' for the numeric stats is missing";
        }
        return this.histogram.isValid();
    }

    /**
     * centroids.get(i) pairs with counts.get(i), so both lists must be present and have the same
     * length.
     */
    public static class MLOpsStatsHistogram implements Serializable {
        /**
         * Upper bound on bins: 500 passes, while 501 fails.
         */
        public static final transient int MAX_HISTOGRAM_BINS = 500;

        private List<Double> centroids;
        private List<Long> counts;

        public MLOpsStatsHistogram(List<Double> centroids, List<Long> counts) {
            this.centroids = centroids;
            this.counts = counts;
        }

        public List<Double> getCentroids() {
            return centroids;
        }

        public List<Long> getCounts() {
            return counts;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            MLOpsStatsHistogram histogram = (MLOpsStatsHistogram) o;
            return Objects.equals(centroids, histogram.centroids) &&
                    Objects.equals(counts, histogram.counts);
        }

        @Override
        public int hashCode() {
            return Objects.hash(centroids, counts);
        }

        /**
         * The checks run in order: nulls, length match, non-empty, the bin cap, then non-negative
         * counts. For example, 3 centroids against 2 counts fails on the length check before any
         * count is read. Centroid values themselves are never checked, so any order or duplicates
         * pass.
         */
        public String isValid() {
            if (centroids == null || counts == null) {
                return "'centroids' and 'counts' for the histogram are required";
            }
            if (centroids.size() != counts.size()) {
                return "Centroid count " + centroids.size() + " are not equal to corresponding count entries: " + counts.size();
            }
            if (centroids.size() == 0) {
                return "Empty Histogram";
            }
            if (centroids.size() > MAX_HISTOGRAM_BINS) {
                return "API currently supports only " + MAX_HISTOGRAM_BINS  + " number of histogram bins, Input histogram has " + centroids.size() + " bins";
            }
            for (int i = 0; i < centroids.size(); i++) {
                if (counts.get(i) < 0) {
                    return "Index " + i + ": Histogram value count is < 0";
                }
            }
            return null;
        }
    }

    /**
     * Mutable staging object for NumericStats; unset fields stay null and build does not validate,
     * so call isValid on the result.
     */
    public static class NumericStatsBuilder {
        private Long count;
        private Double min;
        private Double max;
        private Double sum;
        private Double sumOfSquares;
        private MLOpsStatsHistogram histogram;

        public NumericStatsBuilder setCount(Long count) {
            this.count = count;
            return this;
        }

        public NumericStatsBuilder setHistogram(MLOpsStatsHistogram histogram) {
            this.histogram = histogram;
            return this;
        }

        public NumericStatsBuilder setMax(Double max) {
            this.max = max;
            return this;
        }

        public NumericStatsBuilder setMin(Double min) {
            this.min = min;
            return this;
        }

        public NumericStatsBuilder setSum(Double sum) {
            this.sum = sum;
            return this;
        }

        public NumericStatsBuilder setSumOfSquares(Double sumOfSquares) {
            this.sumOfSquares = sumOfSquares;
            return this;
        }

        /**
         * Each call creates a new NumericStats from the builder's current values, so one builder
         * can produce several instances.
         */
        public NumericStats build() {
            return new NumericStats(this);
        }
    }
}
