package com.dorralin.mlops.drift;

import com.dorralin.mlops.collections.FeatureList;
import com.dorralin.mlops.drift.metric.DriftMetricType;
import com.dorralin.mlops.drift.metric.FeatureDistribution;
import com.dorralin.mlops.drift.metric.MetricFactory;
import com.dorralin.mlops.stats.CategoricalAggregate;
import com.dorralin.mlops.stats.FeatureDescriptor;
import com.dorralin.mlops.stats.FeatureType;
import com.dorralin.mlops.stats.NumericAggregate;
import com.dorralin.mlops.stats.StatsAggregator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Per-feature drift scores together with the binned distributions they were computed from, built
 * only through the static compute overloads.
 */
public class DriftReport {
    private static double DEFAULT_DRIFT_THRESHOLD = 0.3;
    private static int DEFAULT_NUMBER_OF_ROWS_TO_DEFINE = 10;

    private final Map<String, Double> featureDriftMetrics;
    private final Map<String, FeatureDistribution> featureDistributions;

    private final DriftMetricType metricType;

    private DriftReport(DriftMetricType metricType) {
        this.metricType = metricType;
        featureDriftMetrics = new HashMap<>();
        featureDistributions = new HashMap<>();

    }

    /**
     * Return the type of drift metric
     */
    public DriftMetricType getMetricType() {
        return metricType;
    }

    /**
     * Return the map of feature name to drift score
     */
    public Map<String, Double> getMetrics() {
        // Returns the report's own map, not a copy; caller changes alter later getDriftedFeatures
        // and toString results.
        return featureDriftMetrics;
    }

    /**
     * Build a drift report comparing baseline and current data
     *
     * @param baseline A stats aggregate containing baseline data
     * @param current A stats aggregate containing current data
     * @param descriptors A list of feature descriptors for the datasets
     * @param features Optional list of features to compute a drift report, ignores other features
     */
    public static DriftReport compute(StatsAggregator baseline, StatsAggregator current, List<FeatureDescriptor> descriptors, String... features) {
        return compute(baseline, current, descriptors, DriftMetricType.PSI, null, features);
    }

    /**
     * Build a drift report comparing baseline and current data
     *
     * @param baseline A stats aggregate containing baseline data
     * @param current A stats aggregate containing current data
     * @param descriptors A list of feature descriptors for the datasets
     * @param cusomMetric A function to compute and return the drift score for a feature
     * @param features Optional list of features to compute a drift report, ignores other features
     */
    public static DriftReport compute(StatsAggregator baseline, StatsAggregator current, List<FeatureDescriptor> descriptors, Function<FeatureDistribution,Double> cusomMetric, String... features) {
        // The type is recorded as CUSTOM, so getMetricType and toString report that rather than a
        // named metric.
        return compute(baseline, current, descriptors, DriftMetricType.CUSTOM, cusomMetric, features);
    }

    /**
     * Build a drift report comparing baseline and current data
     *
     * @param baseline A stats aggregate containing baseline data
     * @param current A stats aggregate containing current data
     * @param descriptors A list of feature descriptors for the datasets
     * @param metricType A drift metric type
     * @param features Optional list of features to compute a drift report, ignores other features
     */
    public static DriftReport compute(StatsAggregator baseline, StatsAggregator current, List<FeatureDescriptor> descriptors, DriftMetricType metricType, String... features) {
        return compute(baseline, current, descriptors, metricType, null, features);
    }

