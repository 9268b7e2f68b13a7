/*
 * Feeds batches of raw feature values, prediction columns and segment attributes to
 * StatsAggregator and checks the running numeric, categorical, prediction and per-segment
 * aggregates it keeps between calls. Each test makes two aggregate calls, so every expected figure
 * covers both batches, and the second call shows whether a limit applied in the first still holds.
 */
package com.dorralin.mlops.stats;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class StatsAggregatorTest {

    /**
     * Builds the feature map from alternating name and value-list arguments; an odd argument count
     * throws ArrayIndexOutOfBoundsException, and a value that is not a List throws
     * ClassCastException.
     */
    private static Map<String, List<Object>> features(Object... nameAndValues) {
        Map<String, List<Object>> result = new HashMap<>();
        for (int i = 0; i < nameAndValues.length; i += 2) {
            result.put((String) nameAndValues[i], (List<Object>) nameAndValues[i + 1]);
        }
        return result;
    }

    /** S1: numeric, category, text, predictions and segments, built up over two calls. */
    @Test
    void aggregatesFeaturesPredictionsAndSegmentsAcrossCalls() {
        List<FeatureDescriptor> types = Arrays.asList(new FeatureDescriptor("age", FeatureType.NUMERIC),
                new FeatureDescriptor("color", FeatureType.CATEGORY),
                new FeatureDescriptor("note", FeatureType.TEXT_WORDS),
                new FeatureDescriptor("region", FeatureType.CATEGORY));
        StatsAggregator aggregator = new StatsAggregator();
        Map<String, List<Double>> predictions = new HashMap<>();
        predictions.put("yes", Arrays.asList(0.9, 0.2, 0.6));
        // This seven-argument form also names region as a segment attribute, with 1 as the last
        // argument; the bin limit 10 leaves room for every distinct age, and null sets no cap on
        // categories.
        aggregator.aggregate(features("age", Arrays.asList(1, 2.5, "3"), "color", Arrays.asList("red", "blue", "red"),
                        "note", Arrays.asList("a b a", "b", null), "region", Arrays.asList("n", "s", "n")),
                types, predictions, 10, null, Collections.singletonList("region"), 1);
        // The second batch has no predictions, so the yes aggregate below holds only the first
        // batch's three values.
        aggregator.aggregate(features("age", Arrays.asList(4), "color", Arrays.asList("green"),
                "note", Arrays.asList("c"), "region", Arrays.asList("s")), types, null, 10, null);

        NumericAggregate age = aggregator.getFeaturesNumericAggregates().get("age");
        // Age mixes Integer, Double and the string "3", and all four count as numbers: 1 + 2.5 + 3
        // + 4 = 10.5.
        assertEquals(4, age.count);
        assertEquals(0, age.missingCount);
        assertEquals(1.0, age.min);
        assertEquals(4.0, age.max);
        assertEquals(10.5, age.sum);
        assertEquals(1 + 6.25 + 9 + 16, age.sumOfSquares);
        // Four distinct ages under a bin limit of 10 keep one bucket each.
        assertEquals(4, age.histogram.getBucketList().size());

        CategoricalAggregate color = aggregator.getFeaturesCategoricalAggregates().get("color");
        assertEquals(Map.of("red", 2, "blue", 1, "green", 1), color.categoryCounts);
        assertNull(color.textWordCount);
        CategoricalAggregate note = aggregator.getFeaturesCategoricalAggregates().get("note");
        // Words count once per row: "a b a" adds 1 to a, not 2, and textWordCount is 2 + 1 + 1 = 4
        // over the non-null notes; the null note is the one missing value.
        assertEquals(Map.of("a", 1, "b", 2, "c", 1), note.categoryCounts);
        assertEquals(4, note.textWordCount);
        assertEquals(1, note.missingCount);

        NumericAggregate yes = aggregator.getPredictionsAggregates().get("yes");
        assertEquals(3, yes.count);
        // 0.9 + 0.2 + 0.6 = 1.7, compared with a tolerance because the double sum is not exact.
        assertEquals(1.7, yes.sum, 1e-9);

        // segmentValueCount 1 keeps only "n", the most frequent value of the first call
        Map<String, StatsAggregator> region = aggregator.getSegmentAggregateMap().get("region").getSegmentValueAggregateMap();
        assertEquals(Collections.singleton("n"), region.keySet());
        // Region n holds rows 0 and 2 of the first batch: ages 1 and "3" sum to 4, and yes values
        // 0.9 + 0.6 = 1.5; the second batch's s row is not added, since s was not kept.
        assertEquals(2, region.get("n").getFeaturesNumericAggregates().get("age").count);
        assertEquals(4.0, region.get("n").getFeaturesNumericAggregates().get("age").sum);
        assertEquals(1.5, region.get("n").getPredictionsAggregates().get("yes").sum, 1e-9);
    }

    @Test
    void missingNumericValuesAreCountedAndSkippedByMinMaxAndHistogram() {
        List<FeatureDescriptor> types = Collections.singletonList(new FeatureDescriptor("x", FeatureType.NUMERIC));
        StatsAggregator aggregator = new StatsAggregator();
        // 1.0 and 3.0 are values; NaN and the unparsable "n/a" both count as missing.
        aggregator.aggregate(features("x", Arrays.asList(1.0, Double.NaN, "n/a", 3.0)), types, null, null, null);
        // an all-missing batch has NaN min and max, which the merge must not take over
        aggregator.aggregate(features("x", Arrays.asList(Double.NaN, null)), types, null, null, null);

        NumericAggregate x = aggregator.getFeaturesNumericAggregates().get("x");
        assertEquals(2, x.count);
        // Two missing per batch: NaN and "n/a", then NaN and null.
        assertEquals(4, x.missingCount);
        assertEquals(1.0, x.min);
        assertEquals(3.0, x.max);
        assertEquals(4.0, x.sum);
        // Bucket counts add up to 2, so only the two real values reached the histogram.
        assertEquals(2, x.histogram.getBucketList().stream().mapToInt(CentroidBucket::getCount).sum());
    }

    @Test
    void distinctCategoryCountKeepsTheMostFrequentCategories() {
        List<FeatureDescriptor> types = Collections.singletonList(new FeatureDescriptor("c", FeatureType.CATEGORY));
        StatsAggregator aggregator = new StatsAggregator();
        // With a cap of 2, the first batch's counts a 3, b 2 and c 1 lose c.
        aggregator.aggregate(features("c", Arrays.asList("a", "a", "a", "b", "b", "c")), types, null, null, 2);
        assertEquals(Map.of("a", 3, "b", 2), aggregator.getFeaturesCategoricalAggregates().get("c").categoryCounts);

        aggregator.aggregate(features("c", Arrays.asList("c", "c", "c", "c")), types, null, null, 2);
        CategoricalAggregate c = aggregator.getFeaturesCategoricalAggregates().get("c");
        // c is 4, not 5, so the count dropped in the first batch is not kept; of c 4, a 3 and b 2,
        // the two largest stay.
        assertEquals(Map.of("c", 4, "a", 3), c.categoryCounts);
        // count still covers all ten rows, including those whose category was dropped.
        assertEquals(10, c.count);
    }
}
