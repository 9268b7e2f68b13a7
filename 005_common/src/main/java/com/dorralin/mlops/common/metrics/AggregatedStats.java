/*
 * Carries the aggregated feature, prediction and segment statistics of a StatsAggregator as a
 * PREDICTION_STATS metric. The main constructors read the maps from the aggregator and compute a
 * size estimate from them. The builder path takes the maps as they were set and reports an
 * estimate of 0. merge folds another instance into this one key by key, convertToPredictionStats
 * turns the aggregates into a PredictionStats through StatsAggregationUtils, and the count methods
 * read the row count of one sampled aggregate.
 */
package com.dorralin.mlops.common.metrics;

import com.dorralin.mlops.common.enums.DataType;
import com.dorralin.mlops.common.metrics.predictionStats.FeatureStatistics;
import com.dorralin.mlops.common.metrics.predictionStats.PredictionStatistics;
import com.dorralin.mlops.common.metrics.predictionStats.PredictionStats;
import com.dorralin.mlops.common.metrics.predictionStats.PredictionStatsBuilder;
import com.dorralin.mlops.common.metrics.predictionStats.SegmentStatistics;
import com.dorralin.mlops.stats.CategoricalAggregate;
import com.dorralin.mlops.stats.NumericAggregate;
import com.dorralin.mlops.stats.SegmentAggregate;
import com.dorralin.mlops.stats.StatsAggregator;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.time.DateFormatUtils;

public class AggregatedStats extends Metric {

    /**
     * Numeric feature aggregates keyed by feature name; merge adds to this map in place, so it
     * must be mutable.
     */
    private Map<String, NumericAggregate> numericAggregateMap;
    private Map<String, CategoricalAggregate> categoricalAggregateMap;

    /**
     * Prediction aggregates keyed by class name; getNumPredictions reads one entry from it.
     */
    private Map<String, NumericAggregate> predictionAggregateMap;
    /**
     * convertToPredictionStats sets this to null when it holds fewer than two names.
     */
    private List<String> classNames;

    /**
     * Can be null when built through the builder; merge then adopts the incoming segment stats.
     */
    private SegmentAggregatedStats segmentAttributesAggregatedStats;

    /**
     * Estimates the size from the aggregator before the fields are set, then wraps the segment
     * aggregates in a SegmentAggregatedStats.
     */
    public AggregatedStats(
            String deploymentId,
            String modelId,
            String predictionTimestamp,
            StatsAggregator aggregator,
            String batchId) {
        super(
                deploymentId,
                modelId,
                DataType.PREDICTION_STATS,
                predictionTimestamp,
                calculateEstimateSize(aggregator),
                batchId);
        numericAggregateMap = aggregator.getFeaturesNumericAggregates();
        categoricalAggregateMap = aggregator.getFeaturesCategoricalAggregates();
        predictionAggregateMap = aggregator.getPredictionsAggregates();
        classNames = aggregator.getPredictionClassNamesList();
        segmentAttributesAggregatedStats =
                new SegmentAggregatedStats(aggregator.getSegmentAggregateMap());
    }

    public AggregatedStats(
            String deploymentId, String modelId, StatsAggregator aggregator, String batchId) {
        // Stamps the current time in the default time zone as date, time to milliseconds and a
        // numeric offset such as +0000.
        this(
                deploymentId,
                modelId,
                DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss.SSSZ"),
                aggregator,
                batchId);
    }

    /**
     * Uses the same current-time stamp as above, with no batch id.
     */
    public AggregatedStats(String deploymentId, String modelId, StatsAggregator aggregator) {
        this(
                deploymentId,
                modelId,
                DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss.SSSZ"),
                aggregator,
                null);
    }

    /**
     * Uses the five-argument Metric constructor, so there is no batch id and the size estimate is
     * 0. Builder fields that were never set stay null here.
     */
    public AggregatedStats(AggregatedStatsBuilder builder) {
        super(builder.getDeploymentId(), builder.getModelId(), DataType.PREDICTION_STATS, builder.getTimestamp(), 0L);
        numericAggregateMap = builder.getNumericAggregateMap();
        categoricalAggregateMap = builder.getCategoricalAggregateMap();
        predictionAggregateMap = builder.getPredictionAggregateMap();
        classNames = builder.getClassNames();
        segmentAttributesAggregatedStats = builder.getSegmentAggregatedStats();
    }

