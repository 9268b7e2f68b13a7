package com.dorralin.mlops.stats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Streaming centroid histogram (Ben-Haim and Tom-Tov) with at most maxBins buckets kept sorted by
 * centroid. A value joins the bucket with the same centroid or becomes a bucket of its own; while
 * there are more than maxBins buckets, the two adjacent buckets with the closest centroids are
 * joined into one at their count-weighted mean.
 */
public class CentroidHistogram {
    private final int maxBins;
    private final List<CentroidBucket> buckets = new ArrayList<>();

    public CentroidHistogram(int maxBins) {
        this.maxBins = maxBins;
    }

    public CentroidHistogram(List<CentroidBucket> buckets, int maxBins) {
        this(maxBins);
        for (CentroidBucket bucket : buckets) {
            add(bucket);
        }
        shrink();
    }

    public void push(Iterable<Double> values) {
        for (Double value : values) {
            add(new CentroidBucket(value, 1));
            shrink();
        }
    }

    /**
     * Adds the other histogram's buckets to this one, joining equal centroids first, then shrinks
     * back to this histogram's maxBins.
     *
     * @return this histogram
     */
    public CentroidHistogram merge(CentroidHistogram other) {
        if (other != null) {
            for (CentroidBucket bucket : other.buckets) {
                add(bucket);
            }
            shrink();
        }
        return this;
    }

    /**
     * @return the buckets sorted by centroid
     */
    public List<CentroidBucket> getBucketList() {
        return Collections.unmodifiableList(buckets);
    }

    private void add(CentroidBucket bucket) {
        int index = Collections.binarySearch(buckets, bucket, Comparator.comparingDouble(CentroidBucket::getCentroid));
        if (index >= 0) {
            CentroidBucket current = buckets.get(index);
            buckets.set(index, new CentroidBucket(current.getCentroid(), current.getCount() + bucket.getCount()));
        } else {
            buckets.add(-index - 1, bucket);
        }
    }

    private void shrink() {
        while (buckets.size() > Math.max(maxBins, 1)) {
            int closest = 0;
            double minGap = Double.POSITIVE_INFINITY;
            for (int i = 0; i < buckets.size() - 1; i++) {
                double gap = buckets.get(i + 1).getCentroid() - buckets.get(i).getCentroid();
                if (gap < minGap) {
                    minGap = gap;
                    closest = i;
                }
            }
            CentroidBucket left = buckets.get(closest);
            CentroidBucket right = buckets.remove(closest + 1);
            int count = left.getCount() + right.getCount();
            double centroid = count == 0 ? (left.getCentroid() + right.getCentroid()) / 2
                    : (left.getCentroid() * left.getCount() + right.getCentroid() * right.getCount()) / count;
            buckets.set(closest, new CentroidBucket(centroid, count));
        }
    }
}
