/*
 * Holds the class names and the feature, prediction and segment statistics of one prediction-stats
 * metric, and converts it to and from JSON. Instances come from PredictionStatsBuilder.build,
 * whose values go to the Metric constructor with the PREDICTION_STATS data type; the four
 * statistics fields are then copied in. The static register methods attach custom adapters for the
 * three statistics types to a Gson builder or a Jackson module, and toJson and fromJson use the
 * Gson ones. The present checks tell whether each section holds any entries.
 */
package com.dorralin.mlops.common.metrics.predictionStats;

import com.dorralin.mlops.common.enums.DataType;
import com.dorralin.mlops.common.metrics.Metric;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.google.gson.GsonBuilder;

import java.util.List;
import java.util.Objects;

/**
 * Container for prediction statistics for a group of predictions.
 */
public class PredictionStats extends Metric {

    /**
     * Any of these four fields may be null, because the constructor copies whatever the builder
     * holds, including values never set.
     */
    private List<String> classNames;
    private FeatureStatistics features;
    private PredictionStatistics predictions;
    private SegmentStatistics segments;

    public PredictionStats(PredictionStatsBuilder predictionStatsBuilder) {
        super(predictionStatsBuilder.getDeploymentId(),
                predictionStatsBuilder.getModelId(),
                DataType.PREDICTION_STATS,
                predictionStatsBuilder.getTimestamp(),
                predictionStatsBuilder.getEstimateSize(),
                predictionStatsBuilder.getBatchId()
        );
        this.classNames = predictionStatsBuilder.getClassNames();
        this.features = predictionStatsBuilder.getFeatures();
        this.predictions = predictionStatsBuilder.getPredictions();
        this.segments = predictionStatsBuilder.getSegments();
    }

    /**
     * Registers the three Gson serializers and returns the same builder so the call can be
     * chained. The adapters must be added before create(), since a Gson built earlier does not see
     * later registrations.
     */
    public static GsonBuilder registerSerializationAdapters(GsonBuilder gsonBuilder) {
        FeatureStatistics.FeatureStatisticsSerializer featureStatsSerializer = new FeatureStatistics.FeatureStatisticsSerializer();
        PredictionStatistics.PredictionStatisticsSerializer predictionStatsSerializer = new PredictionStatistics.PredictionStatisticsSerializer();
        SegmentStatistics.SegmentStatisticsSerializer segmentStatisticsSerializer = new SegmentStatistics.SegmentStatisticsSerializer();
        gsonBuilder.registerTypeAdapter(FeatureStatistics.class, featureStatsSerializer);
        gsonBuilder.registerTypeAdapter(PredictionStatistics.class, predictionStatsSerializer);
        gsonBuilder.registerTypeAdapter(SegmentStatistics.class, segmentStatisticsSerializer);
        return gsonBuilder;
    }

    /**
     * Jackson counterpart of the Gson method. It adds serializers only, and it changes the given
     * module instead of returning it.
     */
    public static void registerSerializationAdapters(SimpleModule module) {
        module.addSerializer(FeatureStatistics.class, new FeatureStatistics.FeatureStatisticsJacksonSerializer());
        module.addSerializer(PredictionStatistics.class, new PredictionStatistics.PredictionStatisticsJacksonSerializer());
        module.addSerializer(SegmentStatistics.class, new SegmentStatistics.SegmentStatisticsJacksonSerializer());
    }

    /**
     * Registers the Gson deserializers. The segment deserializer drops invalid entries while
     * reading, so a parsed object can hold fewer segments than its JSON.
     */
    public static GsonBuilder registerDeserializationAdapters(GsonBuilder gsonBuilder) {
        FeatureStatistics.FeatureStatisticsDeserializer featureStatisticsDeserializer =
                new FeatureStatistics.FeatureStatisticsDeserializer();
        PredictionStatistics.PredictionStatisticsDeserializer predictionStatisticsDeserializer =
                new PredictionStatistics.PredictionStatisticsDeserializer();
        SegmentStatistics.SegmentStatisticsDeserializer segmentStatisticsDeserializer =
                new SegmentStatistics.SegmentStatisticsDeserializer();
        gsonBuilder.registerTypeAdapter(FeatureStatistics.class, featureStatisticsDeserializer);
        gsonBuilder.registerTypeAdapter(PredictionStatistics.class, predictionStatisticsDeserializer);
        gsonBuilder.registerTypeAdapter(SegmentStatistics.class, segmentStatisticsDeserializer);
        return gsonBuilder;
    }

    @Override
    public String toJson() {
        // A fresh builder is made on each call, so only the serialization adapters are present on
        // this Gson.
        GsonBuilder gsonBuilder = registerSerializationAdapters(new GsonBuilder());
        return gsonBuilder.create().toJson(this);
    }

    public static PredictionStats fromJson(final String jsonStr) {
        GsonBuilder gsonBuilder = registerDeserializationAdapters(new GsonBuilder());
        // PredictionStats has no no-argument constructor, so Gson creates the instance without
        // running the builder constructor and fills fields directly, including those inherited
        // from Metric.
        return gsonBuilder.create().fromJson(jsonStr, PredictionStats.class);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PredictionStats that = (PredictionStats) o;
        // Only the four fields held here are compared, and the values given to the Metric
        // constructor play no part. Two stats for different models with equal content are
        // therefore equal.
        return Objects.equals(classNames, that.classNames) &&
                Objects.equals(features, that.features) &&
                Objects.equals(predictions, that.predictions) &&
                Objects.equals(segments, that.segments);
    }

    @Override
    public int hashCode() {
        return Objects.hash(classNames, features, predictions, segments);
    }

    @Override
    public void convertDoubleToInt() {}

    public List<String> getClassNames() {
        return classNames;
    }

    public FeatureStatistics getFeatureStatistics() {
        return features;
    }

    public PredictionStatistics getPredictionStatistics() {
        return predictions;
    }

    public SegmentStatistics getSegmentStatistics() {
        return segments;
    }

    /**
     * Null-safe. Returns true only when the statistics object exists and its features collection
     * is non-null with at least one entry.
     */
    public static boolean featuresPresent(FeatureStatistics features) {
        return features != null && features.getFeatures() != null && features.getFeatures().size() > 0;
    }

    public boolean featuresPresent() {
        return featuresPresent(this.features);
    }

    /**
     * getPredictions is treated as an untyped value: a List counts as present only if it is
     * non-empty, while any other non-null value counts as present. For example, an empty list
     * gives false and a non-list object gives true.
     */
    public static boolean predictionsPresent(PredictionStatistics predictions) {
        if (predictions == null || predictions.getPredictions() == null) {
            return false;
        }
        Object predictionList = predictions.getPredictions();
        if (predictionList instanceof List) {
            return ((List<?>) predictionList).size() > 0;
        } else {
            return true;
        }
    }

    public boolean predictionsPresent() {
        return predictionsPresent(this.predictions);
    }

    public boolean segmentsPresent() {
        // Unlike the other two checks, this one has only an instance form.
        return segments != null && segments.getSegments() != null && !segments.getSegments().isEmpty();
    }
}