    private static DriftReport compute(StatsAggregator baseline, StatsAggregator current, List<FeatureDescriptor> descriptors, DriftMetricType metricType, Function<FeatureDistribution,Double> metric, String... features) {
        // A supplied function takes precedence. Otherwise the scorer comes from MetricFactory for
        // the metric type, which is PSI for the overload without a type.
        if (metric == null) {
            metric = MetricFactory.getMetric(metricType)::score;
        }

        DriftReport report = new DriftReport(metricType);
        FeatureList featureList = new FeatureList(descriptors);
        // With no feature names given, this set is empty and every feature is scored. Names absent
        // from the current data simply never match.
        Set<String> featureSubset = new HashSet<>(Arrays.asList(features));

        // Only features present in the current aggregates are scored; a feature found only in the
        // baseline never appears in the report.
        for (String feature : current.getFeaturesNumericAggregates().keySet()) {
            if (!featureSubset.isEmpty() && !featureSubset.contains(feature)) {
                continue;
            }

            FeatureType featureType = featureList.getFeatureType(feature);

            NumericAggregate baselineAggregate = baseline.getFeaturesNumericAggregates().get(feature);
            NumericAggregate currentAggregate = current.getFeaturesNumericAggregates().get(feature);

            FeatureDistribution distribution = Utils.constructNumericDistribution(
                    feature, featureType, baselineAggregate, currentAggregate);

            double score = metric.apply(distribution);

            report.addFeatureMetric(distribution, score);
        }


        // This loop runs after the numeric one, so a name found in both numeric and categorical
        // aggregates keeps only its categorical score and distribution.
        for (String feature : current.getFeaturesCategoricalAggregates().keySet()) {
            if (!featureSubset.isEmpty() && !featureSubset.contains(feature)) {
                continue;
            }

            FeatureType featureType = featureList.getFeatureType(feature);

            CategoricalAggregate baselineAggregate = baseline.getFeaturesCategoricalAggregates().get(feature);
            CategoricalAggregate currentAggregate = current.getFeaturesCategoricalAggregates().get(feature);

            FeatureDistribution distribution = Utils.constructCategoricalDistribution(
                    feature, featureType, baselineAggregate, currentAggregate);

            double score = metric.apply(distribution);

            report.addFeatureMetric(distribution, score);
        }

        return report;
    }

    private void addFeatureMetric(FeatureDistribution distribution, double score) {
        // Both maps use the feature name as key and are written together, so every scored feature
        // has a distribution for getDriftedFeatures. A repeated name replaces both entries.
        featureDriftMetrics.put(distribution.featureName, score);
        featureDistributions.put(distribution.featureName, distribution);
    }

    /**
     * Get a set of all drifted features with sufficient representation in current data.
     * Uses default thresholds
     */
    public Set<String> getDriftedFeatures() {
        return getDriftedFeatures(DEFAULT_DRIFT_THRESHOLD, DEFAULT_NUMBER_OF_ROWS_TO_DEFINE);
    }

    /**
     * Get a set of all drifted features with sufficient representation in current data.
     * Uses the provided drift threshold value and default representation threshold
     *
     * @param driftThreshold The drift score threshold defining drift
     */
    public Set<String> getDriftedFeatures(double driftThreshold) {
        return getDriftedFeatures(driftThreshold, DEFAULT_NUMBER_OF_ROWS_TO_DEFINE);
    }

    /**
     * Get a set of all drifted features with sufficient representation in current data.
     * Uses the provided drift threshold value and representation threshold
     *
     * @param driftThreshold The drift score threshold defining drift
     * @param numberOfRowsToDefine The current sample size defining sufficient representation
     */
    public Set<String> getDriftedFeatures(double driftThreshold, int numberOfRowsToDefine) {
        HashSet<String> result = new HashSet<>();
        for (String feature : featureDriftMetrics.keySet()) {
            double score = featureDriftMetrics.get(feature);
            FeatureDistribution distribution = featureDistributions.get(feature);

            boolean isDrifted = score >= driftThreshold;
            // Both tests are inclusive. actualSampleSize already includes the current missing
            // count when a missing bin was appended, so missing rows can make a feature
            // representative.
            boolean isRepresentative = distribution.actualSampleSize >= numberOfRowsToDefine;

            if (isDrifted && isRepresentative) {
                result.add(feature);
            }
        }
        
        return result;
    }
    
    public FeatureDistribution getDistribution(String feature) {
        return featureDistributions.get(feature);
    }

    /**
     * Returns null for a feature that was not scored.
     */
    public Double getDriftScore(String feature) {
        return featureDriftMetrics.get(feature);
    }

    public Set<String> getFeatures() {
        // This is the live key set of the distribution map and holds the same names as getMetrics.
        return featureDistributions.keySet();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        for (String featureName : featureDriftMetrics.keySet()) {
            sb.append(featureDistributions.get(featureName));
            // Each entry prints the distribution, then the metric name and score, then a separator
            // line.
            sb.append(metricType.getName()).append(": ").append(featureDriftMetrics.get(featureName)).append(System.lineSeparator());
            sb.append("------------------------------------ ").append(System.lineSeparator());
        }

        return sb.toString();
    }

}