    public Map<String, NumericAggregate> getNumericAggregateMap() {
        return numericAggregateMap;
    }

    public Map<String, CategoricalAggregate> getCategoricalAggregateMap() {
        return categoricalAggregateMap;
    }

    public Map<String, NumericAggregate> getPredictionAggregateMap() {
        return predictionAggregateMap;
    }

    public List<String> getClassNames() {
        return classNames;
    }

    public SegmentAggregatedStats getSegmentAttributesAggregatedStats() {
        return segmentAttributesAggregatedStats;
    }

    /**
     * Samples one arbitrary entry from each map and multiplies its estimate by the map size, so it
     * assumes the entries of a map are about the same size. Example: 3 numeric features whose
     * sampled aggregate has 10 buckets give 3 × (8 + 32 + 10 × 12) = 480. Empty maps add nothing.
     */
    private static long calculateEstimateSize(StatsAggregator aggregator) {
        long estimateSize = 0;
        Map<String, NumericAggregate> numericAggregateMap =
                aggregator.getFeaturesNumericAggregates();
        Map<String, CategoricalAggregate> categoricalAggregateMap =
                aggregator.getFeaturesCategoricalAggregates();

        Map<String, NumericAggregate> predictionAggregateMap =
                aggregator.getPredictionsAggregates();
        // Segments are costed through the aggregators nested inside them; see the SegmentAggregate
        // overload.
        Map<String, SegmentAggregate> segmentAggregateMap = aggregator.getSegmentAggregateMap();

        int numNumericFeatures = aggregator.getFeaturesNumericAggregates().size();
        int numCategoricalFeatures = aggregator.getFeaturesCategoricalAggregates().size();
        int numPredictions = predictionAggregateMap.size();

        // totally fine to use some guess for numeric features
        Optional<NumericAggregate> numericAggregate =
                numericAggregateMap.values().stream().findAny();
        if (numericAggregate.isPresent()) {
            estimateSize += numNumericFeatures * calculateEstimateSize(numericAggregate.get());
        }

        Optional<CategoricalAggregate> categoricalAggregate =
                categoricalAggregateMap.values().stream().findAny();
        if (categoricalAggregate.isPresent()) {
            estimateSize +=
                    numCategoricalFeatures * calculateEstimateSize(categoricalAggregate.get());
        }

        Optional<NumericAggregate> predictionAggregate =
                predictionAggregateMap.values().stream().findAny();
        if (predictionAggregate.isPresent()) {
            estimateSize += numPredictions * calculateEstimateSize(predictionAggregate.get());
        }

        Optional<SegmentAggregate> segmentAggregate =
                segmentAggregateMap.values().stream().findAny();
        if (segmentAggregate.isPresent()) {
            estimateSize +=
                    segmentAggregateMap.size() * calculateEstimateSize(segmentAggregate.get());
        }

        return estimateSize;
    }

    /**
     * Adds up the full estimate of the StatsAggregator behind every segment value, calling back
     * into the StatsAggregator overload. A null map contributes 0.
     */
    private static long calculateEstimateSize(SegmentAggregate segmentAggregate) {
        Map<String, StatsAggregator> statsAggregatorMap =
                segmentAggregate.getSegmentValueAggregateMap();
        long estimateSize = 0;
        if (statsAggregatorMap != null) {
            for (StatsAggregator segmentAggregator : statsAggregatorMap.values()) {
                estimateSize += calculateEstimateSize(segmentAggregator);
            }
        }
        return estimateSize;
    }

    /**
     * Example: an aggregate with 5 categories gives (8 + 4) + 32 + 5 × 12 = 104.
     */
    private static long calculateEstimateSize(CategoricalAggregate categoricalAggregate) {
        long estimateSize = 0L;
        estimateSize += Long.BYTES + 4; // count
        estimateSize += Long.BYTES * 4; // obj header
        estimateSize +=
                categoricalAggregate.categoryCounts.size()
                        * (Long.BYTES + 4); // number of different categories
        return estimateSize;
    }

