/*
 * Builds both ends of the statistics pipeline: convertPredictionsForAggregation reshapes validated
 * predictions into named value lists for a StatsAggregator, and the build methods turn that
 * aggregator's numeric and categorical aggregates back into the FeatureStatistics,
 * PredictionStatistics and SegmentStatistics of a payload. buildSegmentStatistics reuses the
 * feature and prediction builders for every segment value, through toSegmentAttributeStats.
 * toNumericStats is the one place where a NumericAggregate becomes NumericStats, for both features
 * and predictions. A null result from a build method means that part is absent, and
 * PredictionStatsValidator treats it that way.
 */
package com.dorralin.mlops.common.metrics;

import com.dorralin.mlops.common.metrics.predictionStats.FeatureStatistics;
import com.dorralin.mlops.common.metrics.predictionStats.FeatureStatistics.CategoricalFeatureStats;
import com.dorralin.mlops.common.metrics.predictionStats.FeatureStatistics.FeatureStat;
import com.dorralin.mlops.common.metrics.predictionStats.FeatureStatistics.NumericFeatureStats;
import com.dorralin.mlops.common.metrics.predictionStats.NumericStats;
import com.dorralin.mlops.common.metrics.predictionStats.PredictionStatistics;
import com.dorralin.mlops.common.metrics.predictionStats.SegmentStatistics;
import com.dorralin.mlops.stats.CategoricalAggregate;
import com.dorralin.mlops.stats.CentroidBucket;
import com.dorralin.mlops.stats.NumericAggregate;
import com.dorralin.mlops.stats.StatsAggregator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns reported predictions into the input of a StatsAggregator, and its aggregates into the
 * statistics of a PredictionStats payload.
 */
public class StatsAggregationUtils {

    /**
     * Key of the single value list of regression predictions.
     */
    private static final String REGRESSION_PREDICTION = "Prediction";

    /**
     * Regression predictions (no class names) become one value list; classification predictions,
     * one list of class probabilities per row, become one value list per class name, in the order
     * of classNames.
     */
    public static Map<String, List<Double>> convertPredictionsForAggregation(List<?> predictions,
                                                                             List<String> classNames) {
        // A LinkedHashMap keeps insertion order, so the per-class lists come out in the order of
        // classNames.
        Map<String, List<Double>> result = new LinkedHashMap<>();
        // Null input gives an empty map, never null, so callers can iterate the result without a
        // check.
        if (predictions == null) {
            return result;
        }
        // Without class names every row is read as a single number, e.g. [0.2, 7] becomes
        // {"Prediction": [0.2, 7.0]}.
        if (classNames == null || classNames.isEmpty()) {
            List<Double> values = new ArrayList<>(predictions.size());
            for (Object prediction : predictions) {
                values.add(toDouble(prediction));
            }
            result.put(REGRESSION_PREDICTION, values);
            return result;
        }
        // Every class gets its list before any row is read, so each class name is a key even when
        // predictions is empty.
        for (String className : classNames) {
            result.put(className, new ArrayList<>(predictions.size()));
        }
        // Each row must be a list with at least classNames.size() entries, matched to classes by
        // position; validatePredictions in ValidationUtils enforces an exact size match. For
        // example, classNames [a, b] and rows [[0.1, 0.9], [0.4, 0.6]] give {a: [0.1, 0.4], b:
        // [0.9, 0.6]}.
        for (Object row : predictions) {
            List<?> probabilities = (List<?>) row;
            for (int i = 0; i < classNames.size(); i++) {
                result.get(classNames.get(i)).add(toDouble(probabilities.get(i)));
            }
        }
        return result;
    }

    /**
     * A null value stays null instead of being dropped, so position i in every list still belongs
     * to row i; any other non-Number value throws ClassCastException.
     */
    private static Double toDouble(Object value) {
        return value == null ? null : ((Number) value).doubleValue();
    }

    /**
     * One aggregate gives regression statistics; more give one statistics entry per class, in the
     * map's order. Returns null when there is no aggregate.
     */
    public static PredictionStatistics buildPredictionStatistics(Map<String, NumericAggregate> predictionAggregateMap) {
        if (predictionAggregateMap == null || predictionAggregateMap.isEmpty()) {
            return null;
        }
        // With exactly one aggregate, the result is the single-statistics (regression) form rather
        // than a one-entry class list.
        if (predictionAggregateMap.size() == 1) {
            return new PredictionStatistics(toNumericStats(predictionAggregateMap.values().iterator().next()));
        }
        // The entries of classStats follow the map's iteration order, which is the only link
        // between each entry and its class.
        List<NumericStats> classStats = new ArrayList<>();
        for (NumericAggregate aggregate : predictionAggregateMap.values()) {
            classStats.add(toNumericStats(aggregate));
        }
        return new PredictionStatistics(classStats);
    }

