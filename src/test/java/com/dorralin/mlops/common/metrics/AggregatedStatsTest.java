package com.dorralin.mlops.common.metrics;

import com.dorralin.mlops.common.metrics.predictionStats.PredictionStats;
import com.dorralin.mlops.stats.FeatureDescriptor;
import com.dorralin.mlops.stats.FeatureType;
import com.dorralin.mlops.stats.StatsAggregator;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AggregatedStatsTest {

    private static final List<FeatureDescriptor> TYPES = Arrays.asList(
            new FeatureDescriptor("age", FeatureType.NUMERIC), new FeatureDescriptor("region", FeatureType.CATEGORY));

    private static AggregatedStats stats(List<Object> ages, List<Object> regions, List<?> predictions, List<String> classNames) {
        Map<String, List<Object>> features = new HashMap<>();
        features.put("age", ages);
        features.put("region", regions);
        StatsAggregator aggregator = new StatsAggregator();
        aggregator.aggregate(features, TYPES, StatsAggregationUtils.convertPredictionsForAggregation(predictions, classNames),
                null, null, Collections.singletonList("region"), null);
        return new AggregatedStats("dep", "model", aggregator, "batch-1");
    }

    /** S5: a StatsAggregator merged and turned into the PredictionStats JSON. */
    @Test
    void mergesAndConvertsToPredictionStatsJson() {
        AggregatedStats stats = stats(Arrays.asList(1, 2), Arrays.asList("n", "s"), Arrays.asList(0.5, 1.5), null);
        assertFalse(stats.isEmpty());
        stats.merge(stats(Arrays.asList(3), Arrays.asList("n"), Arrays.asList(2.5), new ArrayList<>()));

        PredictionStats predictionStats = stats.convertToPredictionStats("dep", "model");
        assertNull(predictionStats.getFeatureStatistics().isValid());
        assertNull(predictionStats.getPredictionStatistics().isValid());
        assertNull(predictionStats.getSegmentStatistics().isValid());

        JsonObject json = JsonParser.parseString(predictionStats.toJson()).getAsJsonObject();
        assertEquals("batch-1", json.get("batchId").getAsString());
        JsonObject predictions = json.getAsJsonObject("predictions");
        assertEquals(3, predictions.get("count").getAsLong());
        assertEquals(4.5, predictions.get("sum").getAsDouble());
        JsonArray features = json.getAsJsonArray("features");
        assertEquals(2, features.size());
        JsonArray segments = json.getAsJsonArray("segments");
        assertEquals("region", segments.get(0).getAsJsonObject().get("name").getAsString());
        for (int i = 0; i < 2; i++) {
            JsonObject value = segments.get(0).getAsJsonObject().getAsJsonArray("data").get(i).getAsJsonObject();
            double sum = value.getAsJsonObject("predictions").get("sum").getAsDouble();
            assertEquals(value.get("value").getAsString().equals("n") ? 3.0 : 1.5, sum);
        }
        assertEquals(stats.convertToPredictionStats("dep", "model"), PredictionStats.fromJson(predictionStats.toJson()));
    }

    @Test
    void classificationPredictionsBecomeOneStatisticsPerClassAndCappedCategoriesStayValid() {
        List<Object> regions = new ArrayList<>();
        List<Object> ages = new ArrayList<>();
        List<List<Double>> predictions = new ArrayList<>();
        for (int i = 0; i < 600; i++) {
            regions.add("r" + i);
            ages.add(i);
            predictions.add(Arrays.asList(0.25, 0.75));
        }
        Map<String, List<Object>> features = new HashMap<>();
        features.put("age", ages);
        features.put("region", regions);
        StatsAggregator aggregator = new StatsAggregator();
        aggregator.aggregate(features, TYPES,
                StatsAggregationUtils.convertPredictionsForAggregation(predictions, Arrays.asList("no", "yes")), null, 500);

        PredictionStats predictionStats = new AggregatedStats("dep", "model", aggregator).convertToPredictionStats("dep", "model");
        assertEquals(Arrays.asList("no", "yes"), predictionStats.getClassNames());
        assertEquals(PredictionsType.BINARY, predictionStats.getPredictionStatistics().getPredictionsType());
        assertNull(predictionStats.getPredictionStatistics().isValid());
        // 600 distinct regions capped to 500 pass the 500-category limit, so the feature is kept
        assertEquals(2, predictionStats.getFeatureStatistics().getFeatures().size());
        assertTrue(predictionStats.getFeatureStatistics().getFeatures().stream().allMatch(f -> f.isValid() == null));
    }
}
