/*
 * Feeds the same three rows into a batch histogram and an LRU histogram made by one
 * AggregationBuilder with five bins, then compares the aggregates. The batch keeps all rows, and
 * the LRU keeps only the newest two.
 */
package com.dorralin.mlops.collections;

import com.dorralin.mlops.stats.FeatureDescriptor;
import com.dorralin.mlops.stats.FeatureType;
import com.dorralin.mlops.stats.NumericAggregate;
import com.dorralin.mlops.stats.StatsAggregator;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class AggregationBuilderTest {

    /** S2: windowed histograms built by AggregationBuilder, fed row by row. */
    @Test
    void batchKeepsEveryRowAndLruOnlyTheNewest() {
        List<FeatureDescriptor> features = Arrays.asList(new FeatureDescriptor("age", FeatureType.NUMERIC),
                new FeatureDescriptor("color", FeatureType.CATEGORY), new FeatureDescriptor("target", FeatureType.NUMERIC));
        AggregationBuilder builder = new AggregationBuilder(features, "target").setHistogramBinCount(5);
        // The batch keeps all three rows even though it is built with argument 2.
        DataHistogram batch = builder.buildBatchDataHistogram(2);
        DataHistogram lru = builder.buildLruDataHistogram(2);
        // Rows: age 10, 20, 30; color red, blue, blue; target 1, 2, 3; score 0.1, 0.2, 0.3.
        for (int i = 1; i <= 3; i++) {
            Map<String, ?> row = Map.of("age", i * 10, "color", i == 1 ? "red" : "blue", "target", i);
            batch.push(row, Map.of("score", i / 10.0));
            lru.push(row, Map.of("score", i / 10.0));
        }

        StatsAggregator all = batch.get();
        assertEquals(3, batch.size());
        NumericAggregate age = all.getFeaturesNumericAggregates().get("age");
        // The age sum is 10 + 20 + 30 = 60, and the score sum is 0.1 + 0.2 + 0.3 = 0.6, compared
        // with a tolerance.
        assertEquals(3, age.count);
        assertEquals(60.0, age.sum);
        assertFalse(all.getFeaturesNumericAggregates().containsKey("target"));
        assertEquals(Map.of("red", 1, "blue", 2), all.getFeaturesCategoricalAggregates().get("color").categoryCounts);
        assertEquals(0.6, all.getPredictionsAggregates().get("score").sum, 1e-9);

        StatsAggregator newest = lru.get();
        // Only the newest two rows remain: ages 20 + 30 = 50 with a minimum of 20, and both colors
        // are blue.
        assertEquals(50.0, newest.getFeaturesNumericAggregates().get("age").sum);
        assertEquals(20.0, newest.getFeaturesNumericAggregates().get("age").min);
        assertEquals(Map.of("blue", 2), newest.getFeaturesCategoricalAggregates().get("color").categoryCounts);
    }
}
