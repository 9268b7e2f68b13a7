/*
 * Writes a small baseline JSON file to a temporary directory and loads it through
 * HistogramIO.fromFile. Checks that the per-feature aggregation fields, histogram pairs, category
 * counts and type flags come back as the aggregator's aggregates and feature descriptors.
 */
package com.dorralin.mlops.stats.io;

import com.dorralin.mlops.stats.CategoricalAggregate;
import com.dorralin.mlops.stats.FeatureDescriptor;
import com.dorralin.mlops.stats.FeatureType;
import com.dorralin.mlops.stats.NumericAggregate;
import com.dorralin.mlops.stats.StatsAggregator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HistogramIOTest {

    /**
     * Template for a feature's seven type flags: the first %s fills category and the second fills
     * numeric, and the other five are fixed false.
     */
    private static final String FLAGS = "\"category\":%s,\"numeric\":%s,\"text\":false,\"length\":false,"
            + "\"percentage\":false,\"currency\":false,\"date\":false";

    /** S3: a baseline file becomes a StatsAggregator and its descriptors. */
    @Test
    void loadsNumericAndCategoricalBaseline(@TempDir Path dir) throws Exception {
        // age has the numeric flag and a full aggregation whose histogram is a list of [centroid,
        // count] pairs; color has the category flag, with category_counts beside aggregation
        // rather than inside it.
        String json = "{\"age\": {\"dtype\": \"float64\", \"eda\": {\"types\": {" + String.format(FLAGS, false, true) + "}},"
                + " \"aggregation\": {\"missing_count\": 1, \"value_count\": 4, \"value_min\": 1.0, \"value_max\": 4.0,"
                + " \"value_sum\": 10.0, \"value_sum_of_squares\": 30.0,"
                + " \"value_bh_tt_histogram\": [[1.0, 1], [2.0, 1], [3.5, 2]]}},"
                + " \"color\": {\"eda\": {\"types\": {" + String.format(FLAGS, true, false) + "}},"
                + " \"category_counts\": {\"red\": 3, \"blue\": 1}, \"aggregation\": {\"missing_count\": 0, \"value_count\": 4}}}";
        Path file = dir.resolve("baseline.json");
        Files.write(file, json.getBytes());

        StatsAggregator baseline = HistogramIO.fromFile(file.toString());

        NumericAggregate age = baseline.getFeaturesNumericAggregates().get("age");
        assertEquals(4, age.count);
        assertEquals(1, age.missingCount);
        assertEquals(30.0, age.sumOfSquares);
        assertEquals(3, age.histogram.getBucketList().size());
        // The third pair [3.5, 2] sits at index 2 with both its centroid and its count intact.
        assertEquals(3.5, age.histogram.getBucketList().get(2).getCentroid());
        assertEquals(2, age.histogram.getBucketList().get(2).getCount());
        CategoricalAggregate color = baseline.getFeaturesCategoricalAggregates().get("color");
        assertEquals(Map.of("red", 3, "blue", 1), color.categoryCounts);
        // Descriptors come from the flags: numeric true gives NUMERIC for age, and category true
        // gives CATEGORY for color.
        assertTrue(baseline.getDescriptors().contains(new FeatureDescriptor("age", FeatureType.NUMERIC)));
        assertTrue(baseline.getDescriptors().contains(new FeatureDescriptor("color", FeatureType.CATEGORY)));
    }
}
