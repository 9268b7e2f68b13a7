/*
 * Loads a JSON file that maps feature names to per-feature statistics and turns it into a
 * StatsAggregator. fromFile parses the file with Gson through HistogramJsonDeserializer and
 * derives one FeatureDescriptor per feature from its type flags. It then sorts each feature into a
 * categorical or a numeric aggregate, using the type that FeatureList reports for it. The
 * prediction and segment maps are handed over empty. Any failure during reading or conversion
 * surfaces as a RuntimeException that wraps the cause.
 */
package com.dorralin.mlops.stats.io;

import com.dorralin.mlops.collections.FeatureList;
import com.dorralin.mlops.stats.CategoricalAggregate;
import com.dorralin.mlops.stats.CentroidBucket;
import com.dorralin.mlops.stats.CentroidHistogram;
import com.dorralin.mlops.stats.FeatureDescriptor;
import com.dorralin.mlops.stats.FeatureType;
import com.dorralin.mlops.stats.NumericAggregate;
import com.dorralin.mlops.stats.SegmentAggregate;
import com.dorralin.mlops.stats.StatsAggregator;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HistogramIO {

    /**
     * Precondition: every entry needs eda.types with each checked flag present and an aggregation
     * object, and numeric entries also need value_bh_tt_histogram. Otherwise the resulting
     * exception is wrapped by the catch below.
     */
    public static StatsAggregator fromFile(String jsonPath) {
        try (InputStreamReader ir = new FileReader(jsonPath)) {
            // The anonymous TypeToken subclass keeps the generic Map<String, Histogram> type at
            // runtime, so the registered adapter matches it.
            Type nameToHistogram = new TypeToken<Map<String, Histogram>>() {
            }.getType();

            Gson gson = (new GsonBuilder())
                    .registerTypeAdapter(nameToHistogram, new HistogramJsonDeserializer())
                    .create();

            Map<String, Histogram> histograms = gson.fromJson(ir, nameToHistogram);

            // build the feature list
            List<FeatureDescriptor> featureList = getFeatureList(histograms);
            FeatureList featuresCollection = new FeatureList(featureList);

            Map<String, NumericAggregate> numericAggregateMap = new HashMap<>();
            Map<String, CategoricalAggregate> categoricalAggregateMap = new HashMap<>();
            LinkedHashMap<String, NumericAggregate> predictionAggregation = new LinkedHashMap<>();
            Map<String, SegmentAggregate> segmentAggregateMap = new HashMap<>();

            for (String feature : histograms.keySet()) {
                Histogram histogram = histograms.get(feature);
                FeatureType featureType = featuresCollection.getFeatureType(feature);
                // Category and both text types become categorical aggregates; every other type,
                // including null, goes to the numeric branch.
                if (featureType == FeatureType.CATEGORY || featureType == FeatureType.TEXT_WORDS
                        || featureType == FeatureType.TEXT_CHARS) {
                    categoricalAggregateMap.put(feature, toCategoricalAggregate(histogram));
                } else {
                    numericAggregateMap.put(feature, toNumericAggregate(histogram));
                }
            }

            return new StatsAggregator(numericAggregateMap, categoricalAggregateMap, predictionAggregation,
                    segmentAggregateMap, featureList);
        } catch (Exception e) {
            throw new RuntimeException("Failed to read histograms", e);
        }
    }

    private static NumericAggregate toNumericAggregate(Histogram histogram) {
        NumericAggregate aggregate = new NumericAggregate();
        aggregate.missingCount = histogram.aggregation.missingCount;
        aggregate.count = histogram.aggregation.valueCount;
        aggregate.min = histogram.aggregation.valueMin;
        aggregate.max = histogram.aggregation.valueMax;
        aggregate.sum = histogram.aggregation.valueSum;
        aggregate.sumOfSquares = histogram.aggregation.valueSumOfSquares;

        List<CentroidBucket> buckets = new ArrayList<>(histogram.aggregation.valueBhTtHistogram.length);
        for (double[] centroid : histogram.aggregation.valueBhTtHistogram) {
            // Each pair is [centroid, count], and the count is truncated to int, so [2.5, 3.9]
            // becomes a bucket at 2.5 holding 3.
            CentroidBucket bucket = new CentroidBucket(centroid[0], (int) centroid[1]);
            buckets.add(bucket);
        }
        aggregate.histogram = new CentroidHistogram(buckets, buckets.size());

        return aggregate;
    }

    private static CategoricalAggregate toCategoricalAggregate(Histogram histogram) {
        CategoricalAggregate aggregate = new CategoricalAggregate();
        aggregate.categoryCounts = histogram.categoryCounts;
        aggregate.missingCount = histogram.aggregation.missingCount;
        aggregate.count = histogram.aggregation.valueCount;
        aggregate.textWordCount = histogram.aggregation.textWordsCount;
        return aggregate;
    }

    /**
     * Flags are checked in a fixed order, and each true flag overwrites the type, so the last one
     * wins. Precedence runs date, currency, percentage, length, text, category, numeric: numeric
     * and currency both true gives CURRENCY with the conversion value. If no flag is true, the
     * type stays null. Each flag is unboxed, so a missing flag throws.
     */
    private static List<FeatureDescriptor> getFeatureList(Map<String, Histogram> params) {
        List<FeatureDescriptor> result = new ArrayList<>();
        for (String feature : params.keySet()) {
            Histogram featureHistogramParams = params.get(feature);
            FeatureType featureType = null;
            String conversion = null;
            if (featureHistogramParams.eda.types.numeric) {
                featureType = FeatureType.NUMERIC;
            }
            if (featureHistogramParams.eda.types.category) {
                featureType = FeatureType.CATEGORY;
            }
            if (featureHistogramParams.eda.types.text) {
                featureType = FeatureType.TEXT_WORDS;
            }
            if (featureHistogramParams.eda.types.length) {
                featureType = FeatureType.LENGTH;
            }
            if (featureHistogramParams.eda.types.percentage) {
                featureType = FeatureType.PERCENTAGE;
            }
            if (featureHistogramParams.eda.types.currency) {
                // conversion must be a JSON string or absent, because the cast rejects other
                // values such as numbers or objects.
                conversion = (String) featureHistogramParams.eda.types.conversion;
                featureType = FeatureType.CURRENCY;
            }
            if (featureHistogramParams.eda.types.date) {
                conversion = (String) featureHistogramParams.eda.types.conversion;
                featureType = FeatureType.DATE;
            }
            result.add(new FeatureDescriptor(feature, featureType, conversion));
        }
        return result;
    }

}