    /**
     * Each histogram bucket costs 12, the same as a category entry.
     */
    private static long calculateEstimateSize(NumericAggregate numericAggregate) {
        long estimateSize = 0L;
        estimateSize += Double.BYTES; // sum
        estimateSize += Long.BYTES * 4; // obj header

        // number of elems in the bucket
        estimateSize += numericAggregate.histogram.getBucketList().size() * (Long.BYTES + 4);
        return estimateSize;
    }

    @Override
    public void convertDoubleToInt() {
        // NOOP
    }

    /**
     * True only when all four parts are empty; any non-empty map makes it false.
     */
    public boolean isEmpty() {
        return numericAggregateMap.isEmpty()
                && categoricalAggregateMap.isEmpty()
                && predictionAggregateMap.isEmpty()
                && segmentAttributesAggregatedStats.isEmpty();
    }

    /**
     * For each key in the other instance, the value stored here becomes current.merge(other) when
     * the key already exists. When it does not, the other's aggregate object itself is stored, so
     * both instances then share that object. Null maps on the other side are skipped.
     */
    public void merge(AggregatedStats singleAggregatedStat) {
        if (singleAggregatedStat.numericAggregateMap != null) {
            singleAggregatedStat.numericAggregateMap.forEach(
                    (featureName, numericAggregate) -> {
                        NumericAggregate current = numericAggregateMap.get(featureName);
                        // The result of merge is put back, so this works whether merge updates
                        // current or returns a new aggregate.
                        NumericAggregate insert =
                                current != null ? current.merge(numericAggregate) : numericAggregate;
                        numericAggregateMap.put(featureName, insert);
                    });
        }
        if (singleAggregatedStat.categoricalAggregateMap != null) {
            singleAggregatedStat.categoricalAggregateMap.forEach(
                    (featureName, categoricalAggregate) -> {
                        CategoricalAggregate current = categoricalAggregateMap.get(featureName);
                        CategoricalAggregate insert =
                                current != null
                                        ? current.merge(categoricalAggregate)
                                        : categoricalAggregate;
                        categoricalAggregateMap.put(featureName, insert);
                    });
        }
        if (singleAggregatedStat.predictionAggregateMap != null) {
            singleAggregatedStat.predictionAggregateMap.forEach(
                    (className, predictionAggregate) -> {
                        NumericAggregate current = predictionAggregateMap.get(className);
                        NumericAggregate insert =
                                current != null ? current.merge(predictionAggregate)
                                        : predictionAggregate;
                        predictionAggregateMap.put(className, insert);
                    });
        }
        if (singleAggregatedStat.segmentAttributesAggregatedStats != null) {
            // Takes the other instance's segment stats object when this one has none, and
            // otherwise merges into the existing object.
            if (segmentAttributesAggregatedStats == null) {
                segmentAttributesAggregatedStats = singleAggregatedStat.segmentAttributesAggregatedStats;
            } else {
                segmentAttributesAggregatedStats.merge(singleAggregatedStat.segmentAttributesAggregatedStats);
            }
        }
    }

    /**
     * Builds the statistics through StatsAggregationUtils and assembles them with the ids given as
     * arguments; the metric's own ids are not read here, but its batch id is.
     */
    public PredictionStats convertToPredictionStats(String deploymentId, String modelId) {
        // Zero or one class name counts as no class list. The field itself is overwritten, so
        // later calls also see null.
        if (classNames == null || classNames.isEmpty() || classNames.size() == 1) {
            // if no class names set to null
            classNames = null;
        }
        PredictionStatistics predictionStatistics =
                StatsAggregationUtils.buildPredictionStatistics(predictionAggregateMap);
        FeatureStatistics featureStatistics =
                StatsAggregationUtils.buildFeatureStatistics(
                        numericAggregateMap, categoricalAggregateMap);
        SegmentStatistics segmentStats =
                StatsAggregationUtils.buildSegmentStatistics(segmentAttributesAggregatedStats);
        PredictionStatsBuilder predictionStatsBuilder =
                new PredictionStatsBuilder()
                        .setPredictions(predictionStatistics)
                        .setClassNames(classNames)
                        .setModelId(modelId)
                        .setDeploymentId(deploymentId)
                        .setFeatures(featureStatistics)
                        .setSegments(segmentStats)
                        .setBatchId(getBatchId());

        return predictionStatsBuilder.build();
    }

