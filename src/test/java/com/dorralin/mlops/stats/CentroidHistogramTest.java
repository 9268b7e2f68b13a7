/*
 * Checks the centroid histogram by writing its buckets as centroid:count text, so one assertion
 * covers bucket order, centroids and counts, both after a push that goes over the bin limit and
 * after a merge.
 */
package com.dorralin.mlops.stats;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CentroidHistogramTest {

    private static String buckets(CentroidHistogram histogram) {
        return histogram.getBucketList().stream().map(b -> b.getCentroid() + ":" + b.getCount())
                .collect(Collectors.joining(" "));
    }

    @Test
    void joinsClosestBucketsWhenOverMaxBinsAndEqualCentroidsOnMerge() {
        CentroidHistogram histogram = new CentroidHistogram(3);
        // Five values into three bins takes two joins; the gaps 1 to 2 and 10 to 11 are both 1,
        // the smallest, so they become (1 + 2) / 2 = 1.5 and (10 + 11) / 2 = 10.5 with count 2
        // each, and 20 stays alone.
        histogram.push(Arrays.asList(20.0, 1.0, 10.0, 2.0, 11.0));
        assertEquals("1.5:2 10.5:2 20.0:1", buckets(histogram));

        List<CentroidBucket> other = Arrays.asList(new CentroidBucket(30.0, 1), new CentroidBucket(10.5, 1));
        histogram.merge(new CentroidHistogram(other, 2));
        // 10.5 joins first (count 3); then 1.5:2 and 10.5:3 are the closest pair: (3 + 31.5) / 5 = 6.9
        assertEquals("6.9:5 20.0:1 30.0:1", buckets(histogram));
    }
}