    /**
     * Features whose statistics are not valid are left out (FeatureStatistics logs them). Returns
     * null when there is no aggregate.
     */
    public static FeatureStatistics buildFeatureStatistics(Map<String, NumericAggregate> numericAggregateMap,
                                                           Map<String, CategoricalAggregate> categoricalAggregateMap) {
        // Both maps null or empty gives null, so the payload carries no feature part at all rather
        // than an empty one.
        if ((numericAggregateMap == null || numericAggregateMap.isEmpty())
                && (categoricalAggregateMap == null || categoricalAggregateMap.isEmpty())) {
            return null;
        }
        FeatureStatistics featureStatistics = new FeatureStatistics();
        if (numericAggregateMap != null) {
            numericAggregateMap.forEach((name, aggregate) -> featureStatistics.addFeatureStatistic(
                    new FeatureStat(name, new NumericFeatureStats((long) aggregate.missingCount, toNumericStats(aggregate)))));
        }
        if (categoricalAggregateMap != null) {
            categoricalAggregateMap.forEach((name, aggregate) -> {
                List<String> values = new ArrayList<>();
                List<Long> counts = new ArrayList<>();
                // values and counts are parallel lists: counts.get(i) is the count of
                // values.get(i), in the iteration order of categoryCounts.
                aggregate.categoryCounts.forEach((value, count) -> {
                    values.add(value);
                    counts.add((long) count);
                });
                // A missing word count stays null instead of becoming 0, so an absent count is not
                // reported as zero words.
                Long textWordCount = aggregate.textWordCount == null ? null : (long) aggregate.textWordCount;
                featureStatistics.addFeatureStatistic(new FeatureStat(name, new CategoricalFeatureStats(
                        (long) aggregate.missingCount, (long) aggregate.count, textWordCount,
                        new CategoricalFeatureStats.Categories(values, counts))));
            });
        }
        return featureStatistics;
    }

    /**
     * One segment per attribute, with the feature and prediction statistics of each of its values.
     * Returns null when there are no segments.
     */
    public static SegmentStatistics buildSegmentStatistics(SegmentAggregatedStats segmentAggregatedStats) {
        // Null or empty segment data gives null, like the other build methods.
        if (segmentAggregatedStats == null || segmentAggregatedStats.isEmpty()) {
            return null;
        }
        SegmentStatistics segmentStatistics = new SegmentStatistics();
        // Each attribute becomes one SegmentStat, and each of its values becomes one
        // SegmentAttributeStats inside it.
        segmentAggregatedStats.getSegmentAggregateMap().forEach((attribute, segmentAggregate) -> {
            SegmentStatistics.SegmentStat segmentStat = new SegmentStatistics.SegmentStat(attribute);
            segmentAggregate.getSegmentValueAggregateMap().forEach((value, aggregator) ->
                    segmentStat.addSegmentAttributeStatistics(toSegmentAttributeStats(value, aggregator)));
            segmentStatistics.addSegmentStat(segmentStat);
        });
        return segmentStatistics;
    }

    /**
     * Either statistics part may be null when that value's aggregator has no feature or prediction
     * aggregates.
     */
    private static SegmentStatistics.SegmentAttributeStats toSegmentAttributeStats(String value, StatsAggregator aggregator) {
        return new SegmentStatistics.SegmentAttributeStats(value,
                buildFeatureStatistics(aggregator.getFeaturesNumericAggregates(), aggregator.getFeaturesCategoricalAggregates()),
                buildPredictionStatistics(aggregator.getPredictionsAggregates()));
    }

    /**
     * Bucket centroids and counts are built as parallel lists, one entry per histogram bucket, in
     * bucket list order.
     */
    private static NumericStats toNumericStats(NumericAggregate aggregate) {
        List<Double> centroids = new ArrayList<>();
        List<Long> counts = new ArrayList<>();
        for (CentroidBucket bucket : aggregate.histogram.getBucketList()) {
            centroids.add(bucket.getCentroid());
            counts.add((long) bucket.getCount());
        }
        return new NumericStats.NumericStatsBuilder()
                .setCount((long) aggregate.count)
                .setMin(aggregate.min)
                .setMax(aggregate.max)
                .setSum(aggregate.sum)
                .setSumOfSquares(aggregate.sumOfSquares)
                .setHistogram(new NumericStats.MLOpsStatsHistogram(centroids, counts))
                .build();
    }
}