    /**
     * Example: a sampled aggregate with count 95 and missingCount 5 gives 100. Returns 0 when the
     * map is null or empty.
     */
    public int getNumPredictions() {
        if (predictionAggregateMap == null || predictionAggregateMap.isEmpty()) {
            // insufficient num of predictions
            return 0;
        }
        // assume all prediction classes has the same count
        NumericAggregate stat = predictionAggregateMap.values().iterator().next();
        return stat.count.intValue() + stat.missingCount.intValue();
    }

    /**
     * Numeric features are checked first, and categorical ones only when there are no numeric
     * ones. Returns 0 when both maps are null or empty.
     */
    public int getNumRowPerFeature() {
        if (numericAggregateMap != null && !numericAggregateMap.isEmpty()) {
            // assume all numerical features have the same count
            NumericAggregate stat = numericAggregateMap.values().iterator().next();
            return stat.count.intValue() + stat.missingCount.intValue();
        } 
        if (categoricalAggregateMap != null && !categoricalAggregateMap.isEmpty()){
            // assume all categorical features has the same count
            CategoricalAggregate stat = categoricalAggregateMap.values().iterator().next();
            return stat.count.intValue() + stat.missingCount.intValue();
        }
        return 0;
    }

    /**
     * Mutable holder that the AggregatedStats(builder) constructor reads through its getters. Each
     * build call creates a new AggregatedStats from the current values.
     */
    public static class AggregatedStatsBuilder {
        private Map<String, NumericAggregate> numericAggregateMap;
        private Map<String, CategoricalAggregate> categoricalAggregateMap;

        private Map<String, NumericAggregate> predictionAggregateMap;
        private List<String> classNames;

        /**
         * Public, unlike the other builder fields.
         */
        public SegmentAggregatedStats segmentAggregatedStats;

        /**
         * Passed on as the metric timestamp; no default is filled in when it is unset.
         */
        private String timestamp;
        private String modelId;
        private String deploymentId;

        public AggregatedStats build() {
            return new AggregatedStats(this);
        }

        public Map<String, NumericAggregate> getNumericAggregateMap() {
            return numericAggregateMap;
        }

        public Map<String, CategoricalAggregate> getCategoricalAggregateMap() {
            return categoricalAggregateMap;
        }

        public Map<String, NumericAggregate> getPredictionAggregateMap() {
            return predictionAggregateMap;
        }

        public List<String> getClassNames() {
            return classNames;
        }

        public SegmentAggregatedStats getSegmentAggregatedStats() {
            return segmentAggregatedStats;
        }

        public String getTimestamp() {
            return timestamp;
        }

        public String getModelId() {
            return modelId;
        }

        public String getDeploymentId() {
            return deploymentId;
        }

        public AggregatedStatsBuilder setNumericAggregateMap(
                Map<String, NumericAggregate> numericAggregateMap) {
            this.numericAggregateMap = numericAggregateMap;
            return this;
        }

        public AggregatedStatsBuilder setCategoricalAggregateMap(
                Map<String, CategoricalAggregate> categoricalAggregateMap) {
            this.categoricalAggregateMap = categoricalAggregateMap;
            return this;
        }

        public AggregatedStatsBuilder setPredictionAggregateMap(
                Map<String, NumericAggregate> predictionAggregateMap) {
            this.predictionAggregateMap = predictionAggregateMap;
            return this;
        }

        public AggregatedStatsBuilder setClassNames(List<String> classNames) {
            this.classNames = classNames;
            return this;
        }

        /**
         * Returns void, unlike the other setters, so it can't be chained and must be called in its
         * own statement.
         */
        public void setSegmentAggregatedStats(SegmentAggregatedStats segmentAggregatedStats) {
            this.segmentAggregatedStats = segmentAggregatedStats;
        }

        public AggregatedStatsBuilder setTimestamp(String timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public AggregatedStatsBuilder setModelId(String modelId) {
            this.modelId = modelId;
            return this;
        }

        public AggregatedStatsBuilder setDeploymentId(String deploymentId) {
            this.deploymentId = deploymentId;
            return this;
        }
    }
}
